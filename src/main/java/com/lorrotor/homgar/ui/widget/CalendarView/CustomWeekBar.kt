/*
 * Shows a row of weekday labels inflated from a layout and highlights the label of the selected
 * date. onWeekStartChange rotates the label order for the start day, and onDateSelected maps the
 * date's weekday into the same slot order. Before marking the new slot, onDateSelected clears the
 * one remembered in selectedIndex.
 */
package com.lorrotor.homgar.ui.widget.CalendarView

import android.content.Context
import android.view.LayoutInflater
import android.widget.TextView
import com.haibin.calendarview.Calendar
import com.lorrotor.homgar.R
import com.haibin.calendarview.WeekBar
import text.StringKey
import app.text.TextManager

class CustomWeekBar(mContext: Context) : WeekBar(mContext) {
    /**
     * Slot highlighted last. It starts at 0, so the first selection clears slot 0 whether or not
     * it was set.
     */
    var selectedIndex = 0

    init {
        // Attaches the layout's children to this bar. Later code reads them with getChildAt and
        // expects slots 0 to 6.
        LayoutInflater.from(context).inflate(R.layout.custom_week_bar, this, true)
    }

    /**
     * The slot mapping must stay in step with the label order in onWeekStartChange(). For example, week 3 with
     * weekStart 2 gives index 4, then slot 2.
     */
    override fun onDateSelected(calendar: Calendar, weekStart: Int) {
        // 更新选中状态
        getChildAt(selectedIndex).isSelected = false
        // The + 1 shifts the weekday before the weekStart adjustment. With weekStart 1 the slot is
        // just calendar.week again.
        var index = calendar.week + 1
        index = if (weekStart == 1) {
            index - 1
        } else if (weekStart == 2) {
            if (index == 1) {
                6
            } else {
                index - 2
            }
        } else {
            // Any other weekStart puts week 6 in slot 0: week 6 → index 7 → slot 0, and week 0 →
            // index 1 → slot 1.
            if (index == 7) 0 else index
        }
        getChildAt(index).isSelected = true
        selectedIndex = index
    }

    override fun onWeekStartChange(weekStart: Int) {
        // 更新星期显示
        for (i in 0 until childCount) {
            // Each child is cast to TextView, so a child of any other type in the layout throws
            // ClassCastException.
            val tvWeek: TextView = getChildAt(i) as TextView
            val weeks: Array<String> = arrayOf<String>(
                TextManager.TextLookup.getText(StringKey.WEEK_SUNDAY_S),
                TextManager.TextLookup.getText(StringKey.WEEK_MONDAY_S),
                TextManager.TextLookup.getText(StringKey.WEEK_TUESDAY_S),
                TextManager.TextLookup.getText(StringKey.WEEK_WEDNESDAY_S),
                TextManager.TextLookup.getText(StringKey.WEEK_THURSDAY_S),
                TextManager.TextLookup.getText(StringKey.WEEK_FRIDAY_S),
                TextManager.TextLookup.getText(StringKey.WEEK_SATURDAY_S),

                )
            var index = if (weekStart == 1) {
                weeks[i]
            } else if (weekStart == 2) {
                // weekStart 2 moves the first entry of weeks to the last slot: slot 6 shows
                // weeks[0] and slot 0 shows weeks[1].
                weeks[if (i == 6) 0 else i + 1]
            } else {
                weeks[if (i == 0) 6 else i - 1]
            }
            tvWeek.text = index
        }
    }
}
