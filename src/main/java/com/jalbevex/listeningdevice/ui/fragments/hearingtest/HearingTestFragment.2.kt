package com.jalbevex.listeningdevice.ui.fragments.hearingtest

private const val PROGRESS_MAX = 16
/**
 * The step down is twice the step up, 10 dB against 5 dB.
 */
private const val STEP_DOWN_DB = 10.0
private const val STEP_UP_DB = 5.0
