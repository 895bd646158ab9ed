/*
 * On each call, reports whether the bound device's connection state is SUC; any other state gives
 * false.
 */
package com.lorrotor.homgar.service

import com.lorrotor.homgar.bean.BleDeviceInfo

internal class ConnectedStateCheck(private val info: BleDeviceInfo) : () -> Boolean {
    override fun invoke(): Boolean {
        return info.connectState == BleDeviceInfo.BleDeviceConnState.SUC
    }
}
