/*
 * Maps a selection to a port parameter, 0 to "00" and any other number to "01", sets it on port 1
 * of a copy of the device, and sends that copy's param through the fragment's presenter, using
 * empty strings for absent home or main-device IDs.
 */
package com.lorrotor.homgar.ui.fragment.device.HCS003FRF

import app.device.SubDeviceUpdatePresenter
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.bean.SubDevice

class PortParamUpdater(val device: SubDevice, val fragment: HCS003FRFSettingsFragment) : Function1<Any, Unit> {
    override fun invoke(selection: Any) {
        var str = if ((selection as Number).toInt() == 0) "00" else "01"

        var deviceCopy = device.copy()
        deviceCopy.setPortParam(str, 1)

        (fragment.presenter as SubDeviceUpdatePresenter).updateSubDevice(
            device.addr,
            Business.mHome?.hid ?: "",
            fragment.mainDevice?.mid ?: "",
            fragment.mainDevice?.iotId ?: "",
            "",
            deviceCopy.param ?: ""
        )
    }
}
