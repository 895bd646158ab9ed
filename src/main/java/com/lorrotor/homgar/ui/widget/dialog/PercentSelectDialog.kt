/*
 * A bottom-sheet dialog with a wheel picker for choosing a percentage, which passes the chosen
 * whole number to a listener on confirm. The picker's change callback stores each new value in
 * selectedValue, and the confirm button reads it from there. A user who confirms without scrolling
 * sends the starting value of 0.
 */
package com.lorrotor.homgar.ui.widget.dialog

import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView
import app.dialog.MiscUtils
import app.text.Logger
import text.StringKey
import app.text.TextManager
import app.ui.adapter.ScaledOffsetFormat
import app.ui.adapter.setTextFromResult
import com.lorrotor.homgar.R
import com.lorrotor.homgar.ui.widget.WheelPicker.WheelPicker
import app.ui.ClickBinder

class PercentSelectDialog(context: Context) : BaseDialog(context) {

    var selectedValue = 0
    var listener: ValueSelectedListener? = null
    val wheelPicker: WheelPicker
    val cancelButton: TextView
    val confirmButton: TextView

    init {
        setContentView(R.layout.dialog_percent_select)
        // Bottom gravity with MATCH_PARENT width makes the dialog a full-width sheet; the
        // attributes are assigned back so the window applies the new size.
        window?.setGravity(Gravity.BOTTOM)
        window?.setWindowAnimations(R.style.dialog_animation)
        val params = window?.attributes
        params?.width = ViewGroup.LayoutParams.MATCH_PARENT
        params?.height = ViewGroup.LayoutParams.WRAP_CONTENT
        window?.attributes = params

        wheelPicker = findViewById(R.id.wpPercent)
        cancelButton = findViewById(R.id.btnCancel)
        confirmButton = findViewById(R.id.btnConfirm)

        wheelPicker.setFormatter(ScaledOffsetFormat(1))
        // newVal arrives as text, so a value such as "35%" has its percent sign stripped and
        // becomes 35.
        wheelPicker.setOnValueChangedListener { _, _, newVal ->
            try {
                selectedValue = newVal.replace("%", "").toInt()
            } catch (e: NumberFormatException) {
                MiscUtils.logThrowable(e, Logger.instance, "onValueChange")
            }
        }

        ClickBinder.bind(cancelButton) { dismiss() }
        // With no listener set, confirm only dismisses.
        ClickBinder.bind(confirmButton) {
            listener?.onValueSelected(selectedValue)
            dismiss()
        }

        TextManager.lookup.setTextFromResult(StringKey.BUTTON_CANCEL_TEXT, cancelButton)
        confirmButton.text = TextManager.getText(StringKey.BUTTON_CONFIRM_TEXT)
    }

    fun interface ValueSelectedListener {
        fun onValueSelected(value: Int)
    }
}
