/*
 * Runs when a device that failed to initialise has received no message in time. It logs the
 * device's connection state, then posts a BLE_EVENT_DISCONNECT_DEVICE event on the default
 * EventBus, targeted at "BleService" and carrying the device's did. The service is used only for
 * its log tag; the event does not go through its postToBus.
 */
package com.lorrotor.homgar.service

import app.text.Logger
import com.lorrotor.homgar.bean.BleDeviceInfo
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import org.greenrobot.eventbus.EventBus

internal class InitFailDisconnectTask(
    private val info: BleDeviceInfo,
    private val service: BleService
) : () -> Unit {
    override fun invoke() {
        val logTag = service.logTag
        Logger.logError(
            logTag, StringBuilder()
                .append("deviceState=")
                .append(info.connectState)
                .append(",init fail")
                .append(",receive msg outTime, disconnect")
                .toString()
        )
        val msg = EventMsg()
        msg.target = "BleService"
        msg.action = Action.BLE_EVENT_DISCONNECT_DEVICE
        msg.data1 = info.did
        EventBus.getDefault().post(msg)
    }
}
