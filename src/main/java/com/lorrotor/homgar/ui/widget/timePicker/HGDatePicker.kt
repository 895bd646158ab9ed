/*
 * Offers three wheels for year, month and day, starting at today's date in the current home's time
 * zone. The day wheel is kept within the length of the chosen month. Init sets year and month
 * first, then calls updateDayRange so the day wheel's maximum fits before the day is set. Later
 * changes to year or month call updateDayRange again. The month wheel shows 1–12, while the month
 * property returns Calendar's 0-based month.
 */
package com.lorrotor.homgar.ui.widget.timePicker

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import androidx.constraintlayout.widget.ConstraintLayout
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.ui.widget.WheelPicker.WheelPicker
import wheel.OnValueChangedListener
import java.util.Calendar
import java.util.TimeZone

class HGDatePicker @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ConstraintLayout(context, attrs, 0) {
    @JvmField var yearPicker: WheelPicker
    @JvmField var monthPicker: WheelPicker
    @JvmField var dayPicker: WheelPicker

    init {
        LayoutInflater.from(context).inflate(R.layout.view_date_picker, this)

        yearPicker = this.findViewById(R.id.yearPicker)
        monthPicker = this.findViewById(R.id.monthPicker)
        dayPicker = this.findViewById(R.id.dayPicker)

        // The time zone is taken from the current home, when there is one.
        val timeZone = Business.mHome?.timeZone ?: ""
        val calendar = Calendar.getInstance(TimeZone.getTimeZone(timeZone))
        // A clock earlier than 2020 is replaced by 1 January 2020; this indexed set passes year
        // 2020, month 0 (January) and day 1.
        if (calendar[Calendar.YEAR] < 2020) {
            calendar[2020, 0] = 1
        }
        val year = calendar[Calendar.YEAR]
        // Calendar months are 0-based, so add one for the wheel's 1–12 labels.
        val month = calendar[Calendar.MONTH] + 1
        val day = calendar[Calendar.DAY_OF_MONTH]

        yearPicker.setValue(year.toString())
        monthPicker.setValue(month.toString())
        // This must run before the day is set, so the day wheel's maximum already matches this
        // month.
        updateDayRange()
        dayPicker.setValue(day.toString())

        dayPicker.setOnValueChangedListener(HGDatePickerNoOpListener())
        monthPicker.setOnValueChangedListener(object : OnValueChangedListener {
            override fun onValueChanged(picker: WheelPicker, oldVal: String, newVal: String) {
                this@HGDatePicker.updateDayRange()
            }
        })
        yearPicker.setOnValueChangedListener(object : OnValueChangedListener {
            override fun onValueChanged(picker: WheelPicker, oldVal: String, newVal: String) {
                this@HGDatePicker.updateDayRange()
            }
        })

    }

    // Limits the day wheel to the length of the selected month and clamps the current day.
    fun updateDayRange() {
        val selectedYear = yearPicker.getCurrentItem().toInt()
        val selectedMonth = monthPicker.getCurrentItem().toInt()
        val cal = Calendar.getInstance()
        cal[Calendar.YEAR] = selectedYear
        cal[Calendar.MONTH] = selectedMonth - 1
        cal[Calendar.DAY_OF_MONTH] = 1
        // Rolling day 1 back by one wraps within the month without changing the month, landing on
        // the last day; for February 2024 it lands on 29.
        cal.roll(Calendar.DAY_OF_MONTH, -1)
        val maxDay = cal[Calendar.DAY_OF_MONTH]
        val selectedDay = dayPicker.getCurrentItem().toInt()
        dayPicker.setMaxValue(maxDay)
        dayPicker.refreshItems()
        dayPicker.refreshSelectorIndices()
        dayPicker.invalidate()
        // Clamping example: day 31 with April selected becomes 30.
        if (selectedDay > maxDay) {
            dayPicker.setValue(maxDay.toString())
        } else {
            dayPicker.setValue(selectedDay.toString())
        }
    }

    val year: Int
        get() = yearPicker.getCurrentItem().toInt()
    val month: Int
        get() = monthPicker.getCurrentItem().toInt() - 1
    val day: Int
        get() = dayPicker.getCurrentItem().toInt()
}
