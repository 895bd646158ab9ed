package com.lorrotor.homgar.ui.fragment.device.HTP115FRF

import com.lorrotor.homgar.bean.PumpParam
import com.lorrotor.homgar.bean.SubDevice
import com.lorrotor.homgar.ui.widget.dialog.EditDialog
import com.lorrotor.homgar.ui.widget.dialog.HintDialog

/**
 * Confirm of the rename dialog: the name goes into the edited device, which the page saves on
 * leaving. An empty name keeps the dialog open.
 */
class RenameCallback(private val fragment: HTP115FRFSettingsFragment) : (EditDialog, String) -> Unit {
    override fun invoke(dialog: EditDialog, name: String) {
        if (name.isEmpty()) return
        fragment.subDevice?.name = name
        fragment.refreshViews()
        dialog.dismiss()
    }
}

/**
 * The picked watering duration (seconds) goes into the pump param of the edited device, port 1
 * as the other pump settings of this page; an unreadable param starts from the defaults.
 */
class DurationCallback(
    private val pumpParam: PumpParam?,
    private val subDevice: SubDevice,
    private val fragment: HTP115FRFSettingsFragment
) : (Int) -> Unit {
    override fun invoke(seconds: Int) {
        val param = pumpParam ?: PumpParam()
        param.duration = seconds
        subDevice.setPortParam(param.getParam(), 1)
        fragment.refreshViews()
    }
}

/** Confirm of the delete hint: deletes the pump; the page closes once the server agrees. */
class DeleteCallback(private val fragment: HTP115FRFSettingsFragment) : (HintDialog) -> Unit {
    override fun invoke(dialog: HintDialog) {
        dialog.dismiss()
        fragment.disposable = fragment.getPresenter().deleteSubDevice(fragment.mid, fragment.addr)
    }
}
