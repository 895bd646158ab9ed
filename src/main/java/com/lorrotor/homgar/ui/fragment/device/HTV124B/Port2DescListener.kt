package com.lorrotor.homgar.ui.fragment.device.HTV124B

import com.lorrotor.homgar.ui.widget.dialog.EditDialog

/**
 * The description typed for port 2 goes into the screen's edited copy (an empty one clears it)
 * and is shown.
 */
class Port2DescListener(private val fragment: BleControllerSettingsFragment) : (EditDialog, String) -> Unit {
    override fun invoke(dialog: EditDialog, value: String) {
        fragment.editSubDevice?.setDescByPort(value, 2)
        fragment.refreshPortViews()
        dialog.dismiss()
    }
}
