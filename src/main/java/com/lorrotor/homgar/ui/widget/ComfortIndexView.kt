/*
 * Draws a horizontal comfort scale image with a face image above it. The face's picture and
 * horizontal position follow a comfort index that is kept between 25 and 86. onMeasure fits a
 * 492:72 drawing area into the given size and derives the bar and face sizes from its width.
 * setComfortIndex clamps the value and requests a redraw, and onDraw decodes the images, draws
 * them and recycles them before it returns.
 */
package com.lorrotor.homgar.ui.widget

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PaintFlagsDrawFilter
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import com.lorrotor.homgar.R

class ComfortIndexView : View {

    private lateinit var paint: Paint
    private lateinit var pfd: PaintFlagsDrawFilter

    private var viewWidth = 0
    private var viewHeight = 0
    var viewPaddingTop = 0
    var viewPaddingLeft = 0
    var colorBarHeight = 0
    var colorBarWidth = 0
    var faceHeight = 0
    var faceWidth = 0
    /**
     * Starts at 65 and changes only through setComfortIndex, so it stays within 25..86.
     */
    private var comfortIndex = 65
    /**
     * When false only the bar is drawn; setComfortIndex switches it back on.
     */
    var drawEnabled = true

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

    @SuppressLint("DrawAllocation")
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.save()
        canvas.translate(viewPaddingLeft.toFloat(), viewPaddingTop.toFloat())
        canvas.drawFilter = pfd

        val bitmap = BitmapFactory.decodeResource(resources, R.mipmap.img_ssd)
        // The bar is centered horizontally and sits on the bottom edge of the drawing area.
        var rectF = RectF(
            (viewWidth - colorBarWidth) / 2f,
            (viewHeight - colorBarHeight).toFloat(),
            viewWidth - (viewWidth - colorBarWidth) / 2f,
            viewHeight.toFloat()
        )
        canvas.drawBitmap(bitmap, null, rectF, paint)

        if (drawEnabled) {
            // Chooses the face by band: 25..50 is cold, 51..58 and 71..75 are comfortable, 59..70
            // and any other value are slightly comfortable, and 76..86 is hot.
            val b: Bitmap = when (comfortIndex) {
                25 -> {
                    BitmapFactory.decodeResource(resources, R.mipmap.img_ssd_cold) //cold
                }
                in 26..38 -> {
                    BitmapFactory.decodeResource(resources, R.mipmap.img_ssd_cold) //cold
                }
                in 39..50 -> {
                    BitmapFactory.decodeResource(resources, R.mipmap.img_ssd_cold) //cold
                }
                in 51..58 -> {
                    BitmapFactory.decodeResource(resources, R.mipmap.img_ssd_comfortable) //comfortable
                }
                in 59..70 -> {
                    BitmapFactory.decodeResource(resources, R.mipmap.img_ssd_s_comfortable) //slightly comfortable
                }
                in 71..75 -> {
                    BitmapFactory.decodeResource(resources, R.mipmap.img_ssd_comfortable) //comfortable
                }
                in 76..79 -> {
                    BitmapFactory.decodeResource(resources, R.mipmap.img_ssd_hot) //hot
                }
                in 80..85 -> {
                    BitmapFactory.decodeResource(resources, R.mipmap.img_ssd_hot) //hot
                }
                86 -> {
                    BitmapFactory.decodeResource(resources, R.mipmap.img_ssd_hot) //hot
                }
                else -> {
                    BitmapFactory.decodeResource(resources, R.mipmap.img_ssd_s_comfortable) //slightly comfortable
                }
            }

            // Keeps the face image's aspect ratio at the height set by onMeasure.
            faceWidth = (b.width.toFloat() / b.height.toFloat() * faceHeight.toFloat()).toInt()

            // the bar is split into 7 segments; 86 puts the face at the bar's end
            val x = (((colorBarWidth * when (comfortIndex) {
                25 -> {
                    0f
                }
                in 26..38 -> {
                    (comfortIndex - 26) / 12f
                }
                in 39..50 -> {
                    (comfortIndex - 39) / 11f + 1
                }
                in 51..58 -> {
                    (comfortIndex - 51) / 7f + 2
                }
                in 59..70 -> {
                    (comfortIndex - 59) / 11f + 3
                }
                in 71..75 -> {
                    (comfortIndex - 71) / 4f + 4
                }
                in 76..79 -> {
                    (comfortIndex - 76) / 3f + 5
                }
                in 80..85 -> {
                    (comfortIndex - 80) / 5f + 6
                }
                86 -> {
                    7f
                }
                else -> {
                    0f
                }
            }) / 7) + (viewWidth - colorBarWidth) / 2f) - faceWidth / 2f
            // The face sits a small fraction of its own height below the top of the area.
            val y = faceHeight * 0.06521739f
            rectF = RectF(x, y, x + faceWidth, y + faceHeight)
            canvas.drawBitmap(b, null, rectF, paint)
            b.recycle()
        }
        bitmap.recycle()
        canvas.restore()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val viewWidth = MeasureSpec.getSize(widthMeasureSpec)
        val viewHeight = MeasureSpec.getSize(heightMeasureSpec)

        if (viewWidth != 0 && viewHeight != 0) {
            // Sizes taller than the threshold ratio are limited by width, and wider ones by
            // height, with the leftover split into equal padding. For example, 1000 x 400 gives
            // viewHeight 146 and viewPaddingTop 127.
            if (viewHeight.toFloat() / viewWidth.toFloat() > 0.14634146f) {
                this.viewWidth = viewWidth
                this.viewHeight = viewWidth * 72 / 492
                this.viewPaddingTop = (viewHeight - this.viewHeight) / 2
                this.viewPaddingLeft = 0
            } else {
                this.viewHeight = viewHeight
                this.viewWidth = viewHeight * 492 / 72
                this.viewPaddingTop = 0
                this.viewPaddingLeft = (viewWidth - this.viewWidth) / 2
            }
            // The bar and face sizes scale with the area width and are truncated to whole pixels,
            // so a width of 1000 gives a bar of 873, a bar height of 30 and a face height of 93.
            this.colorBarWidth = (0.87398374f * this.viewWidth).toInt()
            this.colorBarHeight = (0.034883723f * this.colorBarWidth).toInt()
            this.faceHeight = (0.10697675f * this.colorBarWidth).toInt()
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    // min 25, max 86
    fun setComfortIndex(index: Int) {
        // Out-of-range values are pinned to the ends, so 100 becomes 86 and draws the hot face at
        // the bar's right end.
        comfortIndex = if (index < 25) {
            25
        } else if (index > 86) {
            86
        } else {
            index
        }
        drawEnabled = true
        postInvalidate()
    }
}
