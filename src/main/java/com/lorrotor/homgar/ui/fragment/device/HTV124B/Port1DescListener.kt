package com.lorrotor.homgar.ui.fragment.device.HTV124B

import com.lorrotor.homgar.bean.SubDevice
import com.lorrotor.homgar.ui.widget.dialog.EditDialog

/**
 * The description typed for port 1 goes into the edited copy (an empty one clears it) and is
 * shown.
 */
class Port1DescListener(
    private val subDevice: SubDevice,
    private val fragment: BleControllerSettingsFragment
) : (EditDialog, String) -> Unit {
    override fun invoke(dialog: EditDialog, value: String) {
        subDevice.setDescByPort(value, 1)
        fragment.refreshPortViews()
        dialog.dismiss()
    }
}
