/*
 * Handles confirmation of the name edit dialog. An empty value shows errorMessage as a toast and
 * keeps the dialog open. A changed name is sent to the presenter's setDeviceName, while an
 * unchanged one calls onDeviceUpdated with an empty string. In both of these cases the dialog is
 * dismissed.
 */
package com.lorrotor.homgar.ui.fragment.addDevice.addAuto

import com.lorrotor.homgar.bean.BleAutoDeviceBean
import com.lorrotor.homgar.ui.widget.dialog.EditDialog
import app.device.BleDevicePresenter
import app.text.ToastUtil

internal class EditNameConfirm(private val errorMessage: String, private val currentName: String, private val fragment: AddAutoMainFragment, private val bean: BleAutoDeviceBean) : Function2<EditDialog, String, Unit> {
    override fun invoke(dialog: EditDialog, value: String) {
        if (value.length == 0) {
            ToastUtil.showShortToast(errorMessage)
        } else {
            if (value != currentName) {
                (fragment.presenter as BleDevicePresenter).setDeviceName(bean, value)
            } else {
                fragment.onDeviceUpdated(bean, "")
            }
            dialog.dismiss()
        }
    }
}
