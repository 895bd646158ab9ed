/*
 * Picks a duration as minutes (up to 60) on the first wheel and seconds on the second. The second
 * wheel's adapter depends on the minute: zeroMinuteSeconds at 0, the zero-only maxMinuteSeconds at
 * 60, and defaultSeconds otherwise. currentSeconds records which adapter is attached, so the
 * second wheel is re-adapted only when the minute moves into a different case. Every wheel change
 * reports (minutes, seconds) to mListener, value returns the total in seconds, and setDuration
 * applies the same adapter choice for values set from code.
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
import app.wheel.NumberRangeAdapter
import range.NumericRangeAdapter
import range.ZeroOnlyAdapter

/**
 * The first wheel (minuteWheel) is labelled minutes and the second (secondWheel) seconds.
 */
class HGPumpDurationPicker @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) :
    ConstraintLayout(context, attrs, 0) {
    lateinit var minuteWheel: WheelPicker
    lateinit var secondWheel: WheelPicker
    private lateinit var hourLabel: TextView
    private lateinit var minuteLabel: TextView
    /**
     * Renaming the generated setter avoids a JVM signature clash with the
     * setMListener(OnDurationChangedListener?) function below.
     */
    @set:JvmName("assignMListener")
    var mListener: OnDurationChangedListener? = null

    /** The screens set the listener in both forms: an object, or a lambda of the two values. */
    fun setMListener(listener: OnDurationChangedListener?) {
        mListener = listener
    }

    /**
     * Wraps a lambda so callers receive the same (minutes, seconds) callback.
     */
    fun setMListener(listener: (Int, Int) -> Unit) {
        mListener = object : OnDurationChangedListener {
            override fun onDurationChanged(hours: Int, minutes: Int) = listener(hours, minutes)
        }
    }

    /**
     * Holds whichever of the three seconds adapters is on the second wheel; it is compared with !=
     * to decide whether to re-adapt.
     */
    var currentSeconds: Any? = null
    private var hourRange: NumericRangeAdapter
    var defaultSeconds: NumericRangeAdapter
    var zeroMinuteSeconds: NumericRangeAdapter
    var maxMinuteSeconds: ZeroOnlyAdapter

    init {
        LayoutInflater.from(context).inflate(R.layout.view_duration_picker, this)
        // The first wheel is the view with id hourPicker and the second the one with id
        // minutePicker; hourLabel and minuteLabel show the minute and second words.
        this.minuteWheel = this.findViewById(R.id.hourPicker)
        this.secondWheel = this.findViewById(R.id.minutePicker)
        this.hourLabel = this.findViewById(R.id.tvHour)
        this.minuteLabel = this.findViewById(R.id.tvMinute)
        NumberRangeAdapter(1)
        this.hourRange = NumericRangeAdapter(1)
        this.defaultSeconds = NumericRangeAdapter(2)
        this.zeroMinuteSeconds = NumericRangeAdapter(3)
        this.maxMinuteSeconds = ZeroOnlyAdapter()
        setTextFromResult(TextManager.lookup, StringKey.TIME_MINUTE, this.hourLabel)
        this.minuteLabel.text = TextManager.lookup.getText(StringKey.TIME_SECOND)
        WheelPicker.applyAdapter(this.minuteWheel, this.hourRange)
        WheelPicker.applyAdapter(this.secondWheel, this.defaultSeconds)
        this.currentSeconds = this.defaultSeconds
        // 60 is the top of the first wheel, and the one value that selects maxMinuteSeconds.
        this.minuteWheel.setMaxValue(60)
        val a = context.obtainStyledAttributes(attrs, ListUtils.pumpDurationPicker, 0, 0)
        a.recycle()
        // The first wheel switches the second wheel's range: 0 and 60 have their own ranges.
        this.minuteWheel.setOnValueChangedListener(object : OnValueChangedListener {
            override fun onValueChanged(picker: WheelPicker, oldVal: String, newVal: String) {
                try {
                    val newHour = newVal.toInt()
                    if (newHour == 0) {
                        // On switching to the zero-minute range, the previous seconds are restored
                        // only if they were 10 or more. For example, 1:30 → 0 keeps 30, but 1:05 →
                        // 0 sets no value after the swap.
                        if (this@HGPumpDurationPicker.currentSeconds != this@HGPumpDurationPicker.zeroMinuteSeconds) {
                            val currentMinuteValue =
                                this@HGPumpDurationPicker.secondWheel.getCurrentItem()
                            WheelPicker.applyAdapter(
                                this@HGPumpDurationPicker.secondWheel,
                                this@HGPumpDurationPicker.zeroMinuteSeconds
                            )
                            this@HGPumpDurationPicker.currentSeconds =
                                this@HGPumpDurationPicker.zeroMinuteSeconds
                            if (currentMinuteValue.toInt() >= 10) {
                                this@HGPumpDurationPicker.secondWheel.setValue(
                                    currentMinuteValue
                                )
                            }
                        }

                        // Reports 0 minutes with whatever seconds the wheel shows after any swap.
                        this@HGPumpDurationPicker.mListener?.onDurationChanged(
                            0,
                            this@HGPumpDurationPicker.secondWheel.getCurrentItem().toInt()
                        )
                    } else if (newHour == 60) {
                        // At 60, the listener receives 60 minutes and 0 seconds whatever the
                        // second wheel reads.
                        if (this@HGPumpDurationPicker.currentSeconds != this@HGPumpDurationPicker.maxMinuteSeconds) {
                            WheelPicker.applyAdapter(
                                this@HGPumpDurationPicker.secondWheel,
                                this@HGPumpDurationPicker.maxMinuteSeconds
                            )
                            this@HGPumpDurationPicker.currentSeconds =
                                this@HGPumpDurationPicker.maxMinuteSeconds
                        }

                        this@HGPumpDurationPicker.mListener?.onDurationChanged(
                            60, DEFAULT_VALUE
                        )
                    } else {
                        // Leaving 0 or 60 restores the default range and re-selects the previous
                        // seconds text; for example, 0:45 → 1 keeps 45.
                        if (this@HGPumpDurationPicker.currentSeconds != this@HGPumpDurationPicker.defaultSeconds) {
                            val currentMinuteValue = this@HGPumpDurationPicker.secondWheel.getCurrentItem()
                            WheelPicker.applyAdapter(
                                this@HGPumpDurationPicker.secondWheel,
                                this@HGPumpDurationPicker.defaultSeconds
                            )
                            this@HGPumpDurationPicker.currentSeconds =
                                this@HGPumpDurationPicker.defaultSeconds
                            this@HGPumpDurationPicker.secondWheel.setValue(
                                currentMinuteValue
                            )
                        }

                        this@HGPumpDurationPicker.mListener?.onDurationChanged(
                            newVal.toInt(), this@HGPumpDurationPicker.secondWheel.getCurrentItem()
                                .toInt()
                        )
                    }
                } catch (e: NumberFormatException) {
                    // Non-numeric wheel text skips the callback and is logged.
                    CommonUtils.logNumberFormatError(e, Logger.instance, "onValueChange")
                }

            }
        })
        this.secondWheel.setOnValueChangedListener(object : OnValueChangedListener {
            override fun onValueChanged(picker: WheelPicker, oldVal: String, newVal: String) {
                try {
                    // A seconds change reports the first wheel's current minute together with the
                    // new seconds.
                    this@HGPumpDurationPicker.mListener?.onDurationChanged(
                        this@HGPumpDurationPicker.minuteWheel.getCurrentItem().toInt(),
                        newVal.toInt()
                    )
                } catch (e: NumberFormatException) {
                    CommonUtils.logNumberFormatError(e, Logger.instance, "onValueChange")
                }

            }
        })
    }

    /**
     * Total seconds: 2 minutes and 15 seconds give 2 * 60 + 15 = 135.
     */
    val value: Int
        get() = this.minuteWheel.getCurrentItem().toInt() * 60 + this.secondWheel.getCurrentItem()
            .toInt()

    /**
     * Shows minutes on the first wheel and seconds on the second, giving the second wheel the
     * range a change of the first wheel picks for that minute (0 and 60 have their own; at 60 the
     * seconds are 0).
     */
    fun setDuration(minutes: Int, seconds: Int) {
        val range = when (minutes) {
            0 -> zeroMinuteSeconds
            60 -> maxMinuteSeconds
            else -> defaultSeconds
        }
        // Unlike the wheel listener, this carries no old seconds over; the given seconds are set
        // after the swap.
        if (currentSeconds != range) {
            WheelPicker.applyAdapter(secondWheel, range)
            currentSeconds = range
        }
        minuteWheel.setValue(minutes.toString())
        // At 60 minutes the given seconds are ignored.
        secondWheel.setValue(if (minutes == 60) "0" else seconds.toString())
    }

    interface OnDurationChangedListener {
        /**
         * The parameters are named hour and minute, but they receive the first wheel's minutes and
         * the second wheel's seconds.
         */
        fun onDurationChanged(hour: Int, minute: Int)
    }

    companion object {
        /**
         * The seconds value reported when the first wheel reaches 60.
         */
        private const val DEFAULT_VALUE = 0
    }
}
