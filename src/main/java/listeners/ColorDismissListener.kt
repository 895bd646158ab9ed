package listeners

import android.content.DialogInterface
import android.view.View
import com.lorrotor.homgar.ui.fragment.VD201ModuleStyleFragment

/**
 * Closing the colour dialog of VD201ModuleStyleFragment shows the screen's menu again, which stays
 * hidden while a dialog is open. [kind] is the dialog kind the screen passes.
 */
class ColorDismissListener(private val fragment: VD201ModuleStyleFragment, val kind: Int) : DialogInterface.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface?) {
        fragment.llMenu.visibility = View.VISIBLE
    }
}
