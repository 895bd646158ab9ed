package listener

import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import app.text.TextManager
import app.text.VibratorUtils
import app.ui.adapter.UtilityHelper
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.ui.fragment.device.WarningSettingsFragment
import com.lorrotor.homgar.ui.fragment.device.WarningValueSettingsFragment
import text.StringKey

/**
 * The freeze alarm checkbox of WarningSettingsFragment ([kind] 6), as the humidity checkbox works
 * (TouchDispatcher kind 5): the box never toggles by itself. On release, the home's owner or an
 * admin either opens the freeze alarm settings (type 2) when the alarm is off, or switches the
 * alarm off on a copy of the sensor and sends it; a disabled gateway only gets its hint.
 */
class CheckBoxTouchListener(private val fragment: WarningSettingsFragment, private val kind: Int) : View.OnTouchListener {
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        if (event.action != MotionEvent.ACTION_UP) return true
        val home = Business.mHome
        if (home?.owner != 1 && home?.rightCode != 1) return true
        if (fragment.mainDevice?.enabled != 1) {
            UtilityHelper.dispatchResult(TextManager.lookup, StringKey.GATEWAY_DISABLE_HINT)
            return true
        }
        VibratorUtils.vibrate2(fragment.getAppContext())
        if (!fragment.freezeCheck.isChecked) {
            val args = Bundle().apply {
                putString("MID", fragment.deviceMid)
                putInt("addr", fragment.deviceAddr)
                putInt("type", 2)
            }
            fragment.startFragment(WarningValueSettingsFragment().apply { arguments = args })
        } else {
            val sub = fragment.subDevice ?: return true
            val newDevice = sub.copy()
            val warningBean = fragment.editingBean.copy().apply { isFreezeOn = false }
            newDevice.weatherSensorWarningParam = warningBean.warningParam
            fragment.getPresenter().updateSubDevice(Business.mHome?.hid ?: "", fragment.mainDevice?.iotId ?: "", newDevice)
        }
        return true
    }
}
