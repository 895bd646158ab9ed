package com.lorrotor.homgar.ui.fragment.device.HTV124B

import com.lorrotor.homgar.ui.widget.dialog.HintDialog

/**
 * "Save" of BleControllerSettingsFragment's save prompt: the edits are sent as the save button
 * sends them; the screen closes when the presenter reports success.
 */
class SaveListener(private val fragment: BleControllerSettingsFragment) : (HintDialog) -> Unit {
    override fun invoke(dialog: HintDialog) {
        BleControllerSettingsFragment.saveChanges(fragment)
    }
}
