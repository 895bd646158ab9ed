package com.lorrotor.homgar.ui.widget.CalendarView

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import calendar.SchemeCalendar
import com.lorrotor.homgar.HomgarApp
import com.lorrotor.homgar.R
import com.haibin.calendarview.MonthView
import java.util.Calendar
import util.ColorUtils

/**
 * Month cell renderer with a two-by-three dot grid that wraps every six schemes.
 */
class CustomMonthView(mContext: Context) : MonthView(mContext) {
    var selectRadius = 0f
    val dotPaint = Paint()
    var dotSpacing = 0f
    var dotRadius = 0f

    init {
        dotPaint.isAntiAlias = true
        dotPaint.style = Paint.Style.FILL
        dotPaint.textAlign = Paint.Align.CENTER
        dotPaint.color = ColorUtils.getThemeColor(mContext, 1)
        val density = mContext.resources.displayMetrics.density
        // Rounded to whole pixels: at density 2, this gives 6 px spacing and a 3 px radius.
        dotSpacing = (3f * mContext.resources.displayMetrics.density + 0.5f).toInt().toFloat()
        dotRadius = (1.5f * mContext.resources.displayMetrics.density + 0.5f).toInt().toFloat()
    }

    override fun h() {
        // Integer division truncates first. A smaller side of 120 gives 120 / 11 = 10, so the
        // radius is 40f.
        selectRadius = (if (q > p) p else q) / 11 * 4f
        i.color = ColorUtils.getThemeColor(context, 1)
    }

    override fun i(
        canvas: Canvas,
        calendar: SchemeCalendar,
        x: Int,
        y: Int
    ) {
        val cx = x + q / 2f
        val cy = y + p - dotSpacing * 3
        val schemes = calendar.schemes
        if (schemes == null || schemes.isEmpty()) return
        // size % 6 yields 0–5, all handled. 6 and 12 draw all six dots and 7 draws one; empty
        // lists already returned above.
        when (schemes.size % 6) {
            0 -> {
                // 3 左右各一
                canvas.drawCircle(cx, cy, dotRadius, dotPaint)
                canvas.drawCircle(cx - dotRadius * 2 - 6, cy, dotRadius, dotPaint)
                canvas.drawCircle(cx + dotRadius * 2 + 6, cy, dotRadius, dotPaint)
                // 左下
                canvas.drawCircle(cx - dotRadius * 2 - 6, cy + dotRadius * 2 + 6, dotRadius, dotPaint)
                // 中下
                canvas.drawCircle(cx, cy + dotRadius * 2 + 6, dotRadius, dotPaint)
                // 右下
                canvas.drawCircle(cx + dotRadius * 2 + 6, cy + dotRadius * 2 + 6, dotRadius, dotPaint)
            }

            1 -> canvas.drawCircle(cx, cy, dotRadius, dotPaint)
            // The two dots straddle cx at ±(dotRadius + 3), keeping the same 6 px edge gap as the
            // three-dot row.
            2 -> {
                canvas.drawCircle(cx + dotRadius + 3, cy, dotRadius, dotPaint)
                canvas.drawCircle(cx - dotRadius - 3, cy, dotRadius, dotPaint)
            }

            3 -> {
                canvas.drawCircle(cx, cy, dotRadius, dotPaint)
                canvas.drawCircle(cx - dotRadius * 2 - 6, cy, dotRadius, dotPaint)
                canvas.drawCircle(cx + dotRadius * 2 + 6, cy, dotRadius, dotPaint)
            }

            // Four and five add dots under the left column, then the middle one.
            4 -> {
                canvas.drawCircle(cx, cy, dotRadius, dotPaint)
                canvas.drawCircle(cx - dotRadius * 2 - 6, cy, dotRadius, dotPaint)
                canvas.drawCircle(cx + dotRadius * 2 + 6, cy, dotRadius, dotPaint)
                canvas.drawCircle(
                    cx - dotRadius * 2 - 6,
                    cy + dotRadius * 2 + 6,
                    dotRadius,
                    dotPaint
                )
            }
            5 -> {
                canvas.drawCircle(cx, cy, dotRadius, dotPaint)
                canvas.drawCircle(cx - dotRadius * 2 - 6, cy, dotRadius, dotPaint)
                canvas.drawCircle(cx + dotRadius * 2 + 6, cy, dotRadius, dotPaint)
                canvas.drawCircle(
                    cx - dotRadius * 2 - 6,
                    cy + dotRadius * 2 + 6,
                    dotRadius,
                    dotPaint
                )
                canvas.drawCircle(cx, cy + dotRadius * 2 + 6, dotRadius, dotPaint)
            }
        }

    }

    override fun j(
        canvas: Canvas,
        calendar: SchemeCalendar,
        x: Int,
        y: Int
    ) {
        canvas.drawCircle(
            (x + q / 2).toFloat(), y + p / 2.9f, selectRadius.toFloat(), i
        )
    }

    override fun k(
        canvas: Canvas, calendar: SchemeCalendar, x: Int, y: Int,
        isSelected: Boolean, isCurrentDay: Boolean
    ) {
        val cx = x + q / 2
        val cy = y - p / 6
        val today = SchemeCalendar()
        val todayCalendar = Calendar.getInstance()
        today.year = todayCalendar.get(Calendar.YEAR)
        // Calendar.MONTH is zero-based, so + 1 makes January 1.
        today.month = todayCalendar.get(Calendar.MONTH) + 1
        today.day = todayCalendar.get(Calendar.DAY_OF_MONTH)
        // Shared paints b, j and c are recoloured on every call before any text is drawn. Past
        // days get the first set.
        if (calendar.compareTo(today) < 0) {
            b.color = HomgarApp.context.getColor(R.color.app_color_gray)
            j.color = HomgarApp.context.getColor(R.color.date_black_color)
            c.color = -0xb76201
        } else {
            b.color = -0xcccccd
            j.color = HomgarApp.context.getColor(R.color.date_black_color)
            c.color = -0xe1e1e1
        }

        when {
            // The current day takes precedence over selection and always uses k.
            isCurrentDay -> {
                canvas.drawText(
                    calendar.day.toString(),
                    cx.toFloat(),
                    cy + r,
                    k
                )
            }

            isSelected -> {
                canvas.drawText(
                    calendar.day.toString(),
                    cx.toFloat(),
                    cy + r,
                    if (calendar.isCurrentMonth) j
                    else c
                )

            }

            else -> {
                canvas.drawText(
                    calendar.day.toString(),
                    cx.toFloat(),
                    cy + r,
                    if (calendar.isCurrentMonth) b else c
                )
            }
        }
    }
}
