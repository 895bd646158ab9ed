/*
 * Returns true when no add is in progress, or when the water value is already read. In the second
 * case it either reports attributes through a permission-gated ReportAttributeAction or opens the
 * gateway dialog. It returns false otherwise.
 */
package com.lorrotor.homgar.ui.fragment.addDevice.addAuto

import com.lorrotor.homgar.bean.BleAutoDeviceBean
import permission.PermissionHelper

internal class ReadWaterCheck(private val bean: BleAutoDeviceBean, private val fragment: AddAutoMainFragment) : Function0<Boolean> {
    override fun invoke(): Boolean {
        if (fragment.addNowPosition == null) return true
        if (bean.isAlreadyReadWater) {
            if (bean.isWaitReportWater) {
                PermissionHelper.execute(fragment.appContext, ReportAttributeAction(bean, fragment))
            } else {
                fragment.showSelectGatewayDialog(bean, 0)
            }
            return true
        }
        return false
    }
}
