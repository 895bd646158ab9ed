/*
 * Opens the fragment's gateway selection dialog for bean, passing 0, the same call ReadWaterCheck
 * makes.
 */
package com.lorrotor.homgar.ui.fragment.addDevice.addAuto

import com.lorrotor.homgar.bean.BleAutoDeviceBean

internal class ResumeAddDevice(private val bean: BleAutoDeviceBean, private val fragment: AddAutoMainFragment) : Function0<Unit> {
    override fun invoke() {
        fragment.showSelectGatewayDialog(bean, 0)
    }
}
