package com.lorrotor.homgar.ui.fragment.device.HTV124B

import com.lorrotor.homgar.ui.widget.dialog.EditDialog

/**
 * The name typed for the controller goes into the edited copy and is shown; an empty name is not
 * taken and the dialog stays open. Nothing is sent before the screen is saved.
 */
class NameListener(private val fragment: BleControllerSettingsFragment) : (EditDialog, String) -> Unit {
    override fun invoke(dialog: EditDialog, value: String) {
        if (value.isEmpty()) {
            return
        }
        fragment.editSubDevice?.name = value
        fragment.refreshPortViews()
        dialog.dismiss()
    }
}
