/*
 * Shows a time as wheels and reports each change as a 24-hour hour plus a minute. In 12-hour mode
 * the wheels are hour, minute and AM/PM in one layout; in 24-hour mode they are hour and minute in
 * another. The init block inflates the layout, attaches adapters and wires every wheel to
 * dealValueChanged. dealValueChanged parses the wheel strings, converts a 12-hour reading and
 * calls mListener. setTime goes the other way and fills only the wheels of the current mode, so
 * set12Hour must be called before setTime.
 */
package com.lorrotor.homgar.ui.widget.timePicker

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isVisible
import app.dialog.CommonUtils.logNumberFormatError
import app.text.Logger
import text.StringKey
import app.text.TextManager
import app.wheel.AmPmAdapter
import app.wheel.Hour24Adapter
import app.wheel.MinuteAdapter
import app.wheel.NumberRangeAdapter
import com.lorrotor.homgar.R
import com.lorrotor.homgar.ui.widget.WheelPicker.WheelPicker

class HGTimePicker @JvmOverloads constructor(context: Context,
                                             attrs: AttributeSet? = null,
                                             defStyleAttr: Int = 0)
    : ConstraintLayout(context, attrs, defStyleAttr) {

    lateinit var cl12Hours:ConstraintLayout
    lateinit var amPmPicker: WheelPicker
    lateinit var hour12Picker: WheelPicker
    lateinit var minute12Picker: WheelPicker

    lateinit var cl24Hours: ConstraintLayout
    lateinit var hour24Picker: WheelPicker
    lateinit var minute24Picker: WheelPicker

    /**
     * Kotlin gives a property named is12Hour a JVM setter called set12Hour, which would clash with
     * the method of that name below, so the setter is renamed. Assigning the field directly does
     * not switch the layouts; set12Hour does.
     */
    @set:JvmName("assignIs12Hour")
    var is12Hour:Boolean = false

    /**
     * Renamed so the generated setter does not share a JVM signature with
     * setMListener(OnTimeChangedListener) below.
     */
    @set:JvmName("assignMListener")
    var mListener: OnTimeChangedListener? = null

    /** The screens set the listener in both forms: an object, or a lambda of the two values. */
    fun setMListener(listener: OnTimeChangedListener?) {
        mListener = listener
    }

    fun setMListener(listener: (Int, Int) -> Unit) {
        // The lambda is wrapped in an OnTimeChangedListener, so dealValueChanged has one kind of
        // listener to call.
        mListener = object : OnTimeChangedListener {
            override fun onTimeChanged(hours: Int, minutes: Int) = listener(hours, minutes)
        }
    }

    lateinit var amPmAdapter:AmPmAdapter
    lateinit var hour12Adapter: NumberRangeAdapter
    lateinit var hour24Adapter: Hour24Adapter
    /**
     * The same MinuteAdapter instance backs both minute wheels.
     */
    lateinit var minuteAdapter: MinuteAdapter

    init {
        LayoutInflater.from(context).inflate(R.layout.view_time_picker,this)
        cl12Hours = findViewById(R.id.cl12Hours)
        amPmPicker = findViewById(R.id.amPmPicker)
        hour12Picker = findViewById(R.id.hour12Picker)
        minute12Picker = findViewById(R.id.minute12Picker)
        cl24Hours = findViewById(R.id.cl24Hours)
        hour24Picker = findViewById(R.id.hour24Picker)
        minute24Picker = findViewById(R.id.minute24Picker)

        amPmAdapter = AmPmAdapter()
        hour12Adapter = NumberRangeAdapter(2)
        hour24Adapter = Hour24Adapter()
        minuteAdapter = MinuteAdapter()

        amPmPicker.setAdapter(amPmAdapter)
        hour12Picker.setAdapter(hour12Adapter)
        minute12Picker.setAdapter(minuteAdapter)
        hour24Picker.setAdapter(hour24Adapter)
        minute24Picker.setAdapter(minuteAdapter)

        // set12Hour changes visibility only when the value differs from is12Hour. With the field
        // still false here, these lines set up the 24-hour layout that a false attribute leaves in
        // place.
        cl12Hours.isVisible = is12Hour
        cl24Hours.isVisible = !is12Hour

        val ta = context.obtainStyledAttributes(attrs,
            R.styleable.HGTimePicker, defStyleAttr, 0)
        // Reads index 0 of the HGTimePicker styleable array, with false when the attribute is
        // unset.
        set12Hour(ta.getBoolean(0, false))
        ta.recycle()

        // Each wheel passes both strings to dealValueChanged. The wheel that moved supplies the
        // new value from the event, and the other wheel supplies its currentItem.
        minute12Picker.setOnValueChangedListener {
            picker, oldVal, newVal ->
            dealValueChanged(hour12Picker.currentItem, newVal)
        }

        hour12Picker.setOnValueChangedListener {
                picker, oldVal, newVal ->
            dealValueChanged(newVal, minute12Picker.currentItem)
        }

        minute24Picker.setOnValueChangedListener {
                picker, oldVal, newVal ->
            dealValueChanged(hour24Picker.currentItem, newVal)
        }

        hour24Picker.setOnValueChangedListener {
                picker, oldVal, newVal ->
            dealValueChanged(newVal, minute24Picker.currentItem)
        }

        // Sends the unchanged hour and minute again, so the 24-hour hour is recomputed for the
        // newly chosen half of the day.
        amPmPicker.setOnValueChangedListener {
            picker, oldVal, newVal ->
            dealValueChanged(hour12Picker.currentItem, minute12Picker.currentItem)
        }

    }

    fun set12Hour(value: Boolean) {
        if (is12Hour != value) {
            if (value) {
                cl12Hours.isVisible = true
                cl24Hours.isVisible = false
            } else {
                cl12Hours.isVisible = false
                cl24Hours.isVisible = true
            }
        }
        is12Hour = value
    }

    /**
     * Takes a 24-hour hour. In 12-hour mode, 0 becomes 12 AM, 12 stays 12 PM and 15 becomes 3 PM.
     */
    fun setTime(hour:Int, minute:Int) {
        if (is12Hour) {
            minute12Picker.setValue("$minute")
            if (hour >= 12) {
                if (hour == 12) {
                    hour12Picker.setValue(hour.toString())
                } else {
                    hour12Picker.setValue((hour-12).toString())
                }
                amPmPicker.setValue(TextManager.lookup.getText(StringKey.DAY_AFTERNOON))
            } else {
                if (hour == 0) {
                    hour12Picker.setValue("12")
                } else {
                    hour12Picker.setValue(hour.toString())
                }
                amPmPicker.setValue(TextManager.lookup.getText(StringKey.DAY_MORNING))
            }
        } else {
            minute24Picker.setValue("$minute")
            hour24Picker.setValue(hour.toString())
        }
    }

    /**
     * Maps back to 24 hours by comparing the AM/PM wheel text with the looked-up afternoon string:
     * 3 PM gives 15, 12 PM stays 12 and 12 AM gives 0. A null or non-numeric string makes parseInt
     * throw NumberFormatException; that is logged and the listener is not called.
     */
    fun dealValueChanged(hourStr:String?, minStr: String?) {
        try {
            var hour = Integer.parseInt(hourStr)
            val min = Integer.parseInt(minStr)
            // In 12-hour mode the listener still receives a 24-hour value
            if (is12Hour) {
                if (amPmPicker.currentItem ==
                    TextManager.lookup.getText(StringKey.DAY_AFTERNOON)) {
                    if (hour != 12)
                        hour += 12
                } else {
                    if (hour == 12)
                        hour = 0
                }
            }
            mListener?.onTimeChanged(hour, min)
        } catch (e: NumberFormatException) {
            logNumberFormatError(e, Logger.instance, "dealValueChanged")
        }
    }

    /**
     * Receives the hour in 24-hour form in both modes, together with the minute.
     */
    interface OnTimeChangedListener {
        fun onTimeChanged(hours: Int, minutes:Int)

    }

}
