/*
 * Scales down and fades each visible child of a RecyclerView after the items are drawn, according
 * to how far its center sits from the list's vertical center.
 */
package com.jalbevex.listeningdevice.ui.customs

import android.graphics.Canvas

import androidx.recyclerview.widget.RecyclerView

import kotlin.math.abs

class AgeItemDecoration : RecyclerView.ItemDecoration() {
    private val minScaleValue = 0.7f
    private val minAlphaValue = 0.3f

    // Shrinks and fades children the further they are from the vertical center of the list
    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        for (i in 0 until parent.childCount) {
            val view = parent.getChildAt(i)
            val childCenterY = (view.top + view.bottom) / 2
            val parentCenterY = parent.height / 2
            // Linear falloff with distance from center: 0 gives 1, and half the list height (the
            // edge) gives minScaleValue, e.g. 0.7 for scale and 0.3 for alpha.
            val scales = 1 + (minScaleValue - 1) * 2f * abs((parentCenterY - childCenterY)) / (parent.height)
            val alpha = 1 + (minAlphaValue - 1) * 2f * abs((parentCenterY - childCenterY)) / (parent.height)
            view.scaleX = scales
            view.scaleY = scales
            view.alpha = alpha
        }
    }
}
