package listener

import android.view.View
import com.lorrotor.homgar.ui.widget.dialog.TitleStyleDialog

/**
 * The cancel button of TitleStyleDialog: closes the dialog.
 */
class TitleCancelClickListener(private val dialog: TitleStyleDialog) : (View) -> Unit {
    override fun invoke(view: View) {
        dialog.dismiss()
    }
}
