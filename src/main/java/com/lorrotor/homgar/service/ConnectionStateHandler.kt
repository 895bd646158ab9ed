/*
 * Reacts to a connection change by deciding whether to post a connect-scan event for a device
 * still in WAIT. On connect it uses the did that sensorDirectConnUtils reports as current. On
 * disconnect, and only while no direct connection is in progress, it claims the monitor's pending
 * did under the monitor's lock.
 */
package com.lorrotor.homgar.service

import app.text.Logger
import com.lorrotor.homgar.HomgarApp
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.bean.BleDeviceInfo
import com.lorrotor.homgar.ui.activity.MainActivity

internal class ConnectionStateHandler(private val service: BleService) : (Boolean) -> Unit {
    override fun invoke(connected: Boolean) {
        if (connected) {
            val did = Business.sensorDirectConnUtils.currentDid()
            val match = service.deviceInfos.firstOrNull { it.did == did }
            if (match != null && match.connectState == BleDeviceInfo.BleDeviceConnState.WAIT) {
                // The device is marked as connecting before the scan event is posted.
                Business.sensorDirectConnUtils.markConnecting(did)
                BleService.postConnectScanEvent(service, match.did)
            }
        } else if (!Business.sensorDirectConnUtils.isConnecting){
            val tracker = service.bleMonitor
            // A pending device is only handed out once, and only while MainActivity is in front
            val didToConnect = synchronized(tracker.lock) {
                if (HomgarApp.instance().getTopActivity() !is MainActivity) {
                    ""
                } else if (!tracker.connStarted && tracker.did.isNotEmpty()) {
                    Logger.logError(tracker.tag, "startConnDevice, did=" + tracker.did)
                    // Set inside the lock, so any later call sees connStarted and gets an empty
                    // did.
                    tracker.connStarted = true
                    tracker.did
                } else {
                    ""
                }
            }
            // An empty did means nothing was claimed; the scan is also skipped while
            // connectedDevices2 holds any device.
            if (didToConnect.isNotEmpty() && service.connectedDevices2.isEmpty()) {
                val match = service.deviceInfos.firstOrNull { it.did == didToConnect }
                if (match != null && match.connectState == BleDeviceInfo.BleDeviceConnState.WAIT) {
                    BleService.postConnectScanEvent(service, match.did)
                }
            }
        }
    }
}
