/*
 * A no-argument callback that, when called, posts through the BLE service an event marking
 * attribute reception as successful, targeted at the device's did and carrying the device info.
 */
package com.lorrotor.homgar.service

import com.lorrotor.homgar.bean.BleDeviceInfo
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg

internal class AttributeSuccessPublisher(
    private val info: BleDeviceInfo,
    private val service: BleService
) : () -> Unit {
    override fun invoke() {
        val msg = EventMsg().apply {
            this.target = info.did
            this.action = Action.BLE_RECEIVER_ATTRIBUTE_SUC
            this.data1 = info
            this.data2 = true
        }
        service.postToBus(msg)
    }
}
