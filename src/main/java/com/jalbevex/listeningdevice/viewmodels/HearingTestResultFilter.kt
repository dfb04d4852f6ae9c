/*
 * Holds which ear results are shown, plus the string keys MainViewModel uses to toggle them.
 */
package com.jalbevex.listeningdevice.viewmodels

class HearingTestResultFilter(var showLeft: Boolean = true, var showRight: Boolean = true) {

    companion object {
        const val LEFT_EAR = "left_ear"
        const val RIGHT_EAR = "right_ear"
        const val BOTH_EAR = "both_ear"
    }

}
