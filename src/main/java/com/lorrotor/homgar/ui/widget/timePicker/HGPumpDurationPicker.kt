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
import app.wheel.NumberRangeAdapter
import range.NumericRangeAdapter
import range.ZeroOnlyAdapter

/**
 * The first wheel is labelled minutes and the second seconds, though the fields are named hour and
 * minute.
 */
class HGPumpDurationPicker @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) :
    ConstraintLayout(context, attrs, 0) {
    private lateinit var hourPicker: WheelPicker
    private lateinit var minutePicker: WheelPicker
    private lateinit var hourLabel: TextView
    private lateinit var minuteLabel: TextView
    var mListener: DurationListener? = null

    /**
     * Tracks the adapter on the second wheel so it is swapped only when its range really changes.
     */
    private var currentRange: Any? = null
    private var hourRange: NumericRangeAdapter
    private var minuteRange: NumericRangeAdapter
    private var shortMinuteRange: NumericRangeAdapter
    private var endRange: ZeroOnlyAdapter

    init {
        LayoutInflater.from(context).inflate(R.layout.view_duration_picker, this)
        this.hourPicker = this.findViewById(R.id.hourPicker)
        this.minutePicker = this.findViewById(R.id.minutePicker)
        this.hourLabel = this.findViewById(R.id.tvHour)
        this.minuteLabel = this.findViewById(R.id.tvMinute)
        NumberRangeAdapter(1)
        this.hourRange = NumericRangeAdapter(1)
        this.minuteRange = NumericRangeAdapter(2)
        this.shortMinuteRange = NumericRangeAdapter(3)
        this.endRange = ZeroOnlyAdapter()
        setTextFromResult(TextManager.lookup, StringKey.TIME_MINUTE, this.hourLabel)
        this.minuteLabel.text = TextManager.lookup.getText(StringKey.TIME_SECOND)
        WheelPicker.applyAdapter(this.hourPicker, this.hourRange)
        WheelPicker.applyAdapter(this.minutePicker, this.minuteRange)
        this.currentRange = this.minuteRange
        // The first wheel runs up to 60; at 60 the second wheel is limited to the end range.
        this.hourPicker.setMaxValue(60)
        val a = context.obtainStyledAttributes(attrs, ListUtils.pumpDurationPicker, 0, 0)
        a.recycle()
        // The first wheel switches the second wheel's range: 0 and 60 have their own ranges.
        this.hourPicker.setOnValueChangedListener(object : OnValueChangedListener {
            override fun onValueChanged(picker: WheelPicker, oldVal: String, newVal: String) {
                try {
                    val newHour = newVal.toInt()
                    if (newHour == 0) {
                        if (this@HGPumpDurationPicker.currentRange != this@HGPumpDurationPicker.shortMinuteRange) {
                            val currentMinuteValue =
                                this@HGPumpDurationPicker.minutePicker.getCurrentItem()
                            WheelPicker.applyAdapter(
                                this@HGPumpDurationPicker.minutePicker,
                                this@HGPumpDurationPicker.shortMinuteRange
                            )
                            this@HGPumpDurationPicker.currentRange =
                                this@HGPumpDurationPicker.shortMinuteRange
                            // The old second value is carried over only when it is 10 or more; a
                            // smaller one is left to the short range.
                            if (currentMinuteValue.toInt() >= 10) {
                                this@HGPumpDurationPicker.minutePicker.setValue(
                                    currentMinuteValue
                                )
                            }
                        }

                        // The first wheel is 0 here, so 0 is reported directly with the second
                        // wheel's reading.
                        this@HGPumpDurationPicker.mListener?.onValueChanged(
                            0,
                            this@HGPumpDurationPicker.minutePicker.getCurrentItem().toInt()
                        )
                    } else if (newHour == 60) {
                        if (this@HGPumpDurationPicker.currentRange != this@HGPumpDurationPicker.endRange) {
                            WheelPicker.applyAdapter(
                                this@HGPumpDurationPicker.minutePicker,
                                this@HGPumpDurationPicker.endRange
                            )
                            this@HGPumpDurationPicker.currentRange =
                                this@HGPumpDurationPicker.endRange
                        }

                        // At 60 the listener always gets 0 for the second wheel, whatever it
                        // shows.
                        this@HGPumpDurationPicker.mListener?.onValueChanged(
                            60, DEFAULT_VALUE
                        )
                    } else {
                        if (this@HGPumpDurationPicker.currentRange != this@HGPumpDurationPicker.minuteRange) {
                            val currentMinuteValue = this@HGPumpDurationPicker.minutePicker.getCurrentItem()
                            WheelPicker.applyAdapter(
                                this@HGPumpDurationPicker.minutePicker,
                                this@HGPumpDurationPicker.minuteRange
                            )
                            this@HGPumpDurationPicker.currentRange =
                                this@HGPumpDurationPicker.minuteRange
                            // Leaving 0 or 60 restores the previous second value on the full
                            // range.
                            this@HGPumpDurationPicker.minutePicker.setValue(
                                currentMinuteValue
                            )
                        }

                        this@HGPumpDurationPicker.mListener?.onValueChanged(
                            newVal.toInt(), this@HGPumpDurationPicker.minutePicker.getCurrentItem()
                                .toInt()
                        )
                    }
                } catch (e: NumberFormatException) {
                    CommonUtils.logNumberFormatError(e, Logger.instance, "onValueChange")
                }

            }
        })
        this.minutePicker.setOnValueChangedListener(object : OnValueChangedListener {
            override fun onValueChanged(picker: WheelPicker, oldVal: String, newVal: String) {
                try {
                    // A second-wheel change reports the first wheel's current value with it.
                    this@HGPumpDurationPicker.mListener?.onValueChanged(
                        this@HGPumpDurationPicker.hourPicker.getCurrentItem().toInt(),
                        newVal.toInt()
                    )
                } catch (e: NumberFormatException) {
                    CommonUtils.logNumberFormatError(e, Logger.instance, "onValueChange")
                }

            }
        })
    }

    /**
     * Treats the first wheel as 60 of the second wheel's units: 2 and 30 give 150.
     */
    val value: Int
        get() = this.hourPicker.getCurrentItem().toInt() * 60 + this.minutePicker.getCurrentItem()
            .toInt()

    interface DurationListener {
        fun onValueChanged(hour: Int, minute: Int)
    }

    companion object {
        private const val DEFAULT_VALUE = 0
    }
}
