/*
 * Ignores value changes; HGDatePicker attaches it to the day wheel, which needs no reaction.
 */
package com.lorrotor.homgar.ui.widget.timePicker

import com.lorrotor.homgar.ui.widget.WheelPicker.WheelPicker
import wheel.OnValueChangedListener

class HGDatePickerNoOpListener : OnValueChangedListener {
    override fun onValueChanged(picker: WheelPicker, oldVal: String, newVal: String) {
        // Day changes need no further handling.
    }
}
