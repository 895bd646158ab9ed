package listener

import android.view.View
import com.lorrotor.homgar.ui.widget.dialog.ModuleStyleDialog

/**
 * The cancel button of ModuleStyleDialog: closes the dialog.
 */
class ModuleCancelClickListener(private val dialog: ModuleStyleDialog) : (View) -> Unit {
    override fun invoke(view: View) {
        dialog.dismiss()
    }
}
