/*
 * Draws month-grid day cells like Custom801MonthView, but caps the scheme dots at six, in rows of
 * three under the date. The constructor takes the dot sizes from screen density, and onPreviewHook
 * sets selectRadius and the selection colour. onDrawSelected and onDrawText then draw the
 * selection disc and the day text. onDrawText recolours the shared base-class text paints before
 * drawing each cell, with one colour set for days before today and another for the rest.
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

class CustomMonthView(mContext: Context) : MonthView(mContext) {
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
        // Rounds 3 dp to whole pixels: at density 2, 6 + 0.5 truncates to 6, so cy in onDrawScheme
        // sits 18 px above the cell bottom.
        dotSpacing = (3f * mContext.resources.displayMetrics.density + 0.5f).toInt().toFloat()
        // 1.5 dp is rounded the same way: at density 2 this is 3 + 0.5 = 3.5, truncated to 3.
        dotRadius = (1.5f * mContext.resources.displayMetrics.density + 0.5f).toInt().toFloat()
    }

    override fun onPreviewHook() {
        // Integer division truncates before the × 4: a smaller side of 130 gives 130 / 11 = 11,
        // then 44f.
        selectRadius = (if (mItemWidth > mItemHeight) mItemHeight else mItemWidth) / 11 * 4f
        mSelectedPaint.color = ThemeColors.getColor(context, 1)
    }

    override fun onDrawScheme(
        canvas: Canvas,
        calendar: SchemeCalendar,
        x: Int,
        y: Int
    ) {
        // Float centre, so an odd cell width keeps the dots on the half pixel.
        val cx = x + mItemWidth / 2f
        val cy = y + mItemHeight - dotSpacing * 3
        val schemes = calendar.schemes
        if (schemes == null || schemes.isEmpty()) return
        // Patterns repeat every six schemes: 6 or 12 draw the full 3 + 3 grid, while 7 gives 7 % 6
        // = 1 and draws one dot. Empty lists return above, so 0 here means a positive multiple of
        // 6.
        when (schemes.size % 6) {
            // Rows and columns are 2 × dotRadius + 6 apart. With dotRadius 3 the second row is 12
            // px below cy and the side columns are 12 px from cx.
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
            // Two dots straddle cx at ± (dotRadius + 3) instead of using the three-column grid,
            // which keeps the same 6 px gap between their edges.
            2 -> {
                canvas.drawCircle(cx + dotRadius + 3, cy, dotRadius, dotPaint)
                canvas.drawCircle(cx - dotRadius - 3, cy, dotRadius, dotPaint)
            }

            3 -> {
                canvas.drawCircle(cx, cy, dotRadius, dotPaint)
                canvas.drawCircle(cx - dotRadius * 2 - 6, cy, dotRadius, dotPaint)
                canvas.drawCircle(cx + dotRadius * 2 + 6, cy, dotRadius, dotPaint)
            }

            4 -> {
                // Counts 4 and 5 draw the full first row, then fill the second row starting from
                // the left column.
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

    override fun onDrawSelected(
        canvas: Canvas,
        calendar: SchemeCalendar,
        x: Int,
        y: Int
    ) {
        // The disc centre lies mItemHeight / 2.9 below y, for example about 41.4 px for a 120 px
        // cell. mItemWidth / 2 is integer division here.
        canvas.drawCircle(
            (x + mItemWidth / 2).toFloat(), y + mItemHeight / 2.9f, selectRadius.toFloat(), mSelectedPaint
        )
    }

    override fun onDrawText(
        canvas: Canvas, calendar: SchemeCalendar, x: Int, y: Int,
        isSelected: Boolean, isCurrentDay: Boolean
    ) {
        val cx = x + mItemWidth / 2
        // Integer division: with mItemHeight 90 the text start is lifted to y − 15 before
        // mTextBaseLine is added.
        val cy = y - mItemHeight / 6
        val today = SchemeCalendar()
        val todayCalendar = Calendar.getInstance()
        today.year = todayCalendar.get(Calendar.YEAR)
        // Calendar.MONTH is zero-based, hence the + 1 to match the calendar's month field.
        today.month = todayCalendar.get(Calendar.MONTH) + 1
        today.day = todayCalendar.get(Calendar.DAY_OF_MONTH)
        // Shared paints mCurMonthTextPaint, mSchemeTextPaint and mOtherMonthTextPaint are recoloured on every call before any text is drawn. Past
        // days get the first set.
        if (calendar.compareTo(today) < 0) {
            mCurMonthTextPaint.color = HomgarApp.context.getColor(R.color.app_color_gray)
            mSchemeTextPaint.color = HomgarApp.context.getColor(R.color.date_black_color)
            mOtherMonthTextPaint.color = -0xb76201
        } else {
            mCurMonthTextPaint.color = -0xcccccd
            mSchemeTextPaint.color = HomgarApp.context.getColor(R.color.date_black_color)
            mOtherMonthTextPaint.color = -0xe1e1e1
        }

        when {
            // The current day takes precedence over selection and always uses mSelectTextPaint.
            isCurrentDay -> {
                canvas.drawText(
                    calendar.day.toString(),
                    cx.toFloat(),
                    cy + mTextBaseLine,
                    mSelectTextPaint
                )
            }

            // Selected days of the shown month use mSchemeTextPaint, and days of an adjacent month
            // keep mOtherMonthTextPaint.
            isSelected -> {
                canvas.drawText(
                    calendar.day.toString(),
                    cx.toFloat(),
                    cy + mTextBaseLine,
                    if (calendar.isCurrentMonth) mSchemeTextPaint
                    else mOtherMonthTextPaint
                )

            }

            else -> {
                canvas.drawText(
                    calendar.day.toString(),
                    cx.toFloat(),
                    cy + mTextBaseLine,
                    if (calendar.isCurrentMonth) mCurMonthTextPaint else mOtherMonthTextPaint
                )
            }
        }
    }
}
