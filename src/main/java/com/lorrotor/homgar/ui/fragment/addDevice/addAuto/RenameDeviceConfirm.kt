/*
 * Confirms a device rename: an empty value shows errorMessage and keeps the dialog open. Any other
 * value goes to the presenter's setDeviceName before the dialog closes, even when the name is
 * unchanged.
 */
package com.lorrotor.homgar.ui.fragment.addDevice.addAuto

import com.lorrotor.homgar.bean.BleAutoDeviceBean
import com.lorrotor.homgar.ui.widget.dialog.EditDialog
import app.device.BleDevicePresenter
import app.text.ToastUtil

internal class RenameDeviceConfirm(private val errorMessage: String, private val fragment: AddAutoMainFragment, private val bean: BleAutoDeviceBean) : Function2<EditDialog, String, Unit> {
    override fun invoke(dialog: EditDialog, value: String) {
        if (value.length == 0) {
            ToastUtil.showShortToast(errorMessage)
        } else {
            (fragment.presenter as BleDevicePresenter).setDeviceName(bean, value)
            dialog.dismiss()
        }
    }
}
