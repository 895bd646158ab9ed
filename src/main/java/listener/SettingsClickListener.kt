package listener

import android.app.Activity
import android.content.Intent
import android.provider.Settings
import com.lorrotor.homgar.ui.widget.dialog.HintDialog

/** The "Settings" button of the location hint: closes the hint and opens the location settings. */
class SettingsClickListener(private val activity: Activity) : (HintDialog) -> Unit {

    override fun invoke(dialog: HintDialog) {
        dialog.dismiss()
        activity.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
    }
}
