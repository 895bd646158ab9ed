/*
 * Draws a horizontal soil-type slider and lets the user drag its thumb so it snaps to a tick. The
 * slider has a gray track, twelve tick marks, a two-tone round thumb, and sand, loam and clay
 * labels under the first, middle and last ticks. onMeasure fits a 5:8 content box into the view
 * and derives the track width, line width, thumb radii and baseline from it. onDraw reads those
 * values and stores the track ends and thumb center, which onTouchEvent then uses to hit-test and
 * to turn a finger x into value, so a drag depends on a measure and a draw pass having run first.
 * value spans valueOffset to valueOffset + valueRange, that is -50 to 60, in steps of ten.
 */
package com.lorrotor.homgar.ui.widget

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PaintFlagsDrawFilter
import android.graphics.RectF
import android.graphics.Typeface
import android.view.MotionEvent
import android.view.View
import com.lorrotor.homgar.R
import app.util.DensityUtils
import java.math.BigDecimal
import java.math.RoundingMode
import text.StringKey
import app.text.StringResources
import theme.ThemeColors

class SoilTypeSlideView(context: Context) : View(context, null, 0) {
    /**
     * Holds 1 while a drag that began on the thumb is in progress and 0 otherwise; ACTION_DOWN
     * sets it and ACTION_UP clears it.
     */
    private var dragging = 0
    private var enabled = true
    /**
     * contentWidth and contentHeight are the 5:8 box computed in onMeasure, and offsetX and
     * offsetY center that box inside the view.
     */
    private var contentWidth = 0
    private var contentHeight = 0
    private var offsetY = 0
    private var offsetX = 0
    private var scaleWidth = 0
    private var strokeWidth = 0
    private var thumbRadius = 0
    private var innerThumbRadius = 0
    private var baselineY = 0
    /**
     * Number of value units across the track; valueRange / 10 gives 11 intervals and so 12 ticks,
     * and valueOffset shifts tick 0 to -50 so the loam tick (index 5) has value 0.
     */
    private var valueRange = 110
    private var valueOffset = -50
    /**
     * Current slider value; assigning it directly does not redraw, unlike setIndex.
     */
    var value = 0
    private var grayColor = Color.parseColor("#979797")
    private var activeColor = ThemeColors.getColor(context, 1)
    private var inactiveColor = ThemeColors.getColor(context, 2)
    private var innerThumbColor = Color.WHITE
    val sandLabel: String = StringResources.getText(StringKey.COMMON_SAND)
    private val loamLabel: String = StringResources.getText(StringKey.COMMON_LOAM)
    private val clayLabel: String = StringResources.getText(StringKey.COMMON_CLAY)
    /**
     * Written by onDraw in content coordinates (before the offsetX/offsetY shift) and read by
     * onTouchEvent, which subtracts the offsets from touch points before comparing.
     */
    private var scaleStartX = 0f
    private var scaleEndX = 0f
    private var thumbCenterX = 0f
    private var thumbCenterY = 0f
    lateinit var imagePaint: Paint
    lateinit var backgroundPaint: Paint
    lateinit var slidePaint: Paint
    lateinit var textPaint: Paint

    // The listener is not kept; the getter always returns null.
    var onValueChangeListener: OnValueChangeListener?
        get() = null
        set(listener) {}

    init {

        imagePaint =
            Paint().apply {
                isAntiAlias = true
                isDither = true
            }

        backgroundPaint =
            Paint().apply {
                isAntiAlias = true
                isDither = true
                style = Paint.Style.STROKE
                color = grayColor
                strokeCap = Paint.Cap.SQUARE
            }

        //设置活动色
        slidePaint =
            Paint().apply {
                isAntiAlias = true
                isDither = true
                style = Paint.Style.FILL
                color = activeColor
            }

        textPaint =
            Paint().apply {
                isAntiAlias = true
                isDither = true
                style = Paint.Style.FILL
                color = context.getColor(R.color.text_delay_gray)
                textSize = DensityUtils.dpToPx(context, 14).toFloat()
                typeface = Typeface.SANS_SERIF
            }
    }

    @SuppressLint("DrawAllocation")
    public override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        canvas.save()
        canvas.translate(offsetX.toFloat(), offsetY.toFloat())

        canvas.drawFilter = PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        imagePaint.alpha = if (!enabled) 127 else 255

        // Centers the track horizontally in the content box; the ends are kept for clamping
        // touches.
        scaleStartX = (contentWidth - scaleWidth) / 2f
        scaleEndX = scaleStartX + scaleWidth
        backgroundPaint.strokeWidth = strokeWidth.toFloat()
        backgroundPaint.color = grayColor
        // The line is inset by 4/7 of the stroke at each end so its square caps, which extend half
        // a stroke, stay within the first and last ticks.
        canvas.drawLine(
            scaleStartX + strokeWidth * 4 / 7f,
            baselineY.toFloat(),
            scaleEndX - strokeWidth * 4 / 7f,
            baselineY.toFloat(),
            backgroundPaint
        )

        // Ticks use a thinner line, 3/7 of the track stroke.
        backgroundPaint.strokeWidth = strokeWidth * 3 / 7f

        //画刻度线
        val stepWidth = scaleWidth / (valueRange / 10).toFloat()
        var tmpX: Float
        var sandX = 0f
        var loamX = 0f
        var clayX = 0f
        // Ticks run from 20/7 strokes above the baseline to 1.9/7 below it, so they stand mostly
        // above the track.
        val startY = baselineY - strokeWidth * 20 / 7f
        val endY = strokeWidth * 1.9f / 7f + baselineY
        for (i in 0..valueRange / 10) {
            backgroundPaint.color = grayColor
            tmpX = scaleStartX + i * stepWidth

            // Loam goes under the tick whose value is zero: 5 * 10 - 50 = 0, so i = 5.
            if (i * 10 + valueOffset == 0) {
                loamX = tmpX
            }
            if (i == 0) {
                sandX = tmpX
            }
            if (i == valueRange / 10) {
                clayX = tmpX
            }

            canvas.drawLine(tmpX, startY, tmpX, endY, backgroundPaint)
        }
        //画滑块
        val tempValue = value - valueOffset
        // Maps value linearly onto the track: -50 lands at scaleStartX, 60 at scaleEndX, and 0 at
        // 50/110 of the width, which is the loam tick.
        val centerX = tempValue / valueRange.toFloat() * scaleWidth + scaleStartX

        val thumbLeft = centerX - thumbRadius
        val thumbRight = centerX + thumbRadius
        val thumbTop = (baselineY - thumbRadius) / 1f
        val thumbBottom = (thumbTop + thumbRadius * 2)

        val innerLeft = centerX - innerThumbRadius
        val innerRight = centerX + innerThumbRadius
        val innerTop = (baselineY - innerThumbRadius) / 1f
        val innerBottom = (innerTop + innerThumbRadius * 2)
        // The outer disc shows the enabled state; the smaller white disc drawn over it leaves a
        // colored ring.
        slidePaint.color = if (enabled) activeColor else inactiveColor
        canvas.drawOval(RectF(thumbLeft, thumbTop, thumbRight, thumbBottom), slidePaint)
        slidePaint.color = innerThumbColor
        canvas.drawOval(RectF(innerLeft, innerTop, innerRight, innerBottom), slidePaint)

        //保存滑块坐标
        thumbCenterX = centerX
        // Saved for the hit test in onTouchEvent.
        thumbCenterY = thumbTop + thumbRadius

        canvas.restore()

        // After restore the canvas is no longer shifted, so offsetX and offsetY are added to the
        // label positions by hand.
        textPaint.textSize = DensityUtils.dpToPx(context, 12).toFloat()

        var textWidth = textPaint.measureText(sandLabel)
        // drawText treats x as the left edge, so half the text width is subtracted to center the
        // label near the tick; a negative start is moved in to 15 px.
        var textCenterX = sandX - textWidth / 2 + offsetX + 10f
        if (textCenterX < 0) {
            textCenterX = 15f
        }
        // Labels sit halfway between the track baseline and the bottom of the content box.
        var textCenterY = baselineY + (contentHeight - baselineY) / 2f + offsetY
        canvas.drawText(sandLabel, textCenterX, textCenterY, textPaint)

        val sandMaxX = textCenterX + textWidth

        textWidth = textPaint.measureText(loamLabel)
        textCenterX = loamX - textWidth / 2 + offsetX + 10f
        // If the loam label would overlap the sand label, it starts 10 px after the sand text
        // ends.
        if (textCenterX < sandMaxX) {
            textCenterX = sandMaxX + 10f
        }
        textCenterY = baselineY + (contentHeight - baselineY) / 2f + offsetY
        canvas.drawText(loamLabel, textCenterX, textCenterY, textPaint)

        val loamMaxX = textCenterX + textWidth
        textWidth = textPaint.measureText(clayLabel)
        // The clay label sits at the track end and is shifted 10 px left instead of right; it
        // moves right only when it would overlap the loam label.
        textCenterX = clayX - textWidth / 2 + offsetX - 10f
        if (textCenterX < loamMaxX) {
            textCenterX = loamMaxX
        }
        textCenterY = baselineY + (contentHeight - baselineY) / 2f + offsetY
        canvas.drawText(clayLabel, textCenterX, textCenterY, textPaint)
    }

    /**
     * Layout is recomputed only when both spec sizes are nonzero; otherwise the previous values
     * stay, and these are all zero before the first sized pass.
     */
    override fun onMeasure(
        widthMeasureSpec: Int,
        heightMeasureSpec: Int
    ) {
        val widthSize = MeasureSpec.getSize(widthMeasureSpec)
        val heightSize = MeasureSpec.getSize(heightMeasureSpec)
        if (widthSize != 0 && heightSize != 0) {
            val viewRatio = heightSize / widthSize.toFloat()
            //按照比例5：8计算
            val fixRatio = 5 / 8f
            // A view taller than 5:8 is width-bound and centered vertically; otherwise it is
            // height-bound and centered horizontally. For 800 x 600, 0.75 > 0.625, so the content
            // is 800 x 500 with offsetY 50.
            if (viewRatio > fixRatio) {
                contentWidth = widthSize
                contentHeight = widthSize * 5 / 8
                offsetY = (heightSize - contentHeight) / 2
                offsetX = 0
            } else {
                contentHeight = heightSize
                // The division runs first, so a height of 603 gives 120 * 8 = 960.
                contentWidth = heightSize / 5 * 8
                offsetY = 0
                offsetX = (widthSize - contentWidth) / 2
            }
            //按比例缩放
            scaleWidth = (contentWidth * 0.9352518f).toInt()
            //基于比例计算线宽
            strokeWidth = (scaleWidth * 0.008974359f).toInt()
            //基于线宽计算滑块半径， innerThumbRadius = thumbRadius * 36 / 50
            thumbRadius = strokeWidth * 25 / 7
            val thumbSize = strokeWidth * 56 / 7
            innerThumbRadius = thumbRadius * 36 / 50
            // Continuing 800 x 500: scaleWidth 748, strokeWidth 6, thumbRadius 21,
            // innerThumbRadius 15, and baselineY = 333 - 6 = 327, about two thirds down the
            // content box.
            baselineY = contentHeight * 2 / 3 - strokeWidth
        }
        // The measured size still comes straight from the specs; the 5:8 box affects only drawing
        // and touch mapping.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // When disabled, events are consumed but ignored.
        if (enabled) {
            val action = event.action
            when (action) {
                MotionEvent.ACTION_DOWN -> {
                    val x = event.x - offsetX
                    val y = event.y - offsetY
                    val distance = Math.hypot((x - thumbCenterX).toDouble(), (y - thumbCenterY).toDouble()).toFloat()
                    // The touch must start within twice the thumb radius of the thumb center, a
                    // larger target than the drawn disc.
                    dragging = if (distance <= thumbRadius * 2) 1 else 0
                }

                MotionEvent.ACTION_MOVE -> {
                    if (dragging == 1) {
                        var touchX = event.x - offsetX
                        // Clamping to the track keeps the result within -50..60.
                        touchX = when {
                            touchX < scaleStartX -> scaleStartX
                            touchX > scaleEndX -> scaleEndX
                            else -> touchX
                        }
                        // realValue runs from 0 to 110. Dividing by 10 and rounding half up picks
                        // the nearest tick index from 0 to 11; a finger at 47% of the track gives
                        // 51.7, so index 5.
                        val realValue = (touchX - scaleStartX) / scaleWidth * valueRange.toDouble()
                        val roundValue =
                            BigDecimal(realValue / 10).setScale(0, RoundingMode.HALF_UP).toInt()
                                .toFloat()
                        // Converts the index back to a value, which in exact arithmetic is index *
                        // 10 - 50, so index 5 gives 0 (loam).
                        value =
                            (roundValue / (valueRange / 10f) * valueRange).toInt() + valueOffset
                        postInvalidate()
                    }
                }

                MotionEvent.ACTION_UP -> dragging = 0
            }
        }
        // Returning true keeps the MOVE and UP events of the gesture coming to this view.
        return true
    }

    /**
     * Disabling draws the thumb in inactiveColor and makes onTouchEvent ignore input.
     */
    fun setEnable(enable: Boolean) {
        enabled = enable
        postInvalidate()
    }

    /**
     * Uses the same mapping as a drag: 0 is sand (-50), 5 is loam (0) and 11 is clay (60); indexes
     * outside 0..11 are not clamped.
     */
    fun setIndex(index: Int) {
        value = (index / (valueRange / 10f) * valueRange).toInt() + valueOffset
        postInvalidate()
    }

    interface OnValueChangeListener {
        fun onValueChanged()
    }
}
