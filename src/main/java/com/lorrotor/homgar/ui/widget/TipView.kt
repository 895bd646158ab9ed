/*
 * View that, after setTipOn(true), draws one filled circle at its center, using the color and
 * radius from dot, which default to a red color resource and 4dp.
 */
package com.lorrotor.homgar.ui.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import com.lorrotor.homgar.R

class TipView : View {
    private var tipOn = false
    var dot: Dot = Dot()
    lateinit var paint: Paint

    init {
        paint = Paint()
    }

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    public override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        if (tipOn) {
            val x = width / 2
            val y = height / 2

            // The color is saved and restored, so paint's color is unchanged between draws.
            val tmpColor = paint.color

            paint.color = dot.color
            paint.style = Paint.Style.FILL
            canvas.drawCircle(x.toFloat(), y.toFloat(), dot.radius.toFloat(), paint)

            paint.color = tmpColor
        }
    }

    fun setTipOn(tipOn: Boolean) {
        this.tipOn = tipOn
        invalidate()
    }

    @Suppress("unused")
    inner class Dot {
        /**
         * Converts 4dp to pixels and truncates, so a density of 2.625 gives 10 px.
         */
        var radius: Int = (4 * context.resources.displayMetrics.density).toInt()
        var color: Int = context.resources.getColor(R.color.red)
    }
}
