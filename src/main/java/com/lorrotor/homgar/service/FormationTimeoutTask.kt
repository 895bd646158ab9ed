/*
 * Runs when a device's formation-message timer expires. It logs the did, calls the optional
 * callback, then removes the message from that device's queue.
 */
package com.lorrotor.homgar.service

import app.text.Logger
import timer.TimeoutCallback

internal class FormationTimeoutTask(
    private val service: BleService,
    private val queue: BleService.DeviceMsgQueue,
    private val callback: TimeoutCallback?
) : () -> Unit {
    override fun invoke() {
        val logTag = service.logTag
        Logger.logError(
            logTag, "FormationMsg Timer overtime did=${queue.device.did}"
        )
        callback?.onTimeout()
        queue.removeMsg()
    }
}
