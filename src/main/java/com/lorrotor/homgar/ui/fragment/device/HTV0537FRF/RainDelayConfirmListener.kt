/*
 * Runs when a HintDialog is confirmed and, only if the fragment has a sub-device, applies a fresh
 * T4Date rain-delay date to copies of the port parameter and sub-device, then asks the fragment's
 * presenter to send sub-device parameters.
 */
package com.lorrotor.homgar.ui.fragment.device.HTV0537FRF

import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.bean.ControllerPortParam
import com.lorrotor.homgar.bean.T4Date
import com.lorrotor.homgar.ui.widget.dialog.HintDialog

class RainDelayConfirmListener(
    val param: ControllerPortParam,
    val fragment: TiCoreControllerPortFragment
) : (HintDialog) -> Unit {
    override fun invoke(it: HintDialog) {
        val portParam = param.copy()
        val sub = fragment.subDevice?.copy()
        sub?.apply {
            portParam.rainDelayDate = T4Date()
            setPortParam(portParam.paramByPort, fragment.port)
            // A missing home or main-device iotId is passed as an empty string instead of skipping
            // the request.
            val hid = Business.getMHome()?.hid ?: ""
            fragment.presenter.setSubDeviceParam(
                hid, fragment.mid, fragment.mainDevice?.iotId ?: "", fragment.addr, param, null
            )
        }
    }
}
