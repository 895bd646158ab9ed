package com.lorrotor.homgar.ui.fragment.device.HTV124B

import app.text.TextManager
import app.ui.adapter.UtilityHelper
import com.lorrotor.homgar.bean.ControllerPortParam
import com.lorrotor.homgar.bean.SubDevice
import text.StringKey

/**
 * The irrigation duration (seconds) picked for port 2: zero is refused with a hint; otherwise it
 * goes into the port's param, which is written back to the edited copy in the BLE format and
 * shown.
 */
class Port2DurationListener(
    private val portParam: ControllerPortParam?,
    private val subDevice: SubDevice,
    private val fragment: BleControllerSettingsFragment
) : (Int) -> Unit {
    override fun invoke(duration: Int) {
        if (duration == 0) {
            UtilityHelper.dispatchResult(TextManager, StringKey.CONTROLLER_IRRIGATION_DURATION_SHORT_HINT)
            return
        }
        portParam?.duration = duration
        subDevice.setPortParam(portParam?.getBleParamByPort(2) ?: "", 2)
        fragment.refreshPortViews()
    }
}
