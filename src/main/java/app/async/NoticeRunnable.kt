package app.async

import app.text.TextManager
import com.lorrotor.homgar.base.HomGarBaseActivity
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import text.StringKey

/**
 * Shows a general notice the server pushed (its title and message) in a hint dialog with one
 * OK button, on the activity's UI thread. kind is the notice kind the caller names (3: general).
 */
class NoticeRunnable(
    private val activity: HomGarBaseActivity,
    private val title: String,
    private val message: String,
    private val kind: Int
) : Runnable {

    override fun run() {
        if (activity.isFinishing) return
        val builder = HintDialog.DialogBuilder(activity.hostContext)
        builder.setTitle(title)
        builder.setHintText(message)
        builder.setSingleButtonText(TextManager.TextLookup.getText(StringKey.BUTTON_OK_TEXT))
        builder.fitHintGravity(false).show()
    }
}
