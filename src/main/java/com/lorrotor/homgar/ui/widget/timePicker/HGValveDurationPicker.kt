/*
 * Lets the user pick a run time on two wheels and reports each change as the pair of wheel values.
 * In 12-hour mode the wheels hold hours up to 12 and minutes; otherwise they hold minutes up to 60
 * and seconds, and applyHourMode switches the labels to match. When the first wheel reaches its
 * largest value, the second wheel is swapped to a zero-only adapter and scrolling is turned off.
 * Moving back below that value restores it. getValue turns the current pair into seconds.
 */
package com.lorrotor.homgar.ui.widget.timePicker

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.dialog.CommonUtils.logNumberFormatError
import app.text.Logger
import text.StringKey
import app.text.TextManager
import app.wheel.NumberRangeAdapter
import range.NumericRangeAdapter
import range.ZeroOnlyAdapter
import com.lorrotor.homgar.R
import com.lorrotor.homgar.ui.widget.WheelPicker.WheelPicker

class HGValveDurationPicker @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0)
    : ConstraintLayout(context, attrs, defStyleAttr) {

    lateinit var hourPicker: WheelPicker
    lateinit var tvHour: TextView
    lateinit var minutePicker: WheelPicker
    lateinit var tvMinute: TextView

    /**
     * hour12Adapter feeds the first wheel in 12-hour mode. secondsAdapter feeds it in the other
     * mode, where that wheel is labelled as minutes.
     */
    lateinit var hour12Adapter: NumberRangeAdapter

    lateinit var secondsAdapter: NumericRangeAdapter
    lateinit var minuteAdapter: NumericRangeAdapter
    lateinit var minute60Adapter: NumericRangeAdapter

    /**
     * Put on the second wheel while the first wheel is at its maximum, so zero is the only choice
     * left.
     */
    lateinit var zeroAdapter: ZeroOnlyAdapter

    /**
     * Renamed so the generated setter does not share a JVM signature with
     * setMListener(OnDurationChangedListener) below.
     */
    @set:JvmName("assignMListener")
    var mListener: OnDurationChangedListener? = null

    /** The screens set the listener in both forms: an object, or a lambda of the two values. */
    fun setMListener(listener: OnDurationChangedListener?) {
        mListener = listener
    }

    fun setMListener(listener: (Int, Int) -> Unit) {
        mListener = object : OnDurationChangedListener {
            override fun onDurationChanged(hours: Int, minutes: Int) = listener(hours, minutes)
        }
    }

    /**
     * Kotlin gives a property named is12Hour a JVM setter called set12Hour, which would clash with
     * the method below, so the setter is renamed. Assigning the field directly skips
     * applyHourMode.
     */
    @set:JvmName("assignIs12Hour")
    var is12Hour: Boolean = false

    init {
        LayoutInflater.from(context)
            .inflate(R.layout.view_duration_picker, this)
        hourPicker = findViewById(R.id.hourPicker)
        minutePicker = findViewById(R.id.minutePicker)
        tvHour = findViewById(R.id.tvHour)
        tvMinute = findViewById(R.id.tvMinute)

        hour12Adapter = NumberRangeAdapter(1)
        secondsAdapter = NumericRangeAdapter(1)
        minuteAdapter = NumericRangeAdapter(2)
        minute60Adapter = NumericRangeAdapter(2)
        zeroAdapter = ZeroOnlyAdapter()

        // Sets up the false mode first because set12Hour only calls applyHourMode when the value
        // changes. Without this line, a false attribute would leave both wheels without adapters
        // or labels.
        applyHourMode(is12Hour)

        val ta = context.obtainStyledAttributes(attrs,
            R.styleable.HGTimePicker,
            defStyleAttr, 0)
        // Reads index 0 of the HGTimePicker styleable, the same attribute set the time picker
        // uses.
        set12Hour(ta.getBoolean(0, false))
        ta.recycle()

        // At the largest value of the first wheel the second wheel is locked to zero
        hourPicker.setOnValueChangedListener { picker, oldVal, newVal ->
            if (is12Hour) {
                try {
                    // At 12 the listener gets 12 and 0 instead of the minute wheel's value,
                    // because that wheel still shows its old value until the zero adapter is put
                    // in below.
                    if (newVal.toInt() != 12)
                        mListener?.onDurationChanged(newVal.toInt(), minutePicker.currentItem.toInt())
                    else
                        mListener?.onDurationChanged(12,0)
                } catch (e: NumberFormatException) {
                    logNumberFormatError(e, Logger.instance, "onValueChange")
                }
                if (newVal == "12") {
                    minutePicker.setAdapter(zeroAdapter)
                    minutePicker.canScroll = false
                } else {
                    // canScroll also serves as the lock flag. minuteAdapter is therefore put back
                    // only when leaving the maximum, not on every move below it.
                    if (!minutePicker.canScroll) {
                        minutePicker.setAdapter(minuteAdapter)
                        minutePicker.canScroll = true
                    }
                }
            } else {
                try {
                    if (newVal.toInt() != 60)
                        mListener?.onDurationChanged(newVal.toInt(), minutePicker.currentItem.toInt())
                    else
                        mListener?.onDurationChanged(60,0)
                } catch (e: NumberFormatException) {
                    logNumberFormatError(e, Logger.instance, "onValueChange")
                }
                // The same lock applies at 60 in the minutes-and-seconds mode.
                if (newVal == "60") {
                    minutePicker.setAdapter(zeroAdapter)
                    minutePicker.canScroll = false
                } else {
                    if (!minutePicker.canScroll) {
                        minutePicker.setAdapter(minuteAdapter)
                        minutePicker.canScroll = true
                    }
                }
            }
        }

        // Pairs the new value with the first wheel's current string. A non-numeric string on
        // either wheel is logged and nothing is reported.
        minutePicker.setOnValueChangedListener { picker, oldVal, newVal ->
            try {
                mListener?.onDurationChanged(hourPicker.currentItem.toInt(), newVal.toInt())
            } catch (e: NumberFormatException) {
                logNumberFormatError(e, Logger.instance, "onValueChange")
            }
        }
    }

    /**
     * Returns seconds in both modes. In 12-hour mode, 2 and 30 give 2*3600+30*60 = 9000; in the
     * other mode, 5 and 30 give 5*60+30 = 330. Nothing here catches the NumberFormatException from
     * a non-numeric wheel string.
     */
    fun getValue(): Int {
        val hour = hourPicker.currentItem.toInt()
        val minute = minutePicker.currentItem.toInt()
        return if (is12Hour)
            hour * 60 * 60 + minute * 60
        else
            hour * 60 + minute
    }

    /**
     * Reapplies adapters, labels and limits only when the mode changes, then stores the flag.
     */
    fun set12Hour(value: Boolean) {
        if (is12Hour != value)
            applyHourMode(value)
        is12Hour = value
    }

    /** The same as setValues, as the plan screens call it. */
    fun setDuration(hours: Int, minutes: Int) = setValues(hours, minutes)

    /**
     * Sets the first wheel and then the second, as strings in the units of the current mode.
     */
    fun setValues(h: Int, m:Int) {
        hourPicker.setValue(h.toString())
        minutePicker.setValue(m.toString())
    }

    /**
     * The parameter shadows the field, and this method never writes is12Hour; set12Hour stores it
     * afterwards. The first wheel's maxValue becomes 12 or 60, and the second wheel's is 59 in
     * both modes.
     */
    fun applyHourMode(is12Hour:Boolean) {
        if (is12Hour) {
            hourPicker.setAdapter(hour12Adapter)
            minutePicker.setAdapter(minuteAdapter)
            tvHour.text = TextManager
                .lookup.getText(StringKey.TIME_HOUR)
            tvMinute.text = TextManager
                .lookup.getText(StringKey.TIME_MINUTE)
            hourPicker.maxValue = 12
            minutePicker.maxValue = 59
        } else {
            hourPicker.setAdapter(secondsAdapter)
            minutePicker.setAdapter(minute60Adapter)
            tvHour.text = TextManager
                .lookup.getText(StringKey.TIME_MINUTE)
            tvMinute.text = TextManager
                .lookup.getText(StringKey.TIME_SECOND)
            hourPicker.maxValue = 60
            minutePicker.maxValue = 59
        }
    }

    /**
     * Receives the first and second wheel values: hours and minutes in 12-hour mode, minutes and
     * seconds otherwise.
     */
    interface OnDurationChangedListener {
        fun onDurationChanged(hours: Int, minutes:Int)
    }
}
