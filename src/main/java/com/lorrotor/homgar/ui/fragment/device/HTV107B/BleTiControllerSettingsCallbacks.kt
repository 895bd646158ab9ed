package com.lorrotor.homgar.ui.fragment.device.HTV107B

import app.text.ToastUtil
import app.ui.adapter.UtilityHelper
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.bean.ControllerPortParam
import com.lorrotor.homgar.bean.SubDevice
import com.lorrotor.homgar.ui.widget.dialog.EditDialog
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import app.text.TextManager
import text.StringKey

// The dialog callbacks of BleTiControllerSettingsFragment. Edits go into its working copy
// (controllerDevice); the save button sends them.

/** Leaving without saving: the prompt closes and the screen is left. */
class DiscardCallback(private val fragment: BleTiControllerSettingsFragment) : (HintDialog) -> Unit {
    override fun invoke(dialog: HintDialog) {
        dialog.dismiss()
        fragment.popBackStack()
    }
}

/** Saving from the leave prompt: the same path as the save button. */
class SaveCallback(private val fragment: BleTiControllerSettingsFragment) : (HintDialog) -> Unit {
    override fun invoke(dialog: HintDialog) {
        dialog.dismiss()
        fragment.syncSettingsWithDevice()
    }
}

/** A new name: an empty one is refused with the input hint and the dialog stays open. */
class NameCallback(private val fragment: BleTiControllerSettingsFragment) : (EditDialog, String) -> Unit {
    override fun invoke(dialog: EditDialog, value: String) {
        if (value.isEmpty()) {
            ToastUtil.showShortToast(TextManager.TextLookup.getText(StringKey.DEVICE_NAME_INPUT_HINT))
            return
        }
        fragment.controllerDevice?.name = value
        fragment.tvName.text = value
        dialog.dismiss()
    }
}

/** The chosen RF power; only a change is written into the controller. */
class RfPowerCallback(
    private val power: Int,
    private val subDevice: SubDevice,
    private val fragment: BleTiControllerSettingsFragment
) : (Int) -> Unit {
    override fun invoke(selected: Int) {
        if (selected != power) {
            subDevice.setRFPower(selected)
            fragment.refreshRfPower()
        }
    }
}

/** The port 1 description (may be empty). */
class DescriptionCallback(
    private val device: SubDevice,
    private val fragment: BleTiControllerSettingsFragment
) : (EditDialog, String) -> Unit {
    override fun invoke(dialog: EditDialog, value: String) {
        device.setDescByPort(value, 1)
        fragment.tvDesc1.text = device.getDescByPort(1)
        dialog.dismiss()
    }
}

/** The port 2 description (may be empty). */
class Desc2Callback(private val fragment: BleTiControllerSettingsFragment) : (EditDialog, String) -> Unit {
    override fun invoke(dialog: EditDialog, value: String) {
        fragment.controllerDevice?.let { device ->
            device.setDescByPort(value, 2)
            fragment.tvDesc2.text = device.getDescByPort(2)
        }
        dialog.dismiss()
    }
}

/**
 * The default watering duration of one port. A zero duration is refused with the short-duration
 * hint; otherwise it goes into the port's param (a port without a param keeps none).
 */
open class DurationCallback(
    private val portParam: ControllerPortParam?,
    private val controllerDevice: SubDevice,
    private val fragment: BleTiControllerSettingsFragment,
    private val port: Int = 1
) : (Int) -> Unit {
    override fun invoke(duration: Int) {
        if (duration == 0) {
            UtilityHelper.dispatchResult(TextManager.TextLookup, StringKey.CONTROLLER_IRRIGATION_DURATION_SHORT_HINT)
            return
        }
        portParam?.duration = duration
        controllerDevice.setPortParam(portParam?.paramByPort ?: "", port)
        (if (port == 1) fragment.tvDuration1 else fragment.tvDuration2).text = portParam?.durationParam
    }
}

/** DurationCallback for port 2. */
class Duration2Callback(
    portParam: ControllerPortParam?,
    controllerDevice: SubDevice,
    fragment: BleTiControllerSettingsFragment
) : DurationCallback(portParam, controllerDevice, fragment, 2)

/**
 * Deleting the controller. Without a gateway (model code 0) the phone removes it over BLE;
 * otherwise the server deletes it. Either way the screen closes through deleteDevice.
 */
class DeleteCallback(private val fragment: BleTiControllerSettingsFragment) : (HintDialog) -> Unit {
    override fun invoke(dialog: HintDialog) {
        dialog.dismiss()
        val subDevice = fragment.subDevice
        if (fragment.mainDevice?.modelCode == 0 || subDevice == null) {
            fragment.deleteDevice(true)
        } else {
            fragment.presenter.deleteSubDevice(Business.mHome?.hid ?: "", fragment.deviceMid, subDevice.sid, subDevice.addr)
        }
    }
}
