/*
 * Draws each day cell of a month grid for the com.haibin.calendarview library: a themed selection
 * disc, up to eight small scheme dots under the date, and the day number coloured by whether the
 * day lies before today. The constructor sets up the dot paint and converts the dot sizes from
 * screen density to pixels. onPreviewHook then derives selectRadius from the current cell size and
 * tints mSelectedPaint, which onDrawSelected uses. onDrawText recolours the base class's shared
 * text paints on every call before drawing, so the colour a paint holds depends on the last cell
 * drawn.
 */
package com.lorrotor.homgar.ui.widget.CalendarView

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import com.haibin.calendarview.Calendar as SchemeCalendar
import com.lorrotor.homgar.HomgarApp
import com.lorrotor.homgar.R
import com.haibin.calendarview.MonthView
import java.util.Calendar
import theme.ThemeColors

class Custom801MonthView(mContext: Context) : MonthView(mContext) {
    /**
     * Radius of the selection disc in pixels. It stays 0 until onPreviewHook runs, because it
     * depends on mItemWidth and mItemHeight.
     */
    var selectRadius = 0f
    val dotPaint = Paint()
    var dotSpacing = 0f
    var dotRadius = 0f
    init {
        dotPaint.isAntiAlias = true
        dotPaint.style = Paint.Style.FILL
        dotPaint.textAlign = Paint.Align.CENTER
        dotPaint.color = ThemeColors.getColor(mContext, 1)
        val density = mContext.resources.displayMetrics.density
        // Rounds 3 dp to the nearest whole pixel: at density 2.75, 8.25 + 0.5 = 8.75 truncates to
        // 8. Only cy in onDrawScheme uses it.
        dotSpacing = (3f * mContext.resources.displayMetrics.density + 0.5f).toInt().toFloat()
        // Dot radius is 1.5 dp rounded the same way, for example 5 px at density 3 (4.5 + 0.5).
        // Every dot offset below is built from it plus fixed pixel gaps.
        dotRadius = (1.5f * mContext.resources.displayMetrics.density + 0.5f).toInt().toFloat()
    }
    override fun onPreviewHook() {
        // mItemWidth and mItemHeight are Int here, so the division truncates before the × 4. A smaller side of 100
        // gives 100 / 11 = 9, then 36f.
        selectRadius = (if (mItemWidth > mItemHeight) mItemHeight else mItemWidth) / 11 * 4f
        // The disc uses the same theme colour as dotPaint.
        mSelectedPaint.color = ThemeColors.getColor(context, 1)
    }
    override fun onDrawScheme(canvas: Canvas, calendar: SchemeCalendar, x: Int, y: Int) {
        // Float division keeps half-pixel centres for odd cell widths. In onDrawSelected,
        // mItemWidth / 2 is integer division instead.
        val cx = x + mItemWidth / 2f
        // Dots start three dotSpacing above y + mItemHeight. A second row sits 2 × dotRadius + 6 px lower.
        val cy = y + mItemHeight - dotSpacing * 3
        val schemes = calendar.schemes
        if (schemes == null || schemes.isEmpty()) return
        // Only the count modulo 8 picks the pattern: 8 or 16 schemes draw the full two rows of
        // four, while 9 gives 9 % 8 = 1 and draws a single dot. Empty lists return above, so case
        // 0 here means a positive multiple of 8.
        when (schemes.size % 8) {
            0 -> {
                // 第一行四个
                canvas.drawCircle(cx + dotRadius + 3, cy, dotRadius, dotPaint)
                canvas.drawCircle(cx - dotRadius - 3, cy, dotRadius, dotPaint)
                canvas.drawCircle(cx - dotRadius * 3 - 9, cy, dotRadius, dotPaint)
                canvas.drawCircle(cx + dotRadius * 3 + 9, cy, dotRadius, dotPaint)
                // 第二行四个
                canvas.drawCircle(cx - dotRadius * 3 - 9, cy + dotRadius * 2 + 6, dotRadius, dotPaint)
                canvas.drawCircle(cx - dotRadius - 3, cy + dotRadius * 2 + 6, dotRadius, dotPaint)
                canvas.drawCircle(cx + dotRadius + 3, cy + dotRadius * 2 + 6, dotRadius, dotPaint)
                canvas.drawCircle(cx + dotRadius * 3 + 9, cy + dotRadius * 2 + 6, dotRadius, dotPaint)
            }
            1 -> canvas.drawCircle(cx, cy, dotRadius, dotPaint)
            2 -> {
                // Even counts put dots at cx ± (dotRadius + 3) and cx ± (3 × dotRadius + 9), so
                // their centres sit 2 × dotRadius + 6 apart with a 6 px gap between edges. With
                // dotRadius 5 the x offsets are −24, −8, 8 and 24.
                canvas.drawCircle(cx + dotRadius + 3, cy, dotRadius, dotPaint)
                canvas.drawCircle(cx - dotRadius - 3, cy, dotRadius, dotPaint)
            }
            3 -> {
                // Odd counts centre one dot on cx and place its neighbours 2 × dotRadius + 6 to
                // either side, the same spacing as the even layout.
                canvas.drawCircle(cx, cy, dotRadius, dotPaint)
                canvas.drawCircle(cx - dotRadius * 2 - 6, cy, dotRadius, dotPaint)
                canvas.drawCircle(cx + dotRadius * 2 + 6, cy, dotRadius, dotPaint)
            }
            4 -> {
                canvas.drawCircle(cx + dotRadius + 3, cy, dotRadius, dotPaint)
                canvas.drawCircle(cx - dotRadius - 3, cy, dotRadius, dotPaint)
                canvas.drawCircle(cx - dotRadius * 3 - 9, cy, dotRadius, dotPaint)
                canvas.drawCircle(cx + dotRadius * 3 + 9, cy, dotRadius, dotPaint)
            }
            5 -> {
                canvas.drawCircle(cx + dotRadius + 3, cy, dotRadius, dotPaint)
                canvas.drawCircle(cx - dotRadius - 3, cy, dotRadius, dotPaint)
                canvas.drawCircle(cx - dotRadius * 3 - 9, cy, dotRadius, dotPaint)
                canvas.drawCircle(cx + dotRadius * 3 + 9, cy, dotRadius, dotPaint)
                // Counts 5 to 7 keep the full first row and fill the second row from the left, one
                // slot further right for each extra scheme.
                canvas.drawCircle(cx - dotRadius * 3 - 9, cy + dotRadius * 2 + 6, dotRadius, dotPaint)
            }
            6 -> {
                canvas.drawCircle(cx + dotRadius + 3, cy, dotRadius, dotPaint)
                canvas.drawCircle(cx - dotRadius - 3, cy, dotRadius, dotPaint)
                canvas.drawCircle(cx - dotRadius * 3 - 9, cy, dotRadius, dotPaint)
                canvas.drawCircle(cx + dotRadius * 3 + 9, cy, dotRadius, dotPaint)
                canvas.drawCircle(cx - dotRadius * 3 - 9, cy + dotRadius * 2 + 6, dotRadius, dotPaint)
                canvas.drawCircle(cx - dotRadius - 3, cy + dotRadius * 2 + 6, dotRadius, dotPaint)
            }
            7 -> {
                canvas.drawCircle(cx + dotRadius + 3, cy, dotRadius, dotPaint)
                canvas.drawCircle(cx - dotRadius - 3, cy, dotRadius, dotPaint)
                canvas.drawCircle(cx - dotRadius * 3 - 9, cy, dotRadius, dotPaint)
                canvas.drawCircle(cx + dotRadius * 3 + 9, cy, dotRadius, dotPaint)
                canvas.drawCircle(cx - dotRadius * 3 - 9, cy + dotRadius * 2 + 6, dotRadius, dotPaint)
                canvas.drawCircle(cx - dotRadius - 3, cy + dotRadius * 2 + 6, dotRadius, dotPaint)
                canvas.drawCircle(cx + dotRadius + 3, cy + dotRadius * 2 + 6, dotRadius, dotPaint)
            }
            else -> {}
        }
    }
    /**
     * Selection disc centred across the cell at mItemHeight / 2.9 below y, painted with mSelectedPaint as coloured in
     * h().
     */
    override fun onDrawSelected(canvas: Canvas, calendar: SchemeCalendar, x: Int, y: Int) {
        // mItemWidth / 2 is integer division, so a cell 101 px wide centres the disc at x + 50. A
        // 120 px tall cell puts the centre about 41.4 px below y.
        canvas.drawCircle(
            (x + mItemWidth / 2).toFloat(), y + mItemHeight / 2.9f, selectRadius.toFloat(), mSelectedPaint
        )
    }
    override fun onDrawText(canvas: Canvas, calendar: SchemeCalendar, x: Int, y: Int, isSelected: Boolean, isCurrentDay: Boolean) {
        val cx = x + mItemWidth / 2
        // The text is raised by a sixth of the cell height, using integer division, before
        // mTextBaseLine is added. With mItemHeight 120 this gives y − 20.
        val cy = y - mItemHeight / 6
        val today = SchemeCalendar()
        // Today is rebuilt from the device clock for every cell, so the past/future split follows
        // the clock at the moment of drawing.
        val todayCalendar = Calendar.getInstance()
        today.year = todayCalendar.get(Calendar.YEAR)
        // java.util.Calendar months start at 0, so 1 is added before comparing with the calendar's
        // month.
        today.month = todayCalendar.get(Calendar.MONTH) + 1
        today.day = todayCalendar.get(Calendar.DAY_OF_MONTH)
        // mCurMonthTextPaint, mSchemeTextPaint and mOtherMonthTextPaint are shared and recoloured on every call, so this must run before the drawText
        // calls below. Days earlier than today get the first colour set.
        if (calendar.compareTo(today) < 0) {
            mCurMonthTextPaint.color = HomgarApp.context.getColor(R.color.app_color_gray)
            // mSchemeTextPaint gets the same resource colour in both branches. Only the other two
            // paints change with the date.
            mSchemeTextPaint.color = HomgarApp.context.getColor(R.color.date_black_color)
            mOtherMonthTextPaint.color = -0xb76201
        } else {
            mCurMonthTextPaint.color = -0xcccccd
            mSchemeTextPaint.color = HomgarApp.context.getColor(R.color.date_black_color)
            mOtherMonthTextPaint.color = -0xe1e1e1
        }
        // The current day wins over selection and always uses mSelectTextPaint, whatever month it falls in.
        if (isCurrentDay) {
            canvas.drawText(
                calendar.day.toString(),
                cx.toFloat(),
                cy + mTextBaseLine,
                mSelectTextPaint
            )
        } else if (isSelected) {
            // A selected day in the shown month uses mSchemeTextPaint, and one from a neighbouring
            // month keeps mOtherMonthTextPaint.
            canvas.drawText(
                calendar.day.toString(),
                cx.toFloat(),
                cy + mTextBaseLine,
                if (calendar.isCurrentMonth) mSchemeTextPaint else mOtherMonthTextPaint
            )
        } else {
            canvas.drawText(
                calendar.day.toString(),
                cx.toFloat(),
                cy + mTextBaseLine,
                if (calendar.isCurrentMonth) mCurMonthTextPaint else mOtherMonthTextPaint
            )
        }
    }
}
