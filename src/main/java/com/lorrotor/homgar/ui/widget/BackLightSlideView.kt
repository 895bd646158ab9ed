/*
 * Draws a horizontal slider with an image at each end, a track split into active and inactive
 * parts, a tick for each step and a round thumb, and lets the user drag the thumb to pick a whole
 * step. onMeasure fits an 834:56 drawing area into the available space and derives the track,
 * stroke and radius sizes from its width. onDraw uses those sizes and records the thumb centre,
 * which onTouchEvent then hit-tests against. Dragging rounds the touch position to the nearest
 * step, stores it in value, notifies onValueChangeListener and redraws. setValue and setEnable
 * change state from code and redraw without notifying the listener.
 */
package com.lorrotor.homgar.ui.widget

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PaintFlagsDrawFilter
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.lorrotor.homgar.R
import java.math.BigDecimal
import theme.ThemeColors

class BackLightSlideView : View {
    /**
     * Holds 1 while a drag that began on the thumb is in progress and 0 otherwise; only move
     * events seen while it is 1 change the value.
     */
    private var dragging = 0
    private var viewWidth = 0
    private var viewHeight = 0
    private var offsetY = 0
    private var offsetX = 0
    private var trackWidth = 0
    private var strokeWidth = 0
    private var outerRadius = 0
    private var innerRadius = 0
    private var trackY = 0
    private lateinit var imagePaint : Paint
    private lateinit var backgroundPaint : Paint
    private lateinit var slidePaint : Paint
    private var minImageWidth = 0
    private var startX = 0f
    private var endX = 0f
    private var thumbCenterX = 0f
    private var thumbCenterY = 0f
    /**
     * Number of steps the track is divided into. setValue resets it to maxStepCount, and nothing
     * here changes maxStepCount, so both stay at 10.
     */
    private var stepCount = 10
    private var maxStepCount = 10
    /**
     * Current step, starting at 3; setValue and drag rounding both keep it between 0 and
     * maxStepCount.
     */
    private var value = 3
    var onValueChangeListener : OnValueChangeListener? = null
    /**
     * Wraps a Kotlin lambda in an OnValueChangeListener and replaces any listener set before.
     */
    fun setOnValueChangeListener(listener: (Int) -> Unit) { onValueChangeListener = object : OnValueChangeListener { override fun onValueChanged(newValue: Int) = listener(newValue) } }
    private var activeColor = 0
    private var inactiveColor = 0
    private var slideColor = 0
    private var disabledColor = 0
    private var thumbInnerColor = 0
    /**
     * This field is separate from View's own enabled state. Drawing and touch handling read it,
     * and only setEnable writes it.
     */
    private var enabled = false

    constructor(context: Context) : super(context, null, 0) {
        // The colours must be set before initPaints, because the paints take their starting
        // colours from inactiveColor and slideColor.
        activeColor = ThemeColors.getColor(context, 1)
        inactiveColor = Color.parseColor("#979797")
        slideColor = ThemeColors.getColor(context, 1)
        disabledColor = ThemeColors.getColor(context, 2)
        thumbInnerColor = Color.WHITE
        enabled = true
        initPaints()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs, 0) {
        activeColor = ThemeColors.getColor(context, 1)
        inactiveColor = Color.parseColor("#979797")
        slideColor = ThemeColors.getColor(context, 1)
        disabledColor = ThemeColors.getColor(context, 2)
        thumbInnerColor = Color.WHITE
        enabled = true
        initPaints()
    }

    private fun initPaints() {
        imagePaint = Paint()
        imagePaint.isAntiAlias = true
        imagePaint.isDither = true

        backgroundPaint = Paint()
        backgroundPaint.isAntiAlias = true
        backgroundPaint.isDither = true
        backgroundPaint.style = Paint.Style.STROKE
        backgroundPaint.color = inactiveColor
        backgroundPaint.strokeCap = Paint.Cap.SQUARE

        slidePaint = Paint()
        slidePaint.isAntiAlias = true
        slidePaint.isDither = true
        slidePaint.style = Paint.Style.FILL
        slidePaint.color = slideColor
    }

    @SuppressLint("DrawAllocation")
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.save()
        canvas.translate(offsetX.toFloat(), offsetY.toFloat())

        canvas.drawFilter = PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)

        // When disabled, both end images are drawn at half opacity.
        if (!enabled) {
            imagePaint.alpha = 127
        } else {
            imagePaint.alpha = 255
        }

        // Both bitmaps are decoded on every draw and recycled once they have been drawn below.
        val minImage = BitmapFactory.decodeResource(resources, R.mipmap.img_backlight_min)
        val maxImage = BitmapFactory.decodeResource(resources, R.mipmap.img_backlight_max)
        val minRectF = RectF(0f, 0f, minImageWidth.toFloat(), viewHeight.toFloat())
        val maxRectF = RectF((viewWidth - minImageWidth).toFloat(), 0f, viewWidth.toFloat(), viewHeight.toFloat())
        canvas.drawBitmap(minImage, null, minRectF, imagePaint)

        // Only the right-hand image is tinted. SRC_IN keeps the image's shape but fills it with
        // the theme colour. The filter is cleared straight after, so the next frame draws the left
        // image without the tint.
        val color = ThemeColors.getColor(context, 1)
        imagePaint.colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)
        canvas.drawBitmap(maxImage, null, maxRectF, imagePaint)
        imagePaint.colorFilter = null

        minImage.recycle()
        maxImage.recycle()

        // The track is centred horizontally within the drawing area.
        this.startX = (viewWidth - trackWidth) / 2.0f
        this.endX = startX + trackWidth
        backgroundPaint.strokeWidth = strokeWidth.toFloat()
        // Both track ends are pulled in by 4/7 of the stroke width. For example, a stroke of 7
        // gives an inset of 4, while the square caps extend each end by half the stroke, 3.5.
        val offset = (strokeWidth * 4) / 7.0f
        // At value 0 the whole track is drawn inactive, and at maxStepCount it is drawn fully
        // active. Any other value splits the track at the thumb position plus the same inset.
        when (value) {
            0 -> {
                backgroundPaint.color = inactiveColor
                canvas.drawLine(startX + offset, trackY.toFloat(), endX - offset, trackY.toFloat(), backgroundPaint)
            }
            maxStepCount -> {
                backgroundPaint.color = if(enabled)activeColor else disabledColor
                canvas.drawLine(startX + offset, trackY.toFloat(), endX - offset, trackY.toFloat(), backgroundPaint)
            }
            else -> {
                // With trackWidth 700, stepCount 10 and value 3, midX is startX + 210.
                val midX = startX + 0 + trackWidth * ((value - 0).toFloat() / stepCount)
                val endPointX = midX + offset
                backgroundPaint.color = if(enabled)activeColor else disabledColor
                canvas.drawLine(startX + offset, trackY.toFloat(), endPointX, trackY.toFloat(), backgroundPaint)

                backgroundPaint.color = inactiveColor
                canvas.drawLine(endPointX, trackY.toFloat(), endX - offset, trackY.toFloat(), backgroundPaint)
            }
        }
        // Ticks use a thinner stroke and run from 20/7 stroke widths above trackY to 1.9/7 below
        // it.
        backgroundPaint.strokeWidth = (3 * strokeWidth) / 7.0f
        val perLen = trackWidth.toFloat() / stepCount
        val y0 = trackY.toFloat() - (20 * strokeWidth) / 7.0f
        val y1 = trackY.toFloat() + (1.9f * strokeWidth) / 7.0f

        // Draws stepCount + 1 ticks, one for each step including both ends. Every tick at or left
        // of the current value takes the active or disabled colour, so tick 0 is coloured even at
        // value 0.
        for (i in 0..stepCount) {
            if (i <= value) {
                backgroundPaint.color = if(enabled)activeColor else disabledColor
            } else {
                backgroundPaint.color = inactiveColor
            }
            val x = startX + i * perLen
            canvas.drawLine(x, y0, x, y1, backgroundPaint)
        }
        // The thumb sits on the tick for the current value and is centred vertically in the
        // drawing area. A white inner disc is drawn over the coloured outer disc.
        val innerCircleX = startX + value * perLen
        val l0 = innerCircleX - outerRadius
        val r0 = innerCircleX + outerRadius
        val t0 = (viewHeight - 2 * outerRadius) / 2f
        val b0 = t0 + outerRadius * 2
        val l1 = innerCircleX - innerRadius
        val r1 = innerCircleX + innerRadius
        val t1 = (viewHeight - 2 * innerRadius) / 2f
        val b1 = t1 + innerRadius * 2
        slidePaint.color = if(enabled)slideColor else disabledColor
        canvas.drawOval(RectF(l0, t0, r0, b0), slidePaint)

        slidePaint.color = thumbInnerColor
        canvas.drawOval(RectF(l1, t1, r1, b1), slidePaint)

        // Stored in the translated drawing coordinates for the touch hit test, and stays 0 until
        // the first draw.
        thumbCenterX = innerCircleX
        thumbCenterY = (viewHeight / 2.0f)

        canvas.restore()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val w = MeasureSpec.getSize(widthMeasureSpec)
        val h = MeasureSpec.getSize(heightMeasureSpec)

        // Sizes are only recomputed when both sizes are non-zero; otherwise the earlier values
        // stay in place.
        if (w != 0 && h != 0) {
            // keep the 834:56 aspect ratio, centred in the available space
            if (h.toFloat() / w > 0.06714629f) {
                viewWidth = w
                viewHeight = (viewWidth * 56) / 834
                offsetY = (h - viewHeight) / 2
                offsetX = 0
            } else {
                viewHeight = h
                viewWidth = (viewHeight * 834) / 56
                offsetY = 0
                offsetX = (w - viewWidth) / 2
            }

            // Example: if trackWidth comes out at 700, then strokeWidth is 7, outerRadius 25,
            // minImageWidth 56 and innerRadius 18 (integer division), and with viewHeight 56,
            // trackY is 35.
            trackWidth = (0.8393285F * viewWidth).toInt()
            strokeWidth = (trackWidth * 1.0E-2f).toInt()
            outerRadius = (25 * strokeWidth) / 7
            minImageWidth = (56 * strokeWidth) / 7
            innerRadius = (outerRadius * 36) / 50
            trackY = ((viewHeight * 3) / 4) - strokeWidth
        }
        // The view's measured size still comes from the specs through super; the values computed
        // above only affect drawing.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // While disabled, touch events are still consumed but change nothing.
        if (!enabled) return true
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // Subtracting the offsets puts the touch into the same translated coordinates that
                // onDraw used for thumbCenterX and thumbCenterY.
                val x = event.x - offsetX
                val y = event.y - offsetY
                // A press counts as grabbing the thumb if it lands within twice outerRadius of the
                // thumb centre, which makes the hit area twice the drawn radius.
                dragging = if (Math.hypot((x - thumbCenterX).toDouble(), (y - thumbCenterY).toDouble()).toFloat() <= outerRadius * 2) {
                    1
                } else {
                    0
                }
            }
            MotionEvent.ACTION_MOVE -> {
                if (dragging == 1) {
                    // The position is clamped to the track and then scaled to steps. For example,
                    // with trackWidth 700, a touch 245 past startX gives 3.5, which rounds half up
                    // to 4.
                    var x = event.x - offsetX
                    if (x < startX) {
                        x = startX
                    } else if (x > endX) {
                        x = endX
                    }
                    val value = ((x - startX) / trackWidth).toDouble() * stepCount + 0
                    this.value = BigDecimal(value).setScale(0, BigDecimal.ROUND_HALF_UP).toInt()
                    // Fires on every move while dragging, even when the rounded value has not
                    // changed.
                    onValueChangeListener?.onValueChanged(this.value)
                    postInvalidate()
                }
            }
            // Lifting ends the drag, so the next press must land on the thumb again.
            MotionEvent.ACTION_UP -> {
                dragging = 0
            }
        }
        return true
    }

    fun setEnable(enabled: Boolean) {
        this.enabled = enabled
        postInvalidate()
    }

    /**
     * Clamps the input to 0..maxStepCount, so 15 becomes 10 and -2 becomes 0. The listener is not
     * called.
     */
    fun setValue(value: Int) {
        val min = 0
        val max = maxStepCount
        stepCount = max - min
        this.value = if (value < min) {
            min
        } else if (value > max) {
            max
        } else {
            value
        }
        postInvalidate()
    }

    interface OnValueChangeListener {
        fun onValueChanged(newValue: Int)
    }
}
