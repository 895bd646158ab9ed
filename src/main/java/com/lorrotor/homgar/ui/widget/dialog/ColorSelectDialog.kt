/*
 * Shows a bottom-anchored, full-width font color dialog with preset and custom radio options, set
 * up like ColorDiyDialog but holding no color state of its own. Only the title and button labels
 * are filled in, and only cancel gets a click handler, ColorDialogDismissClick.
 */
package com.lorrotor.homgar.ui.widget.dialog

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import app.dialog.ColorDialogDismissClick
import text.StringKey
import app.text.TextManager
import com.lorrotor.homgar.R
import listener.bindClick

class ColorSelectDialog(context: Context)  : BaseDialog(context) {
    /**
     * Kept ahead of every findViewById below, since Kotlin runs initializers in source order and
     * the views exist only once the layout is set.
     */
    init {
        setContentView(R.layout.dialog_color_select)
        window?.let {
            it.setGravity(Gravity.BOTTOM)
            it.setWindowAnimations(R.style.dialog_animation)
            it.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)

            val params = it.attributes
            params?.width = WindowManager.LayoutParams.MATCH_PARENT
            params?.height = WindowManager.LayoutParams.WRAP_CONTENT
            // Writing the attributes back applies the full width and wrapped height to the window.
            window?.attributes = params
        }
    }

    val nameView: TextView = findViewById(R.id.tvName)

    init {
        // Looked up but not kept as fields
        val fontColorGroup: RadioGroup = findViewById(R.id.rgFontColor)
        val whiteButton: RadioButton = findViewById(R.id.rbWhite)
        val blackButton: RadioButton = findViewById(R.id.rbBlack)
        val blueButton: RadioButton = findViewById(R.id.rbBlue)
        val orangeButton: RadioButton = findViewById(R.id.rbOrange)
        val greenButton: RadioButton = findViewById(R.id.rbGreen)
        val diyButton: RadioButton = findViewById(R.id.rbDiy)
    }

    val cancelButton: TextView = findViewById(R.id.btnCancel)
    val confirmButton: TextView = findViewById(R.id.btnConfirm)
    val divider: View = findViewById(R.id.line)

    init {
        nameView.text = TextManager.getText(StringKey.DEVICE_FONT_COLOR)
        cancelButton.text = TextManager.getText(StringKey.BUTTON_CANCEL_TEXT)
        confirmButton.text = TextManager.getText(StringKey.BUTTON_CONFIRM_TEXT)

        cancelButton.bindClick(ColorDialogDismissClick(this))
    }

    /**
     * Only creates the dialog, so callers reach its views and buttons through the dialog field.
     */
    class DialogBuilder(context: Context) {
        val dialog = ColorSelectDialog(context)
    }
}
