package app.hint

import android.content.Intent
import com.lorrotor.homgar.HomgarApp
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.HomGarBaseActivity
import com.lorrotor.homgar.ui.activity.LoginActivity
import com.lorrotor.homgar.ui.widget.dialog.HintDialog

/**
 * The OK button of the forced-offline dialog (DispatchRunnable 9): the session has ended on the
 * server, so the app leaves it, as a logout does, and opens the login screen in place of every
 * open activity. The next forced-offline push may show its dialog again.
 */
class HintDialogOkAction(private val activity: HomGarBaseActivity) : (HintDialog) -> Unit {
    override fun invoke(dialog: HintDialog) {
        Business.isShowLogOutDialog = false
        Business.exit(false)
        HomgarApp.instance.finishAllActivities()
        activity.startActivity(Intent(activity, LoginActivity::class.java))
    }
}
