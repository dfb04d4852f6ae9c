/*
 * Draws a recorded waveform as a horizontally scrollable strip, one vertical stick per stored
 * amplitude byte, with a time scale under it, marker flags for negative bytes and a playhead fixed
 * at the horizontal centre. RecordData holds a copy of the bytes and maps each screen column to a
 * sample through a window start. setProgress and setFrameSize keep that window centred on the
 * current position. onDraw asks RecordData about every column through one reused Amplitude.
 * Dragging turns finger movement into pixels and pixels into milliseconds at 25 ms per pixel, then
 * reports them to the ProgressListener; the public setProgress moves the view without reporting.
 */
package com.jalbevex.listeningdevice.ui.customs;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.res.ResourcesCompat;

import com.jalbevex.listeningdevice.R;
import com.jalbevex.listeningdevice.models.audio.MicRecord;

import java.util.Arrays;
import java.util.Locale;

public class PlayerVisualizer extends View {

    /**
     * Mutable carrier that RecordData.getAmpl fills for one screen column: the sample byte, its
     * time in milliseconds, and whether the column holds a sample at all.
     */
    public static class Amplitude {

        private boolean mIsValid = true;
        private byte mSize;
        private long mTimeStamp;

        public Amplitude(byte size) {
            mSize = size;
        }

        public void setValue(byte value) {
            mSize = value;
        }


        public boolean isValid() {
            return mIsValid;
        }

        public void setValid(boolean valid) {
            mIsValid = valid;
        }

        public byte getValue() {
            return mSize;
        }

        public long getTimeStamp() {
            return mTimeStamp;
        }

        public void setTimeStamp(long timeStamp) {
            mTimeStamp = timeStamp;
        }

        public String toString() {
            return "Amplitude{" +
                    "mSize=" + mSize +
                    ", mTimeStamp=" + mTimeStamp +
                    '}';
        }

        /**
         * Restores the state getAmpl expects, valid true, because getAmpl only ever clears the
         * flag and never sets it.
         */
        public void reset() {
            mIsValid = true;
            mSize = 0;
            mTimeStamp = 0;
        }
    }


    /**
     * Each pixel of scroll or waveform stands for 25 ms, so one second spans 40 px.
     */
    private static final long MILLISECONDS_IN_PX = 25;
    private static final float MIN_DISTANCE = 1;
    private static final int SECONDS_NICK_HEIGHT = 20;
    private static final float TIME_BOX_PX = 30;
    private static final int QUARTER_STICK_HEIGHT = 10;
    private static final float TOP_MARGIN = 13;
    private static final double SQRT_3 = 1.73205080757;

    private Paint mAmplitudePaint;
    private Paint mAccentPaint;
    private Paint mMarkerPaint;
    private Paint mCentralLinePaint;
    private Paint mFramePaint;
    private Paint mTextPaint;
    private Path mPath;

    /**
     * Milliseconds between labelled second ticks; the quarter value, 250, is tested for short
     * ticks.
     */
    private int TIME_SEGMENT = 1000;
    private int QUARTER_TIME_SEGMENT = TIME_SEGMENT / 4;

    private boolean isUserActive;

    private float mUnit;
    private float mTouchStart;
    private int mStartX;
    private int mStartY;
    private int mEndX;
    private int mEndY;
    private float mThumbRadius;
    //time dial settings
    private float mWidth;
    private float mTopMargin;
    private int mAmplitudeBoxEndY;
    private float mAmplitudeBoxCenterY;
    private float mQuarterMarkLineEndY;
    private float mSecondMarkLineEndY;
    private float mCenterX;

    private RecordData mRecordData;
    private ProgressListener mProgressListener;
    /**
     * Static, so every PlayerVisualizer shares one scroll offset, and RecordData.setData resets it
     * to zero.
     */
    private static float mScrolledX = 0;

    private float mDensity;

    public interface ProgressListener {
        void onProgressChanged(long progress);
    }

    /**
     * A single instance reused for every column, so drawing creates no Amplitude objects.
     */
    private Amplitude mBag = new Amplitude((byte) 0);

    public PlayerVisualizer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        mTopMargin = TOP_MARGIN * mDensity;
        // The waveform centre lies halfway between the top margin and the top of the time box:
        // with h 300 px and density 2, (300 − 60 + 26) / 2 = 133, midway between 26 and 240.
        mAmplitudeBoxCenterY = ((float) h - TIME_BOX_PX * mDensity + mTopMargin) / 2;
        // Half the box height divided by 100, so a byte of ±100 reaches the frame lines exactly;
        // here (240 − 26) / 200 = 1.07 px per unit.
        mUnit = ((h - TIME_BOX_PX * mDensity) - mTopMargin) / 200f;
        mThumbRadius = 10f * mDensity;
        // Extra columns drawn past each edge: 1000 / 25 = 40 px per second times density, 80 px at
        // density 2, so a 1080 px view draws 1240 columns starting at x = −80.
        int screenPadding = (int) (TIME_SEGMENT / MILLISECONDS_IN_PX * mDensity);
        mWidth = w + screenPadding * 2;
        mCenterX = w / 2;

        mAmplitudeBoxEndY = h - (int) (TIME_BOX_PX * mDensity);
        mQuarterMarkLineEndY = mAmplitudeBoxEndY + QUARTER_STICK_HEIGHT * mDensity;
        mSecondMarkLineEndY = mAmplitudeBoxEndY + SECONDS_NICK_HEIGHT * mDensity;

        mStartX = 0 - screenPadding;
        mStartY = (int) mTopMargin;
        mEndX = (int) mWidth;
        mEndY = mAmplitudeBoxEndY;

        // The window start depends on the frame size, so it is recomputed here; column 620 then
        // lands at −80 + 620 = 540, under the centre line.
        mRecordData.setFrameSize((int) mWidth);
    }

    public void setProgressListener(ProgressListener progressListener) {
        mProgressListener = progressListener;
    }

    private void init(Context context) {
        mDensity = context.getApplicationContext().getResources().getDisplayMetrics().density;

        Resources res = context.getResources();

        mAmplitudePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mAmplitudePaint.setColor(ResourcesCompat.getColor(res, R.color.white, null));
        mAmplitudePaint.setStrokeWidth(mDensity);

        mAccentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mAccentPaint.setColor(ResourcesCompat.getColor(res, R.color.black, null));
        mAccentPaint.setStrokeWidth(mDensity);

        mCentralLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mCentralLinePaint.setColor(ResourcesCompat.getColor(res, R.color.color_accent, null));
        mCentralLinePaint.setStrokeWidth(mDensity);
        mCentralLinePaint.setStyle(Paint.Style.FILL);

        mFramePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mFramePaint.setColor(ResourcesCompat.getColor(res, R.color.color_white_alpha_40, null));
        mFramePaint.setStrokeWidth(mDensity);

        mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setColor(ResourcesCompat.getColor(res, R.color.secondary_text, null));
        mTextPaint.setTextSize(12f * mDensity);

        mMarkerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mMarkerPaint.setColor(ResourcesCompat.getColor(res, R.color.secondary_text, null));
        mMarkerPaint.setStrokeWidth(mDensity);
        mMarkerPaint.setStyle(Paint.Style.FILL);

        mAccentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mAccentPaint.setColor(ResourcesCompat.getColor(res, R.color.black, null));
        mAccentPaint.setStrokeWidth(mDensity);
        mAccentPaint.setStyle(Paint.Style.FILL);

        mPath = new Path();
        mRecordData = new RecordData();
    }

    @Override
    public void onDraw(Canvas canvas) {
        //draw frame
        canvas.drawLine(mStartX, mStartY, mEndX, mStartY, mFramePaint);
        canvas.drawLine(mStartX, mEndY, mEndX, mEndY, mFramePaint);

        // Columns between samples or outside the data come back invalid and draw nothing.
        for (int x = 0; x < mWidth; x++) {
            // Needed before every lookup, since a column marked invalid would otherwise stay
            // invalid for all later columns.
            mBag.reset();
            mRecordData.getAmpl(mBag, x);
            //draw waveform
            if (mBag.isValid()) {
                // The stick is symmetric about the centre; a negative byte gives the same stick,
                // with from and to swapped.
                float initialDy = mBag.getValue() * mUnit;
                float toY = mAmplitudeBoxCenterY + initialDy;
                float fromY = mAmplitudeBoxCenterY - initialDy;
                canvas.drawLine(mStartX + x, toY, mStartX + x, fromY, mAmplitudePaint);

                //draw time
                long timeStamp = mBag.getTimeStamp();
                String text = calculateTime(timeStamp);

                float textWidth = mTextPaint.measureText(text);

                //draw timestamps
                if (timeStamp % TIME_SEGMENT == 0) {
                    canvas.drawLine(mStartX + x, mAmplitudeBoxEndY, mStartX + x, mSecondMarkLineEndY, mFramePaint);
                    // The label sits right of its tick by a quarter of its own width, with its
                    // baseline at the tick's lower end.
                    canvas.drawText(text, mStartX + x + textWidth / 4, mSecondMarkLineEndY, mTextPaint);
                    //draw quoter time
                } else if (timeStamp % QUARTER_TIME_SEGMENT == 0) {
                    canvas.drawLine(mStartX + x, mAmplitudeBoxEndY, mStartX + x, mQuarterMarkLineEndY, mFramePaint);
                }

                //draw markers
                float spaceToMark = 5;

                spaceToMark *= mDensity;

                // A negative byte draws a full-height line plus a tab from the top edge down to
                // the frame line, 5 dp either side, with a V notch cut into its lower edge.
                if (mBag.getValue() < 0) {
                    float fromX = mStartX + x - spaceToMark;
                    float toX = mStartX + x + spaceToMark;

                    float fromLineY = mStartY;

                    mPath.reset();
                    mPath.moveTo(fromX, 0);
                    mPath.lineTo(toX, 0);
                    mPath.lineTo(toX, fromLineY);
                    mPath.lineTo(mStartX + x, fromLineY - spaceToMark);
                    mPath.lineTo(fromX, fromLineY);
                    mPath.close();

                    canvas.drawLine(mStartX + x, 0, mStartX + x, mAmplitudeBoxEndY, mMarkerPaint);
                    canvas.drawPath(mPath, mMarkerPaint);
                }
            }
        }
        // Playhead and thumb stay at the view centre while the waveform moves under them.
        canvas.drawLine(mCenterX, mTopMargin, mCenterX, mAmplitudeBoxEndY, mCentralLinePaint);
        canvas.drawCircle(mCenterX, mAmplitudeBoxEndY, mThumbRadius, mAmplitudePaint);
        canvas.drawCircle(mCenterX, mAmplitudeBoxEndY, mThumbRadius / 3, mAccentPaint);

}

@Override
public boolean onTouchEvent(MotionEvent event) {
    switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN: {
            mTouchStart = event.getX();
            isUserActive = true;
            break;
        }
        case MotionEvent.ACTION_MOVE: {
            float currentTouch = event.getX();
            // A finger moving left gives a positive delta and moves forward through the record;
            // the anchor is reset on every move, so each delta is per event.
            float delta = mTouchStart - currentTouch;
            mTouchStart = event.getX();

            // Moves of 1 px or less are not scrolled, and because the anchor has already moved
            // they are not carried over either.
            if (Math.abs(delta) > MIN_DISTANCE) {
                scroll(delta);
            }
            break;
        }
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL: {
            isUserActive = false;
            break;
        }
        default: {
            break;
        }
    }
    // Consuming every event keeps the rest of the gesture coming to this view.
    return true;
}

/**
 * Outside updates are ignored while a finger is down, so they don't fight the drag. Otherwise the
 * drag offset follows them, so the next drag starts from the shown position.
 */
public void setProgress(long position) {
    if (!isUserActive) {
        // Milliseconds become pixels, e.g. 5000 ms / 25 = 200 px, and the view moves without
        // notifying the listener.
        mScrolledX = (float) position / MILLISECONDS_IN_PX;
        setProgress(position, false);
    }
}

public void setData(MicRecord record) {
    if (record != null) {
        mRecordData.setData(record.getAmplitudes());
    }
}

/**
 * Adds the drag delta and clamps the offset to 0..record length in columns; 50 samples of 4
 * columns allow 0..200 px, so the reported progress stays within 0..5000 ms.
 */
protected void scroll(float dx) {
    mScrolledX += dx;

    if (mScrolledX <= 0) {
        mScrolledX = 0;
    } else if (mScrolledX >= mRecordData.getMaxLength()){
        mScrolledX = mRecordData.getMaxLength();
    }

    if (mScrolledX >= 0) {
        long progress = (long) (mScrolledX * MILLISECONDS_IN_PX);
        setProgress(progress, true);
    }
}

/**
 * Shared by drags and outside updates: it moves the RecordData window and redraws. Only drags
 * notify, and the listener is called without a null check, so it must be set before the user can
 * drag.
 */
private void setProgress(long miliseconds, boolean notify) {

    mRecordData.setProgress(miliseconds);
    invalidate();

    if (notify) {
        if(miliseconds >= 0)
            mProgressListener.onProgressChanged(miliseconds);
    }
}

private String calculateTime(long timeStamp) {
    // Whole seconds, then minutes, e.g. 75000 ms → 75 s → 1 min 15 s → "01:15"; minutes are not
    // wrapped into hours.
    long sec =  timeStamp / TIME_SEGMENT;
    long min = sec / 60;
    sec -= 60 * min;
    return String.format(Locale.getDefault(), "%02d:%02d", min, sec);
}

/**
 * Each byte occupies mBlock columns, and mFirst is the column index, in record space, shown at the
 * left edge of the drawn span.
 */
public static class RecordData {

    /**
     * Columns per sample; with 4, one sample is drawn every 4 px, which is 100 ms.
     */
    private int mBlock = 4;
    private int mFrameSize;
    private int mCurrentPosition;
    private int mFirst;
    private long mLength;

    private byte[] mContour = new byte[0];

    public void setFrameSize(int frameSize) {
        mFrameSize = frameSize;
        // Centres the window on the current position: position 200 with frame 1240 gives a first
        // column of −420.
        mFirst = mCurrentPosition - mFrameSize / 2;
    }

    public void setProgress(long miliseconds) {
        // Position in columns, e.g. 5000 ms / 25 = 200.
        mCurrentPosition = (int)(miliseconds / MILLISECONDS_IN_PX);
        mFirst = mCurrentPosition - mFrameSize / 2;
    }

    public void setData(byte[] contour) {
        // The copy keeps later writes to the caller's array out of the drawing; the shared scroll
        // offset also returns to the start.
        this.mContour = Arrays.copyOf(contour, contour.length);
        mScrolledX = 0;
        // Length in columns, which scroll uses as its upper limit.
        mLength = mContour.length * mBlock;
    }

    public float getMaxLength() {
        return mLength;
    }

    /**
     * Zeroes the block size, so setBlockSize and setData must be called before getAmpl runs again,
     * since it takes a remainder by mBlock.
     */
    public void clear() {
        mContour = null;
        mBlock = 0;
        mFrameSize = 0;
        mCurrentPosition = 0;
        mFirst = 0;
        mLength = 0;
    }

    /**
     * Returns the held array itself, not a copy.
     */
    public byte[] data() {
        return mContour;
    }

    public void setBlockSize(int size) {
        this.mBlock = size;
    }


    protected void getAmpl(Amplitude bag, int idxScreen) {

        final int position = mFirst + idxScreen;

        // Only the last column of each block carries a sample: with mBlock 4, positions 3, 7 and
        // 11 map to samples 0, 1 and 2, and positions 4, 5 and 6 come back invalid.
        if (position < 0 || (position + 1) % mBlock != 0) {
            bag.setValid(false);
            bag.setValue((byte) 0);
            bag.setTimeStamp(position * mBlock * MILLISECONDS_IN_PX);
            return;
        }
        int idxContour = (position + 1) / mBlock - 1;

        // Columns past the end of the data are invalid and carry value 0.
        if (idxContour < mContour.length) {
            bag.setValue(mContour[idxContour]);
        } else {
            bag.setValue((byte) 0);
            bag.setValid(false);

        }
        //getTimeByX
        bag.setTimeStamp(idxContour * mBlock * MILLISECONDS_IN_PX);
    }
}
}
