package com.lorrotor.homgar.ui.fragment.device.HTV124B

import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.ui.widget.dialog.HintDialog

/**
 * Confirms removing the controller: the prompt closes and the presenter deletes it; the screen
 * hears onDeleteResult. A missing home sends "" as its id.
 */
class DeleteListener(private val fragment: BleControllerSettingsFragment) : (HintDialog) -> Unit {
    override fun invoke(dialog: HintDialog) {
        dialog.dismiss()
        fragment.mPresenter.deleteSubDevice(
            Business.mHome?.hid ?: "",
            fragment.mid,
            fragment.subDevice?.sid,
            fragment.addr
        )
    }
}
