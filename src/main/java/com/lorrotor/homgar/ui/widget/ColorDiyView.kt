/*
 * Shows a circular color-picker image with a draggable mark and reports the color under the mark
 * as an uppercase RRGGBB string. onMeasure fits a square drawing area into the given size and
 * derives the radii. onTouchEvent moves markX/markY and requests a redraw. onDraw then samples the
 * panel bitmap at the mark, stores the channels, notifies mListener and draws the mark, so the
 * color is only updated during drawing.
 */
package com.lorrotor.homgar.ui.widget

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PaintFlagsDrawFilter
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.lorrotor.homgar.R
import java.util.Locale
import kotlin.math.atan2
import kotlin.math.hypot

class ColorDiyView : View {

    private lateinit var paint: Paint
    private lateinit var pfd: PaintFlagsDrawFilter

    /**
     * Side of the square drawing area and the offsets that center it in the measured size; set by
     * onMeasure and used to shift the canvas and to convert touch positions into drawing-area
     * coordinates.
     */
    var viewWidth = 0
    var viewHeight = 0
    var viewPaddingTop = 0
    var viewPaddingLeft = 0
    /**
     * The square side equals 2 * (markRadius + panelRadius), so a mark on the panel rim still fits
     * inside the area.
     */
    var markRadius = 0f
    var panelRadius = 0f
    /**
     * Center of the full measured view in raw touch coordinates, without the padding;
     * isInsidePanel compares event positions against it.
     */
    private var centerX = 0f
    private var centerY = 0f
    /**
     * Mark center in drawing-area coordinates; 0 on either axis means nothing is sampled or drawn.
     */
    @JvmField var markX = 0f
    @JvmField var markY = 0f
    private var red = 0
    private var green = 0
    private var blue = 0

    var mListener: OnColorChangedListener? = null

    interface OnColorChangedListener {
        fun onColorChanged(colorText: String)
    }

    /**
     * Pads each channel to two hex digits, so red 10, green 255 and blue 0 give "0AFF00".
     */
    val colorText: String
        get() {
            var reRedStr = Integer.toHexString(this.red)
            reRedStr = if (reRedStr.length == 1) "0$reRedStr" else reRedStr
            var reGreenStr = Integer.toHexString(this.green)
            reGreenStr = if (reGreenStr.length == 1) "0$reGreenStr" else reGreenStr
            var reBlueStr = Integer.toHexString(this.blue)
            reBlueStr = if (reBlueStr.length == 1) "0$reBlueStr" else reBlueStr

            return (reRedStr + reGreenStr + reBlueStr).uppercase(Locale.ENGLISH)
        }

    val markWidth = 33f
    val panelWidth = 536f

    constructor(context: Context) : super(context, null, 0) {
        initPaint()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs, 0) {
        initPaint()
    }

    private fun initPaint() {
        pfd = PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)

        paint = Paint()
        paint.isAntiAlias = true
        paint.isDither = true
        paint.isFilterBitmap = true
        paint.style = Paint.Style.FILL
        paint.color = Color.WHITE
        paint.strokeWidth = 2f

        setLayerType(LAYER_TYPE_HARDWARE, null)
    }

    /**
     * True when a raw touch point lies within panelRadius of the view center, rim included.
     */
    private fun isInsidePanel(x: Float, y: Float): Boolean {
        val distance = hypot((x - centerX).toDouble(), (y - centerY).toDouble())
        return distance <= panelRadius
    }

    @SuppressLint("DrawAllocation")
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.save()
        canvas.translate(viewPaddingLeft.toFloat(), viewPaddingTop.toFloat())
        canvas.drawFilter = pfd
        // color panel
        val colorPanel = BitmapFactory.decodeResource(resources, R.mipmap.img_color_panel)
        // The panel is inset by markRadius on every side so the mark has room around it.
        var rectF = RectF(markRadius, markRadius, markRadius + panelRadius * 2, markRadius + panelRadius * 2)
        canvas.drawBitmap(colorPanel, null, rectF, paint)

        // With no mark set, only the panel is drawn and no color is reported.
        if (markX == 0f || markY == 0f) {
            colorPanel.recycle()
            canvas.restore()
            return
        }

        // get panel color
        var panelX = ((markX - markRadius) * colorPanel.width / (panelRadius * 2)).toInt()
        var panelY = ((markY - markRadius) * colorPanel.height / (panelRadius * 2)).toInt()

        if (panelX >= colorPanel.width) {
            panelX = colorPanel.width - 1
        }

        if (panelY >= colorPanel.height) {
            panelY = colorPanel.height - 1
        }

        var panelColor = colorPanel.getPixel(panelX, panelY)
        // Transparent pixels (value 0) are stepped 2 px per axis toward the bitmap's center until
        // a colored pixel is hit.
        while (panelColor == 0) {
            if (panelX < colorPanel.width / 2) {
                panelX += 2
            } else if (panelX > colorPanel.width / 2) {
                panelX -= 2
            }

            if (panelY < colorPanel.height / 2) {
                panelY += 2
            } else if (panelY > colorPanel.height / 2) {
                panelY -= 2
            }

            panelColor = colorPanel.getPixel(panelX, panelY)
        }

        red = Color.red(panelColor)
        green = Color.green(panelColor)
        blue = Color.blue(panelColor)

        // Runs on every draw that has a mark, so the listener can receive the same color
        // repeatedly.
        mListener?.onColorChanged(this.colorText)

        // draw mark
        val colorMark = BitmapFactory.decodeResource(resources, R.mipmap.img_color_mark)
        rectF = RectF(markX - markRadius, markY - markRadius, markX + markRadius, markY + markRadius)
        canvas.drawBitmap(colorMark, null, rectF, paint)
        colorMark.recycle()

        colorPanel.recycle()
        canvas.restore()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val viewWidth = MeasureSpec.getSize(widthMeasureSpec)
        val viewHeight = MeasureSpec.getSize(heightMeasureSpec)

        // A zero dimension keeps the previous geometry. For example, 1080 x 1920 gives a 1080
        // square, viewPaddingTop 420, center (540, 960), markRadius about 31.3 and panelRadius
        // about 508.7.
        if (viewWidth != 0 && viewHeight != 0) {
            if (viewHeight > viewWidth) {
                this.viewWidth = viewWidth
                this.viewHeight = viewWidth
                this.viewPaddingTop = (viewHeight - viewWidth) / 2
                this.viewPaddingLeft = 0
            } else {
                this.viewHeight = viewHeight
                this.viewWidth = viewHeight
                this.viewPaddingTop = 0
                this.viewPaddingLeft = (viewWidth - viewHeight) / 2
            }
            this.centerX = viewWidth / 2f
            this.centerY = viewHeight / 2f
            this.markRadius = this.viewWidth / (markWidth + panelWidth) * markWidth / 2f
            this.panelRadius = this.viewWidth / (markWidth + panelWidth) * panelWidth / 2f
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    /**
     * Set by a press or move inside the panel, so a drag that leaves the panel keeps the mark on
     * the rim instead of being ignored.
     */
    private var dragging = false

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val evX = event.x
        val evY = event.y

        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                if (isInsidePanel(evX, evY)) {
                    markX = evX - viewPaddingLeft
                    markY = evY - viewPaddingTop
                    dragging = true
                    postInvalidate()
                }
            }
            MotionEvent.ACTION_MOVE -> {
                if (isInsidePanel(evX, evY)) {
                    markX = evX - viewPaddingLeft
                    markY = evY - viewPaddingTop
                    dragging = true
                    postInvalidate()
                } else if (dragging) {
                    // Outside the panel during a drag, the mark goes on the rim along the line
                    // from the center to the finger. The angle is turned into degrees and back
                    // into radians, so it stays the same.
                    val angle = Math.toRadians(atan2((evY - centerY).toDouble(), (evX - centerX).toDouble()).toFloat() / Math.PI * 180)
                    this.markX = (Math.cos(angle) * panelRadius + centerX).toFloat() - this.viewPaddingLeft
                    this.markY = (Math.sin(angle) * panelRadius + centerY).toFloat() - this.viewPaddingTop

                    postInvalidate()
                }
            }
            MotionEvent.ACTION_UP -> {
                if (isInsidePanel(evX, evY)) {
                    markX = evX - viewPaddingLeft
                    markY = evY - viewPaddingTop
                    postInvalidate()
                } else if (dragging) {
                    val angle = Math.toRadians(atan2((evY - centerY).toDouble(), (evX - centerX).toDouble()).toFloat() / Math.PI * 180)
                    this.markX = (Math.cos(angle) * panelRadius + centerX).toFloat() - this.viewPaddingLeft
                    this.markY = (Math.sin(angle) * panelRadius + centerY).toFloat() - this.viewPaddingTop
                    postInvalidate()
                }
                // Cleared on every release so a later touch outside the panel does not move the
                // mark.
                dragging = false
            }
        }
        // Every event is consumed, including touches outside the panel, so the view keeps getting
        // the rest of each gesture.
        return true
    }
}
