/*
 * Shows a bottom-anchored, full-width font color dialog in which colorHex is the single current
 * value, and refreshSelection copies it into the preset radio buttons, the preview swatch and the
 * hex field. DialogBuilder seeds colorHex through setColorText and hands one caller callback to
 * the radio group, the ColorDiyView and the hex field alike.
 */
package com.lorrotor.homgar.ui.widget.dialog

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import app.dialog.ColorDiyDismissListener
import app.dialog.ColorDiyRadioListener
import text.StringKey
import app.text.TextManager
import com.lorrotor.homgar.R
import com.lorrotor.homgar.ui.widget.ColorDiyView
import listener.bindClick

class ColorDiyDialog(context: Context) : BaseDialog(context) {
    var colorHex = "000000"

    /**
     * Runs first because Kotlin executes init blocks and property initializers in source order,
     * and the findViewById lookups below need the layout to be set.
     */
    init {
        setContentView(R.layout.dialog_color_diy)
        window?.let {
            it.setGravity(Gravity.BOTTOM)
            it.setWindowAnimations(R.style.dialog_animation)
            it.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)

            val params = it.attributes
            params?.width = WindowManager.LayoutParams.MATCH_PARENT
            params?.height = WindowManager.LayoutParams.WRAP_CONTENT
            window?.attributes = params
        }
    }

    val nameView: TextView = findViewById(R.id.tvName)

    val fontColorGroup: RadioGroup = findViewById(R.id.rgFontColor)

    val whiteButton: RadioButton = findViewById(R.id.rbWhite)

    val blackButton: RadioButton = findViewById(R.id.rbBlack)

    val blueButton: RadioButton = findViewById(R.id.rbBlue)

    val orangeButton: RadioButton = findViewById(R.id.rbOrange)

    val greenButton: RadioButton = findViewById(R.id.rbGreen)

    val previewView: View = findViewById(R.id.preView)

    val rgbEdit: EditText = findViewById(R.id.etRGB)

    val colorDiyView: ColorDiyView = findViewById(R.id.colorDiyView)

    val cancelButton: TextView = findViewById(R.id.btnCancel)

    val confirmButton: TextView = findViewById(R.id.btnConfirm)

    init {
        nameView.text = TextManager.getText(StringKey.DEVICE_FONT_COLOR)
        cancelButton.text = TextManager.getText(StringKey.BUTTON_CANCEL_TEXT)
        confirmButton.text = TextManager.getText(StringKey.BUTTON_CONFIRM_TEXT)

        cancelButton.bindClick(ColorDiyDismissListener(this))

        refreshSelection(true)
    }

    /**
     * With select true, this checks the preset radio button whose hex string equals colorHex. For
     * example, "2A7FE1" checks blueButton, while any other value, including the default, leaves
     * the group as it is. The preview and hex field are updated in both cases.
     */
    fun refreshSelection(select: Boolean) {
        if (select) {
            when (colorHex) {
                "FFFFFF" -> whiteButton.isChecked = true
                "333333" -> blackButton.isChecked = true
                "2A7FE1" -> blueButton.isChecked = true
                "E87200" -> orangeButton.isChecked = true
                "80BC00" -> greenButton.isChecked = true
            }
        }

        // colorHex must be hex digits that Color.parseColor accepts after the '#', otherwise this
        // throws IllegalArgumentException.
        previewView.setBackgroundColor(Color.parseColor("#$colorHex"))
        // setText also notifies any TextWatcher added by setColorChangeListener, and the cursor is
        // then moved to the end.
        rgbEdit.setText(colorHex)
        rgbEdit.setSelection(rgbEdit.text.length)
    }

    class DialogBuilder(context: Context) {
        val dialog = ColorDiyDialog(context)

        fun setColorText(colorText: String) {
            dialog.colorHex = colorText
            dialog.refreshSelection(true)
        }

        fun <R> setColorChangeListener(listener: (String) -> R) {
            dialog.fontColorGroup.setOnCheckedChangeListener(ColorDiyRadioListener(this, listener))
            dialog.colorDiyView.mListener = ColorDiyColorListener(this, listener)
            dialog.rgbEdit.addTextChangedListener(ColorDiyHexWatcher(this, listener))
        }
    }
}
