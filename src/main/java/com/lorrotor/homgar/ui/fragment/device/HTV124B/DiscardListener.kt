package com.lorrotor.homgar.ui.fragment.device.HTV124B

import com.lorrotor.homgar.ui.widget.dialog.HintDialog

/**
 * "Discard" of BleControllerSettingsFragment's save prompt: the dialog closes and the screen is
 * left without sending the edits.
 */
class DiscardListener(private val fragment: BleControllerSettingsFragment) : (HintDialog) -> Unit {
    override fun invoke(dialog: HintDialog) {
        dialog.dismiss()
        fragment.popBackStack()
    }
}
