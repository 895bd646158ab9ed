package listener

import android.widget.CompoundButton
import com.lorrotor.homgar.ui.widget.dialog.TitleStyleDialog

/**
 * Style button 2 of TitleStyleDialog: checking it selects style 2 alone in the dialog and reports it.
 */
class TitleStyle2Listener(
    private val styleListener: (Int) -> Unit,
    private val builder: TitleStyleDialog.DialogBuilder
) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        if (!isChecked) return
        builder.selectStyle(2)
        styleListener(2)
    }
}
