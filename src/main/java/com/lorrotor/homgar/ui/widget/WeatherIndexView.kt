/*
 * Draws a 260-degree gauge arc with a four-stop sweep gradient, grays out the part beyond the
 * current progress and places a round marker at the progress point. A comfort index is rounded and
 * mapped to a progress of 0..1 by comfortIndexToProgress. setComfortIndex jumps straight to that
 * value. setComfortIndexSmooth starts run, which reposts itself every 10 ms and steps progress by
 * 0.01 until it meets targetProgress. The state field, changed under a lock on the view, lets only
 * the first smooth call animate: once a run ends or stopAnimation is called, state stays 2 and
 * later smooth calls jump.
 */
package com.lorrotor.homgar.ui.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.SweepGradient
import android.util.AttributeSet
import android.view.View
import androidx.core.graphics.toColorInt
import app.text.Logger
import java.math.BigDecimal
import app.util.DensityUtils
import theme.ThemeColors

class WeatherIndexView : View, Runnable {
    private val tag = "WeatherIndexView"

    companion object {
        /**
         * Splits the arc into nine equal ninths. An index of 25 or less gives 0 and 86 or more
         * gives 1; each band between fills its share linearly, with 59..70 spanning three ninths.
         * Example: 65 gives 6/11/3 + 3/9 ≈ 0.515. Each band's top value (38, 50, 58, 70, 75, 79,
         * 85) lands exactly on the next boundary.
         */
        fun comfortIndexToProgress(index: Int): Float {
            if (index <= 25) return 0f
            if (26 <= index && index < 39) return (index - 26) / 12f / 9f + 1f / 9f * 0
            if (39 <= index && index < 51) return (index - 39) / 11f / 9f + 1f / 9f * 1
            if (51 <= index && index < 59) return (index - 51) / 7f / 9f + 1f / 9f * 2
            if (59 <= index && index < 71) return (index - 59) / 11f / 3f + 1f / 9f * 3
            if (71 <= index && index < 76) return (index - 71) / 4f / 9f + 1f / 9f * 6
            if (76 <= index && index < 80) return (index - 76) / 3f / 9f + 1f / 9f * 7
            if (80 <= index && index < 86) return (index - 80) / 5f / 9f + 1f / 9f * 8
            if (86 <= index) return 1f
            return 0f
        }
    }

    /**
     * Fraction of the arc shown as reached, 0..1; onDraw reads it and run moves it toward
     * targetProgress.
     */
    var progress = 0f
    var targetProgress = 0f
    private val backgroundColor = Color.parseColor("#FFFFFF")
    private val progressBackgroundColor = Color.parseColor("#D1D1D1")
    private val grayCircleColor = Color.parseColor("#F4F4F4")
    private val greenCircleColor = ThemeColors.getColor(context, 1)
    private val whiteCircleColor = Color.parseColor("#FFFFFF")
    /**
     * onDraw and onMeasure inset by the larger of this and strokeWidth, leaving room for the part
     * of the stroke that lies outside the radius.
     */
    private var padding = DensityUtils.dpToPx(context, 9).toFloat()
    private var radius = DensityUtils.dpToPx(context, 120).toFloat()
    private var defaultColor = grayCircleColor
    private var strokeWidth = DensityUtils.dpToPx(context, 9).toFloat() // 进度条宽度
    private var solidCircleColor = greenCircleColor
    private var smallCircleColor = whiteCircleColor
    private var smallCircleStrokeWidth = DensityUtils.dpToPx(context, 2).toFloat() // 白点宽度
    private var smallCircleRadius = DensityUtils.dpToPx(context, 8).toFloat()   // 白点半径
    /**
     * Degrees added to the marker's angle before it is placed, shifting the marker slightly
     * clockwise along the arc.
     */
    var extraDistance = 0.7f

    lateinit var defaultCirclePaint: Paint
    lateinit var progressPaint: Paint
    lateinit var smallCirclePaint: Paint
    lateinit var smallCircleSolidPaint: Paint

    /**
     * Property initializers, including the dp sizes and theme color read from context, run after
     * the super call and before this body, so initPaints sees them set.
     */
    constructor(context: Context) : super(context, null, 0) {
        initPaints()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs, 0) {
        initPaints()
    }

    private fun initPaints() {
        defaultCirclePaint = Paint()
        defaultCirclePaint.isAntiAlias = true
        defaultCirclePaint.isDither = true
        defaultCirclePaint.style = Paint.Style.STROKE
        defaultCirclePaint.strokeWidth = strokeWidth
        // In onDraw the sweep gradient shader set on this paint supplies the track's colors in
        // place of this color.
        defaultCirclePaint.color = defaultColor
        defaultCirclePaint.strokeCap = Paint.Cap.ROUND

        progressPaint = Paint()
        progressPaint.isAntiAlias = true
        progressPaint.isDither = true
        progressPaint.style = Paint.Style.STROKE
        progressPaint.strokeWidth = strokeWidth
        // Same gray as the track color; drawn over the unreached part of the arc, it hides the
        // gradient there.
        progressPaint.color = defaultColor
        progressPaint.strokeCap = Paint.Cap.ROUND

        smallCirclePaint = Paint()
        smallCirclePaint.isAntiAlias = true
        smallCirclePaint.isDither = true
        smallCirclePaint.style = Paint.Style.STROKE
        smallCirclePaint.strokeWidth = smallCircleStrokeWidth
        smallCirclePaint.color = smallCircleColor

        smallCircleSolidPaint = Paint()
        smallCircleSolidPaint.isAntiAlias = true
        smallCircleSolidPaint.isDither = true
        smallCircleSolidPaint.style = Paint.Style.FILL
        smallCircleSolidPaint.color = solidCircleColor
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.save()
        var paddingOffset = padding
        if (paddingOffset < strokeWidth) paddingOffset = strokeWidth
        canvas.translate(paddingOffset, paddingOffset)
        val rectF = RectF(0f, 0f, radius * 2, radius * 2)
        val gradient = SweepGradient(
            radius, radius, arrayOf(
                "#0d7fd3".toColorInt(),
                "#6cd3ce".toColorInt(),
                "#6cd3ce".toColorInt(),
                "#f98410".toColorInt(),
            ).toIntArray(), floatArrayOf(0.30f, 0.36f, 0.63f, 0.69f)
        )
        // The gradient's angle 0 lies at 3 o'clock; rotating by -270 (the same as +90) moves it to
        // 6 o'clock, in the arc's gap, so the color stops run along the arc from its left end.
        val matrix = Matrix()
        matrix.setRotate(-270f, radius, radius)
        gradient.setLocalMatrix(matrix)
        defaultCirclePaint.shader = gradient
        // Angles run clockwise from 3 o'clock: the track starts at 140 (lower left) and sweeps 260
        // to 40 (lower right), leaving a 100-degree gap at the bottom.
        canvas.drawArc(rectF, 140f, 260f, false, defaultCirclePaint)

        // Sweeps back counter-clockwise from the arc's end by the unreached share; progress 0.25
        // gives -195, leaving the first 65 degrees colored.
        canvas.drawArc(rectF, 40f, -260*(1f-progress), false, progressPaint)

        // Marker angle clockwise from 12 o'clock: progress 0 gives -130 (arc start), 0.5 gives 0
        // (top), 1 gives 130 (arc end). Negative results get 360 added, so the abs below keeps the
        // same direction.
        var angle = 130f - (1f-progress)*260
        if(angle < 0) angle = 490f - (1f-progress)*260

        // With θ from 12 o'clock, x = r + r·sinθ and y = r − r·cosθ; for progress 0.5 that is (r,
        // 0) before the extraDistance nudge.
        val a =  Math.abs((angle+extraDistance) * Math.PI/180f)
        val cosA = Math.cos(a)
        val x = cosA*radius
        val sinA = Math.sin(a)
        val dSin = sinA*radius
        val st = Math.abs(radius + dSin).toFloat()
        val sty = Math.abs(radius - x).toFloat()
        // White ring first, then the filled dot slightly smaller inside it, so a thin white edge
        // shows around the dot.
        canvas.drawCircle(st, sty, smallCircleRadius, smallCirclePaint)
        canvas.drawCircle(st, sty, smallCircleRadius-smallCircleStrokeWidth/3, smallCircleSolidPaint)
        canvas.restore()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val specModeWidth = MeasureSpec.getMode(widthMeasureSpec)
        val specModeHeight = MeasureSpec.getMode(heightMeasureSpec)
        var widthSpecSize = widthMeasureSpec
        var heightSpecSize = heightMeasureSpec
        var paddingOffset = padding
        if (paddingOffset < strokeWidth) paddingOffset = strokeWidth
        // Unless the parent fixes the size, width covers the full circle plus both insets and
        // padding; radius 120 dp and inset 9 dp give 258 dp plus padding.
        if (specModeWidth != MeasureSpec.EXACTLY) widthSpecSize =
            MeasureSpec.makeMeasureSpec(
                (paddingLeft + (radius * 2) + paddingRight + (paddingOffset * 2)).toInt(),
                MeasureSpec.EXACTLY
            )
        // Height uses only 1.65 radii because the open bottom of the arc needs less room: 198 + 18
        // = 216 dp plus padding with the defaults.
        if (specModeHeight != MeasureSpec.EXACTLY) heightSpecSize =
            MeasureSpec.makeMeasureSpec(
                (paddingTop + (radius * 1.65) + (paddingOffset * 2) + paddingBottom).toInt(),
                MeasureSpec.EXACTLY
            )
        super.onMeasure(widthSpecSize, heightSpecSize)
    }

    /**
     * Goes from 0 to 1 on the first smooth call and to 2 when the run ends or is stopped; no shown
     * code sets it back to 0 or 1.
     */
    private var state = 0 // 0 idle, 1 running, 2 stop
    override fun run() {
        synchronized(this) {
            // Stopped: redraw once with the current progress and do not reschedule.
            if(state==2) {
                postInvalidate()
                return
            }
            if (targetProgress != progress) {
                if (targetProgress > progress) {
                    // Each 10 ms tick moves 0.01, and the last step snaps to the target so it
                    // cannot overshoot; going from 0 to 0.515 takes 52 ticks.
                    if (progress + 0.01 < targetProgress) {
                        progress+=0.01f
                    } else {
                        progress = targetProgress
                    }
                } else {
                    if (progress - 0.01 > targetProgress) {
                        progress-=0.01f
                    } else {
                        progress = targetProgress
                    }
                }
            }

            postInvalidate()
            if (targetProgress != progress) {
                postDelayed(this, 10)
            } else {
                state = 2
            }
        }
    }

    /**
     * Rounds half up (25.5 becomes 26) before mapping; a NaN or infinite index makes the
     * BigDecimal constructor throw. A run already in progress finds progress equal to the target
     * on its next tick and ends.
     */
    fun setComfortIndex(index: Double){
        // Progress jumps straight to the target here, without animating.
        targetProgress = comfortIndexToProgress(BigDecimal(index).setScale(0, BigDecimal.ROUND_HALF_UP).toInt())
        while(targetProgress>1f) {
            targetProgress-=1
        }
        progress = targetProgress
        postInvalidate()
    }

    fun setComfortIndexSmooth(index: Double) {
        Logger.logError(tag, "setComfortIndexSmooth index:" + index)

        val bigDecimal = BigDecimal(index).setScale(0, BigDecimal.ROUND_HALF_UP)
        val x = bigDecimal.toInt()
        synchronized(this) {
            // First smooth call: waits 500 ms before the first step.
            if(state == 0) {
                targetProgress = comfortIndexToProgress(x)
                state = 1
                postDelayed(this, 500)
            } else if(state == 1) {
                targetProgress = comfortIndexToProgress(x)
            } else if(state == 2){
                targetProgress = comfortIndexToProgress(x)
                progress = targetProgress
                postDelayed(this, 1)
            }
        }

    }

    /**
     * The next tick of a running animation sees state 2 and stops; progress stays where it was.
     */
    fun stopAnimation(){
        synchronized(this) {
            state = 2
        }
    }
}
