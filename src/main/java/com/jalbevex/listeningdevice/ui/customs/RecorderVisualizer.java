/*
 * Draws a live recording waveform: each byte passed to progress becomes a one-pixel-wide stick
 * appended on the right, with a playhead line and thumb just after the newest stick. Once the view
 * is laid out, the list is capped at half its width, so past that count each new sample drops the
 * oldest and the playhead stays at the centre. Negative bytes also draw a marker line and a tab
 * below the box. setInitialData can seed the list before or after layout; onSizeChanged trims it
 * once the width is known.
 */
package com.jalbevex.listeningdevice.ui.customs;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.res.ResourcesCompat;

import com.jalbevex.listeningdevice.R;

import java.util.ArrayList;
import java.util.List;

public class RecorderVisualizer extends View {

    public static final int UPDATES_IN_SECOND = 40;

    private static final double SQRT_3 = 1.73205080757f;
    private static final float MARGIN = 13;

    /**
     * Oldest first; each list index is also the x column of its stick.
     */
    private List<Byte> mAmplitudeSticks = new ArrayList<>();
    private Paint mLinePaint;
    private Paint mCentralLinePaint;
    private Paint mBoxPaint;
    private Paint mAccentPaint;
    private Paint mMarkerPaint;
    private Path mPath;

    private float mUnit;
    private float mThumbRadius;
    private float mMargin;
    //time dial settings
    private float mTotalWidth;
    private float mTotalHeight;
    private float mRecorderBoxMiddleHeight;

    private float mDensity;
    private int mHalfScreen;


    public RecorderVisualizer(Context context, AttributeSet attrs){
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        Resources res = context.getResources();

        mDensity = context.getApplicationContext().getResources().getDisplayMetrics().density;

        mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mLinePaint.setColor(ResourcesCompat.getColor(res, R.color.white, null));
        mLinePaint.setStrokeWidth(1f * mDensity);

        mCentralLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mCentralLinePaint.setColor(ResourcesCompat.getColor(res, R.color.color_accent, null));
        mCentralLinePaint.setStrokeWidth(1f * mDensity);
        mCentralLinePaint.setStyle(Paint.Style.FILL);

        mBoxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBoxPaint.setColor(ResourcesCompat.getColor(res, R.color.white, null));
        mBoxPaint.setStrokeWidth(1f * mDensity);

        mMarkerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mMarkerPaint.setColor(ResourcesCompat.getColor(res, R.color.white, null));
        mMarkerPaint.setStrokeWidth(1f * mDensity);
        mMarkerPaint.setStyle(Paint.Style.FILL);

        mAccentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mAccentPaint.setColor(ResourcesCompat.getColor(res, R.color.black, null));
        mAccentPaint.setStrokeWidth(1f * mDensity);
        mAccentPaint.setStyle(Paint.Style.FILL);

        mPath = new Path();
    }

    @Override
    public void onDraw(Canvas canvas) {
        drawAmplitudes(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        mTotalWidth = w;
        mMargin = MARGIN * mDensity;
        // mTotalHeight is the bottom of the box, one margin above the view bottom; with h 300 px
        // at density 2, mUnit is (300 − 52) / 200 = 1.24 px, so ±100 spans margin to margin.
        mTotalHeight = h - mMargin;
        mRecorderBoxMiddleHeight = h / 2f;
        mUnit = (h - 2 * mMargin) / 200f;
        mThumbRadius = 10f * mDensity;

        // Cap on stored samples, one per column, which puts the newest sample at the centre.
        mHalfScreen = (int) mTotalWidth / 2;

        resizeAmplitudeSticksLength();
    }

    /**
     * Copies the buffer into a new list; before layout the cap is 0, so trimming waits for
     * onSizeChanged.
     */
    public void setInitialData(byte[] buffer) {
        mAmplitudeSticks = new ArrayList<>();
        for (int i = 0; i < buffer.length; i++) {
            mAmplitudeSticks.add(buffer[i]);
        }
        if(mHalfScreen > 0) {
            resizeAmplitudeSticksLength();
        }
    }

    /**
     * Appends one sample, dropping the oldest at the cap, and schedules a redraw.
     */
    public void progress(byte amplitude, long timestamp) {
        addAmplitude(amplitude);
        invalidate();
    }

    private void drawAmplitudes(Canvas canvas) {
        float x = 0;

        // After the loop x equals the sample count, so the playhead is drawn right after the
        // newest stick, at w/2 once the list is full.
        for (int i = 0; i < mAmplitudeSticks.size(); i++) {

            float size = mAmplitudeSticks.get(i);
            float initialDy;
            if(size == 0) {
                initialDy = 0;
            } else {
                initialDy = size * mUnit;
            }
            float toY = mRecorderBoxMiddleHeight + initialDy;
            float fromY = mRecorderBoxMiddleHeight - initialDy;
            canvas.drawLine(x, toY, x, fromY, mLinePaint);
            x += 1;

            //draw markers
            float spaceToMark = 5;
            spaceToMark *= mDensity;



            // The marker is drawn one column right of its stick because x has already advanced: a
            // full-height line and a tab in the bottom margin with a V notch in its lower edge.
            if (size < 0) {
                float fromX = x - spaceToMark;
                float toX = x + spaceToMark;

                mPath.reset();
                mPath.moveTo(fromX, mTotalHeight);
                mPath.lineTo(toX, mTotalHeight);
                mPath.lineTo(toX, mTotalHeight + mMargin);
                mPath.lineTo(x, mTotalHeight + mMargin - spaceToMark);
                mPath.lineTo(fromX, mTotalHeight + mMargin);
                mPath.close();

                canvas.drawLine(x, mMargin, x, mTotalHeight, mMarkerPaint);
                canvas.drawPath(mPath, mMarkerPaint);
            }
        }

        //draw central line
        canvas.drawLine(x, mMargin, x, mTotalHeight, mCentralLinePaint);

        //draw thumb
        canvas.drawCircle(x, mTotalHeight, mThumbRadius, mLinePaint);
        canvas.drawCircle(x, mTotalHeight, mThumbRadius / 3, mAccentPaint);

        mPath.reset();
    }

    private boolean isAmplitudesFilled() {
        // Stays false until layout gives a nonzero half width, so before then the list grows
        // without a cap.
        return mAmplitudeSticks != null && mAmplitudeSticks.size() >= mHalfScreen && mHalfScreen != 0;
    }

    private void addAmplitude(byte amplitude) {
        if(isAmplitudesFilled()) {
            // Dropping the oldest keeps the size fixed once it has reached the cap.
            mAmplitudeSticks.remove(0);
        }
        mAmplitudeSticks.add(amplitude);
    }

    private void resizeAmplitudeSticksLength() {
        if (mAmplitudeSticks != null && mHalfScreen != 0) {
            if (isAmplitudesFilled()) {
                // Keeps the newest mHalfScreen samples, e.g. 700 samples with a cap of 540 keep
                // indices 160..699.
                mAmplitudeSticks = mAmplitudeSticks.subList(mAmplitudeSticks.size() - mHalfScreen, mAmplitudeSticks.size());
            } else {
                // Below the cap, (size + cap) % cap equals size, so the whole list is kept, e.g.
                // 300 samples with a cap of 540 keep 0..299.
                mAmplitudeSticks = mAmplitudeSticks.subList(mAmplitudeSticks.size() - (mAmplitudeSticks.size() + mHalfScreen) % mHalfScreen, mAmplitudeSticks.size());
            }
        }
    }
}
