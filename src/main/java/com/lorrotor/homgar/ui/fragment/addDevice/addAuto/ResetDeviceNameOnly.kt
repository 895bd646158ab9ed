/*
 * Calls onDeviceUpdated for bean with an empty string, the same call ResetDeviceName makes.
 */
package com.lorrotor.homgar.ui.fragment.addDevice.addAuto

import com.lorrotor.homgar.bean.BleAutoDeviceBean

internal class ResetDeviceNameOnly(private val bean: BleAutoDeviceBean, private val fragment: AddAutoMainFragment) : Function0<Unit> {
    override fun invoke() {
        fragment.onDeviceUpdated(bean, "")
    }
}
