package listener

import android.widget.CompoundButton
import com.lorrotor.homgar.ui.widget.dialog.TitleStyleDialog

/**
 * The first and last style buttons of TitleStyleDialog: [which] 0 is style 0 and 1 is style 6.
 * Checking the button selects that style alone in the dialog and reports it.
 */
class TitleStyleListener(
    private val styleListener: (Int) -> Unit,
    private val builder: TitleStyleDialog.DialogBuilder,
    private val which: Int
) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        if (!isChecked) return
        val style = if (which == 0) 0 else 6
        builder.selectStyle(style)
        styleListener(style)
    }
}
