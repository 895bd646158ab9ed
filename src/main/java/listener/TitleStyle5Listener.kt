package listener

import android.widget.CompoundButton
import com.lorrotor.homgar.ui.widget.dialog.TitleStyleDialog

/**
 * Style button 5 of TitleStyleDialog: checking it selects style 5 alone in the dialog and reports it.
 */
class TitleStyle5Listener(
    private val styleListener: (Int) -> Unit,
    private val builder: TitleStyleDialog.DialogBuilder
) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        if (!isChecked) return
        builder.selectStyle(5)
        styleListener(5)
    }
}
