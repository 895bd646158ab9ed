/*
 * Radio button that, after setTipOn(true), draws a small filled dot over its normal rendering,
 * with the dot's size, position and color taken from the mutable dot property.
 */
package com.lorrotor.homgar.ui.widget

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.widget.RadioButton
import com.lorrotor.homgar.R

@SuppressLint("AppCompatCustomView")
class TipRadioButton : RadioButton {
    private var tipOn = false
    var dot: Dot = Dot()

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    public override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        if (tipOn) {
            // By default the dot's right edge sits marginEnd from the view's right edge, and its
            // center is one radius below centerY; with the defaults that is 6dp from the top.
            var x = width - dot.marginEnd.toFloat() - dot.radius.toFloat()
            val y = dot.centerY.toFloat() + dot.radius.toFloat()

            run {
                // Index 1 of compoundDrawables is the top drawable. When one with a positive width
                // exists, the dot moves to one radius past where that image's right edge falls if
                // it is centered.
                val compoundDrawables = compoundDrawables[1]
                if (compoundDrawables != null) {
                    val imageWidth = compoundDrawables.intrinsicWidth
                    if (imageWidth > 0) {
                        val centerX = width / 2
                        x = (imageWidth / 2 + centerX) + dot.radius.toFloat()
                    }
                }
            }
            // Reuses the button's own text paint and puts its color back afterwards, so the text
            // keeps its color on the next draw.
            val paint = paint
            val tmpColor = paint.color

            paint.color = dot.color
            paint.style = Paint.Style.FILL
            canvas.drawCircle(x, y, dot.radius.toFloat(), paint)

            paint.color = tmpColor
        }
    }

    fun setTipOn(tipOn: Boolean) {
        this.tipOn = tipOn
        invalidate()
    }

    @Suppress("unused")
    inner class Dot {
        var radius: Int = (3 * context.resources.displayMetrics.density).toInt()
        var centerY: Int = radius
        /**
         * centerY and marginEnd copy radius when the Dot is created; changing radius later does
         * not change them.
         */
        var marginEnd: Int = radius
        var color: Int = context.resources.getColor(R.color.red)
    }
}
