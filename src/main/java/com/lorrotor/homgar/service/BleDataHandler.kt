/*
 * A byte-array callback that passes each array it receives, with the bound device info, to the
 * service's writeBytes.
 */
package com.lorrotor.homgar.service

import com.lorrotor.homgar.bean.BleDeviceInfo

internal class BleDataHandler(
    private val info: BleDeviceInfo,
    private val service: BleService
) : (ByteArray) -> Unit {
    override fun invoke(data: ByteArray) {
        service.writeBytes(info, data)
    }
}
