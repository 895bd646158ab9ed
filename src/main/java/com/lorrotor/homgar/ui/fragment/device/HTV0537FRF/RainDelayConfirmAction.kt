/*
 * Converts the rain-delay duration picked in a dialog into a port parameter with a new delay date,
 * then asks the fragment's presenter to save the sub-device's parameters. It edits the results of
 * copy() rather than the fragment's own objects.
 */
package com.lorrotor.homgar.ui.fragment.device.HTV0537FRF

import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.bean.ControllerPortParam
import com.lorrotor.homgar.bean.T4Date
import com.lorrotor.homgar.ui.widget.dialog.RainDelaySelectDialog

class RainDelayConfirmAction(
    val portParam: ControllerPortParam?,
    val fragment: TiCoreControllerPortFragment
) : Function1<RainDelaySelectDialog.Duration, Unit> {
    override fun invoke(duration: RainDelaySelectDialog.Duration) {
        val changedParam = portParam?.copy()
        var changedDevice = fragment.subDevice?.copy() ?: return
        // Nothing is sent when either the port parameter or the fragment's sub-device is null.
        if (changedParam == null) {
            return
        }
        // the dialog's options delay watering by one, two or three days
        when (duration.ordinal) {
            0 -> {
                changedParam.rainDelayDate = T4Date.getT4DateAfterDays(1)
            }
            1 -> {
                changedParam.rainDelayDate = T4Date.getT4DateAfterDays(2)
            }
            2 -> {
                changedParam.rainDelayDate = T4Date.getT4DateAfterDays(3)
            }
        }
        // The port's entry in the device copy is replaced before the whole param string is sent.
        changedDevice.setPortParam(changedParam.paramByPort, fragment.port)
        // A missing home id or main-device iotId is sent as an empty string.
        fragment.getPresenter().setSubDeviceParam(
            Business.mHome?.hid ?: "",
            fragment.mid,
            fragment.mainDevice?.iotId ?: "",
            fragment.addr,
            changedDevice.param,
            duration
        )
    }
}
