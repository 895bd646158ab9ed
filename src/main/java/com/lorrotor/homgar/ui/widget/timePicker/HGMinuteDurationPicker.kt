/*
 * Presents a single wheel of minutes with a minutes label. Its range comes from length: 20 by
 * default, or the styled attribute at index 0. Setting length to a new value rebuilds the
 * MinuteRangeAdapter, reattaches it and sets the wheel's maximum, and value reads the current item
 * back through that adapter. Each wheel change parses the new text, reports the minute to
 * mListener and shows the label; text that fails to parse hides the label and is logged.
 */
package com.lorrotor.homgar.ui.widget.timePicker

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.dialog.CommonUtils
import app.text.Logger
import text.StringKey
import app.text.TextManager
import app.ui.adapter.ViewUtilsKt.setTextFromResult
import com.lorrotor.homgar.R
import com.lorrotor.homgar.ui.widget.WheelPicker.WheelPicker
import app.util.ListUtils
import wheel.OnValueChangedListener
import range.MinuteRangeAdapter

class HGMinuteDurationPicker @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) :
    ConstraintLayout(context, attrs, 0) {
    private lateinit var minutePicker: WheelPicker
    private lateinit var minuteLabel: TextView
    private var durationHelper: MinuteRangeAdapter? = null
    var length = 20
        set(length) {
            // applyLength runs only when the value actually changes, and before the new value is
            // stored.
            if (field != length) {
                this.applyLength(length)
            }

            field = length
        }
    var mListener: MinuteListener? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.view_minute_duration_picker, this)
        this.minutePicker = this.findViewById(R.id.minutePicker)
        this.minuteLabel = this.findViewById(R.id.tvMinute)
        val a =
            context.obtainStyledAttributes(attrs, ListUtils.minuteDurationPicker, DEFAULT_VALUE, DEFAULT_VALUE)
        // If the attribute differs from 20, the setter applies it here; the explicit applyLength
        // call below covers the case where it stays 20.
        this.length = a.getInt(DEFAULT_VALUE, 20)
        a.recycle()
        this.durationHelper = MinuteRangeAdapter(this.length)
        this.applyLength(this.length)
        this.minutePicker.setOnValueChangedListener(object : OnValueChangedListener {
            override fun onValueChanged(picker: WheelPicker, oldVal: String, newVal: String) {
                try {
                    val newMinute = newVal.toInt()
                    // A successful parse shows the label again, after an earlier parse failure may
                    // have hidden it.
                    this@HGMinuteDurationPicker.mListener?.onValueChanged(newMinute)
                    this@HGMinuteDurationPicker.minuteLabel.visibility = VISIBLE
                } catch (e: NumberFormatException) {
                    this@HGMinuteDurationPicker.minuteLabel.visibility = GONE
                    CommonUtils.logNumberFormatError(e, Logger.instance, "onValueChange")
                }

            }
        })
    }

    private fun applyLength(length: Int) {
        // Each new length gets a fresh adapter, which value then uses for conversion.
        this.durationHelper = MinuteRangeAdapter(length)
        WheelPicker.applyAdapter(this.minutePicker, this.durationHelper)
        // The minutes label text is set again each time the range is rebuilt.
        setTextFromResult(TextManager.lookup, StringKey.TIME_MINUTE, this.minuteLabel)
        this.minutePicker.setMaxValue(length)
    }

    var value: Int
        get() = this.durationHelper!!.toValue(this.minutePicker.getCurrentItem())
        set(minute) {
            // Selects the wheel item by its text form.
            this.minutePicker.setValue(minute.toString())
        }

    interface MinuteListener {
        fun onValueChanged(minute: Int)
    }

    companion object {
        private const val DEFAULT_VALUE = 0
    }
}
