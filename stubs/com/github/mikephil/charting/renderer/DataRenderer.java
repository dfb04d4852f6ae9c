// Stand-in for MPAndroidChart's chart view (com.github.mikephil.charting), which is not served here.
// Stands in for com.github.mikephil.charting.renderer.DataRenderer: holds the paint LineChart
// draws the data set lines with, so effects set on it (such as a shadow layer) show on the lines.
package com.github.mikephil.charting.renderer;

import android.graphics.Paint;

public class DataRenderer {

    protected Paint mRenderPaint;

    public DataRenderer() {
        mRenderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mRenderPaint.setStyle(Paint.Style.STROKE);
    }

    public Paint getPaintRender() {
        return mRenderPaint;
    }
}
