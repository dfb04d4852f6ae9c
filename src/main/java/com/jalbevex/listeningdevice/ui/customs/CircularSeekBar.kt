/*
 * A seek bar drawn as a half ring, whose position is held as an angle in degrees in angleCurrent
 * instead of in the base class's progress field. Construction scales the sizes by screen density
 * and prepares the paints. onMeasure makes the view half as tall as it is wide plus the thumb
 * radius, and onDraw paints the track and thumb from the angle. onTouch turns drag positions into
 * an angle, and setProgress and getProgress convert between angle and progress against max. Both
 * paths report to the single listener stored here.
 */
package com.jalbevex.listeningdevice.ui.customs

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.SeekBar

import androidx.appcompat.widget.AppCompatSeekBar

import com.jalbevex.listeningdevice.App
import com.jalbevex.listeningdevice.R

import kotlin.math.asin
import kotlin.math.sqrt

class CircularSeekBar : AppCompatSeekBar, View.OnTouchListener {
    private var density = 0f

    //colors used for drawing
    private var colorGradientBlue = 0
    private var colorBlueLight = 0
    private var colorBlack = 0
    private var colorBackground = 0
    private var colorThumbInner = 0
    private var colorThumbMiddle = 0
    private var colorThumbShadow = 0
    private var colorProgress = 0

    //paints for the curves and the movable point
    private val paintShadow = Paint()
    private val paintSeek = Paint()
    private val paintCircle = Paint()
    private val paintTouchCircle = Paint()

    //various variables for drawing
    private var seekBarHeight = 23f
    private var touchCircleR = 0f
    private var touchCircleStroke = 1.5f
    private var shiftShadow = 2f
    private var radiusShadow = 2f
    private var radiusShadowSmall = 2f
    /**
     * Thumb angle in Canvas.drawArc degrees: 0 is the right end of the baseline and -180 the left
     * end. Drags keep it within -180..0, and progress maps linearly, so -180 is 0 and 0 is max.
     */
    private var angleCurrent = -20f

    //callback listener (when user press, move or leave)
    private var onSeekBarChangeListener: SeekBar.OnSeekBarChangeListener? = null

    //a flag that reflects user touch
    private var isTouch = false

    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(
        context, attrs, defStyle
    ) {
        init(context)
    }

    /**
     * Called by each constructor; it multiplies the dp-based fields by density in place, so a
     * second call would scale them twice.
     */
    private fun init(context: Context) {

        density = context.applicationContext.resources.displayMetrics.density

        //this code initializes colors
        colorBackground = App.context.getColor(R.color.seek_bar_background)

        colorBlueLight = App.context.getColor(R.color.color_accent)
        colorBlack = App.context.getColor(R.color.color_accent)
        colorGradientBlue = App.context.getColor(R.color.color_accent)
        colorProgress = App.context.getColor(R.color.color_accent)
        colorThumbInner = App.context.getColor(R.color.seek_bar_thumb_inner)
        colorThumbShadow = App.context.getColor(R.color.seek_bar_thumb_shadow)
        colorThumbMiddle = App.context.getColor(R.color.seek_bar_thumb_middle)

        seekBarHeight *= density
        // touchCircleR copies the scaled track height and serves as the inset of the arc's
        // bounding square and as the room left under the baseline.
        touchCircleR = seekBarHeight
        touchCircleStroke *= density
        shiftShadow *= density
        radiusShadow *= density
        radiusShadowSmall *= density

        //initializing paints
        paintSeek.strokeWidth = seekBarHeight
        paintSeek.isAntiAlias = true
        paintSeek.style = Paint.Style.STROKE
        paintSeek.strokeCap = Paint.Cap.ROUND
        paintSeek.color = colorProgress

        paintShadow.strokeWidth = seekBarHeight
        paintShadow.isAntiAlias = true
        paintShadow.style = Paint.Style.STROKE
        paintShadow.strokeCap = Paint.Cap.ROUND
        paintShadow.color = colorBackground

        //paint to draw a movable point
        paintCircle.isAntiAlias = true
        paintCircle.style = Paint.Style.FILL //fill

        //paint to draw the trajectory in which this point moves
        paintTouchCircle.isAntiAlias = true
        paintTouchCircle.style = Paint.Style.FILL_AND_STROKE //both fill and stroke
        paintTouchCircle.strokeWidth = touchCircleStroke //the width of the stroke to draw

        //the view handles its own touch events
        setOnTouchListener(this)
    }

    /**
     * onDraw, setProgress and getProgress share the instance lock while reading or writing
     * angleCurrent.
     */
    @Synchronized
    override fun onDraw(canvas: Canvas) {

        //background drawing
        paintShadow.color = colorBackground
        paintShadow.strokeWidth = seekBarHeight
        // The bounding square runs from touchCircleR to width - touchCircleR on both axes, so its
        // center is (width/2, width/2). onMeasure makes height - touchCircleR equal width/2, up to
        // integer truncation, so this center matches the pivot used for the thumb and touches.
        // With angleCurrent -20, this arc and the next sweep -160 degrees from the thumb to the
        // left end.
        canvas.drawArc(
            RectF(touchCircleR, touchCircleR, width - touchCircleR, width - touchCircleR),
            angleCurrent,
            -180 - angleCurrent,
            false,
            paintShadow
        )

        //drawing the progress stroke
        paintSeek.color = colorProgress
        paintSeek.strokeWidth = seekBarHeight / 3
        canvas.drawArc(
            RectF(touchCircleR, touchCircleR, width - touchCircleR, width - touchCircleR),
            angleCurrent,
            -180 - angleCurrent,
            false,
            paintSeek
        )

        //rendering the interior of the change
        paintSeek.color = colorBackground
        paintSeek.strokeWidth = seekBarHeight
        // Draws over the right-hand part, from 0 to the thumb, in the thick background color, so
        // the thin progress line shows only left of the thumb.
        canvas.drawArc(
            RectF(
                touchCircleR, touchCircleR,
                width - touchCircleR, width - touchCircleR
            ), 0f, angleCurrent, false, paintSeek
        )

        //draw a point
        val mainTouchX = (width / 2
                + Math.cos(angleCurrent * Math.PI / 180f).toFloat() * (width / 2 - touchCircleR))
        // The thumb center is on a circle of radius width/2 - touchCircleR around the arc's pivot.
        // At -90 the cosine is 0 and the sine -1, so the thumb sits straight above the pivot.
        val mainTouchY = (height - touchCircleR
                + Math.sin(angleCurrent * Math.PI / 180f).toFloat() * (width / 2 - touchCircleR))


        paintCircle.color = colorThumbShadow
        // paintCircle is shared by all four thumb circles. Each later, smaller circle paints over
        // the earlier one, so this drawing order forms the rings.
        paintCircle.style = Paint.Style.STROKE
        paintCircle.strokeWidth = 8f * density
        canvas.drawCircle(
            mainTouchX, mainTouchY, seekBarHeight / 2f + 6f * density,
            paintCircle
        )
        paintCircle.color = colorThumbMiddle
        // The style has to return to FILL because the shadow ring just switched the same paint to
        // STROKE.
        paintCircle.style = Paint.Style.FILL
        canvas.drawCircle(
            mainTouchX, mainTouchY, seekBarHeight / 2f + 6f * density,
            paintCircle
        )
        paintCircle.color = colorThumbInner
        canvas.drawCircle(
            mainTouchX, mainTouchY, seekBarHeight / 2f + 2f * density,
            paintCircle
        )
        paintCircle.color = colorBackground
        canvas.drawCircle(mainTouchX, mainTouchY, seekBarHeight / 4, paintCircle)
    }

    /**
     * Ignores the height spec and the width mode. For example, 400 px wide with touchCircleR 69
     * gives a height of 200 + 69 = 269 px.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val size = View.MeasureSpec.getSize(widthMeasureSpec)
        setMeasuredDimension(size, (size / 2 + touchCircleR).toInt())
    }

    //onTouch event handling at the interface
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_MOVE -> {
                //calculation of new coordinates
                val newX = event.x
                val newY = event.y

                //we look at the distance to the center and determine the angle of the point
                // The arc's centre is at height - touchCircleR, where onDraw places it.
                val centerY = height - touchCircleR
                // The distance from the touch to the pivot. The vertical offset divided by it is
                // the sine of the elevation, e.g. 100 px above and 100 px right gives dc ≈ 141.4
                // and 45 degrees.
                val dc =
                    sqrt(((newX - width / 2) * (newX - width / 2) + (centerY - newY) * (centerY - newY)).toDouble())
                //we project: dc is the hypotenuse, the leg is a measurement from the center vertically along the ordinate
                var newAngle = (asin((centerY - newY) / dc) / Math.PI * 180).toFloat()
                // Touches below the arc's centre give a negative angle and are pinned to the
                // baseline.
                if (newAngle < 0f) newAngle = 0f
                // Maps the elevation to drawArc angles. 45 degrees right of center becomes -45,
                // and 45 degrees left becomes -135, keeping drags within -180..0.
                newAngle = if (newX > width / 2) -newAngle else -180 + newAngle
                // An unchanged angle returns early, with no redraw and no callback.
                if (angleCurrent == newAngle) return true
                // Progress uses the same mapping as getProgress: -45 with max 100 gives (1 - 0.25)
                // * 100 = 75.
                angleCurrent = newAngle
                //call the interface for the progress change
                val newProgress = ((1 + newAngle / 180) * max).toInt()
                invalidate()
                // fromUser is true here and false in setProgress, which tells listeners a drag
                // from a programmatic change.
                if (onSeekBarChangeListener != null) onSeekBarChangeListener!!.onProgressChanged(
                    this,
                    newProgress,
                    true
                )
            }

            // A press alone does not move the thumb; only ACTION_MOVE changes the angle.
            MotionEvent.ACTION_DOWN -> {
                isTouch = true
                if (onSeekBarChangeListener != null) onSeekBarChangeListener!!.onStartTrackingTouch(
                    this
                )
            }

            // Cancel is handled like a release, so the listener always gets onStopTrackingTouch
            // after a gesture ends either way.
            MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
                isTouch = false
                invalidate()
                if (onSeekBarChangeListener != null) onSeekBarChangeListener!!.onStopTrackingTouch(
                    this
                )
            }
        }
        // Returns true for every action, so the view keeps receiving the later move and up events
        // of the gesture.
        return true
    }

    @Synchronized
    override fun setProgress(progress: Int) {
        // Inverse of getProgress: 0 gives -180, max gives 0, and 50 of 100 gives -90.
        val newAngle = 180 * (progress * 1f / max - 1)
        if (angleCurrent == newAngle) return
        angleCurrent = newAngle

        invalidate()
        if (onSeekBarChangeListener != null) onSeekBarChangeListener!!.onProgressChanged(
            this,
            progress,
            false
        )
    }

    @Synchronized
    override fun getProgress(): Int {
        // toInt truncates, so -121 with max 100 gives (1 - 0.672) * 100 ≈ 32.8, which becomes 32.
        return ((1 + angleCurrent / 180) * max).toInt()
    }

    override fun setOnSeekBarChangeListener(l: SeekBar.OnSeekBarChangeListener) {
        // Stored only in this class's field without calling the base implementation, so callbacks
        // come from onTouch and setProgress here.
        onSeekBarChangeListener = l
    }
}
