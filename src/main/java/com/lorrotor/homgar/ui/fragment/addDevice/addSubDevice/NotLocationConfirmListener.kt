package com.lorrotor.homgar.ui.fragment.addDevice.addSubDevice

import com.lorrotor.homgar.ui.widget.dialog.HintDialog

/**
 * Confirm of the "home has no location" hint: the hint closes and the guide screen stays, so
 * nothing is added until the home has a location.
 */
class NotLocationConfirmListener(private val fragment: AddChildDeviceGuideFragment) : (HintDialog) -> Unit {
    override fun invoke(dialog: HintDialog) {
        if (dialog.isShowing) dialog.dismiss()
    }
}
