/*
 * When called, sends through the service's postToBus the same attribute-success event as
 * AttributeSuccessPublisher: device did as target, device info in data1, true in data2.
 */
package com.lorrotor.homgar.service

import com.lorrotor.homgar.bean.BleDeviceInfo
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg

internal class AttributeSuccessPublisherCopy(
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
