package listener

import android.app.Activity
import android.content.Intent
import android.provider.Settings
import android.view.View
import com.lorrotor.homgar.ui.fragment.HWS388WRFSettingsFragment
import com.lorrotor.homgar.ui.widget.dialog.HintDialog

/**
 * The "Settings" button of the location hint: closes the hint and opens the location settings.
 * Built with a station settings screen, it is the click of that screen's native-sensor row: the
 * station's own sensor is the one its correction row corrects, so it opens that row's screen.
 */
class SettingsClickListener(private val activity: Activity) : (HintDialog) -> Unit, View.OnClickListener {
    private var settings: HWS388WRFSettingsFragment? = null

    constructor(fragment: HWS388WRFSettingsFragment, kind: Int) : this(fragment.requireActivity()) {
        settings = fragment
    }

    override fun invoke(dialog: HintDialog) {
        dialog.dismiss()
        activity.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
    }

    override fun onClick(v: View) {
        settings?.rlCorrection?.performClick()
    }
}
