package com.lorrotor.homgar.smartPlus.ui.widget.smartScrollBar

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Horizontal scroll bar bound to one RecyclerView: a rounded track with a thumb whose width and
 * position follow the list's scroll extent and offset. SpInfoFragment binds it to the day forecast;
 * the adapter's [dataObserver] and a scroll listener redraw it.
 */
class SmartScrollBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    val TAG = "SmartScrollBar"
    var recyclerView: RecyclerView? = null
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    val dataObserver = object : RecyclerView.AdapterDataObserver() {
        override fun onChanged() = postInvalidate()
        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) = postInvalidate()
        override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) = postInvalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val height = resolveSize((4 * resources.displayMetrics.density).toInt(), heightMeasureSpec)
        setMeasuredDimension(getDefaultSize(suggestedMinimumWidth, widthMeasureSpec), height)
    }

    override fun onDraw(canvas: Canvas) {
        val list = recyclerView ?: return
        val range = list.computeHorizontalScrollRange()
        val extent = list.computeHorizontalScrollExtent()
        // Nothing to scroll: no bar.
        if (range <= extent) return
        val radius = height / 2f
        paint.color = Color.LTGRAY
        canvas.drawRoundRect(0f, 0f, width.toFloat(), height.toFloat(), radius, radius, paint)
        val thumbWidth = width * extent / range.toFloat()
        val left = (width - thumbWidth) * list.computeHorizontalScrollOffset() / (range - extent).toFloat()
        paint.color = Color.DKGRAY
        canvas.drawRoundRect(left, 0f, left + thumbWidth, height.toFloat(), radius, radius, paint)
    }
}
