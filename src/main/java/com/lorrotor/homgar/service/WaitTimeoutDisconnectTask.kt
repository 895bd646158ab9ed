/*
 * Runs when a wait period ends with no message. It logs this, then posts a
 * BLE_EVENT_DISCONNECT_DEVICE event carrying the device's did, targeted at "BleService", on the
 * default EventBus. The service supplies only the log tag.
 */
package com.lorrotor.homgar.service

import app.text.Logger
import com.lorrotor.homgar.bean.BleDeviceInfo
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import org.greenrobot.eventbus.EventBus

internal class WaitTimeoutDisconnectTask(
    private val info: BleDeviceInfo,
    private val service: BleService
) : () -> Unit {
    override fun invoke() {
        val logTag = service.logTag
        Logger.logError(logTag, "mBleTemporarilyConnUtils wait event no msg, is over, disconnect")
        val msg = EventMsg()
        msg.target = "BleService"
        msg.action = Action.BLE_EVENT_DISCONNECT_DEVICE
        msg.data1 = info.did
        EventBus.getDefault().post(msg)
    }
}
