package dialogs

import android.widget.RadioGroup
import com.lorrotor.homgar.ui.widget.dialog.ModuleStyleDialog

/**
 * Reports the 0-based style of the button checked in ModuleStyleDialog's radio group
 * (styleButton0 is style 0 … styleButton6 is style 6).
 */
class StyleCheckedChangeListener(
    private val builder: ModuleStyleDialog.DialogBuilder,
    private val styleListener: (Int) -> Unit
) : RadioGroup.OnCheckedChangeListener {
    override fun onCheckedChanged(group: RadioGroup, checkedId: Int) {
        val dialog = builder.dialog
        val buttons = listOf(
            dialog.styleButton0, dialog.styleButton1, dialog.styleButton2, dialog.styleButton3,
            dialog.styleButton4, dialog.styleButton5, dialog.styleButton6
        )
        val style = buttons.indexOfFirst { it.id == checkedId }
        if (style >= 0) {
            styleListener(style)
        }
    }
}
