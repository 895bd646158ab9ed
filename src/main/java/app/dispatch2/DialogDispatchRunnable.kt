package app.dispatch2

import app.text.TextManager
import com.lorrotor.homgar.base.HomGarBaseActivity
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import text.StringKey

/**
 * Shows a device warning (low battery, water shortage, leak …) in a hint dialog with one OK
 * button. kind is the dialog kind the caller names (13: device warning).
 */
class DialogDispatchRunnable(
    private val activity: HomGarBaseActivity,
    private val kind: Int,
    private val warning: String
) : Runnable {

    override fun run() {
        if (activity.isFinishing) return
        val builder = HintDialog.DialogBuilder(activity.hostContext)
        builder.setHintText(warning)
        builder.setSingleButtonText(TextManager.TextLookup.getText(StringKey.BUTTON_OK_TEXT))
        builder.fitHintGravity(false).show()
    }
}
