package com.lorrotor.homgar.bean

import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.constant.ProductModel
import com.lorrotor.homgar.model.ShareStatusModel
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg

import events.EventDispatcher
import logging.Logger

// Status-update thread that periodically refreshes cached device states and
// broadcasts changes.
// Members used here but declared elsewhere in the class:
//   private fun checkBleEndTime(s: String, i: Int, i1: Int): String?
//   fun getParamTimeDiff(i: Int): Long
//   val MID: String
//   val TAG: String
//   val updateTime: HashMap<String, Long>
class DeviceStatus {
    /**
     * Guards the reflective reads and writes of the state fields; each whole pass over the fields
     * holds it.
     */
    private val lock = Any()

    var connected: String? = null

    /**
     * Makes a pass about once a second, ending expired timers and offline states in cached device
     * states.
     */
    inner class StatusUpdateThread : Thread() {
        var running = true

        /**
         * Clears running as well, so the loop also stops when the interrupt lands outside sleep,
         * after the current pass.
         */
        override fun interrupt() {
            super.interrupt()
            Logger.logError(TAG, "${this@DeviceStatus} interrupt")
            running = false
        }

        override fun run() {
            // This thread has no Runnable target, so the base run returns at once.
            super.run()
            while (running) {
                try {
                    synchronized(lock) {
                        var isChanged = false
                        // "state" holds the main device state, "D<n>" fields the sub-device states
                        val fields = this@DeviceStatus.javaClass.declaredFields.iterator()
                        while (fields.hasNext()) {
                            val f = fields.next()
                            // Needed to read and write the private state fields.
                            f.isAccessible = true
                            if (f.name == "state") {
                                Business.getMainDevice(MID)?.run {
                                    if (pcode == ProductModel.OFFLINE_NOTICE_HUB.pCode) {
                                        val update = updateTime[f.name]
                                        val state: String = f[this@DeviceStatus] as String
                                        if (update != null && state.isNotEmpty() && state.startsWith(
                                                "21#"
                                            )
                                        ) {
                                            val beijingTs = System.currentTimeMillis()
                                            // Converts local time to device time in milliseconds,
                                            // since apiTimeDiff is in seconds: with apiTimeDiff
                                            // 3600 this adds 3,600,000 ms.
                                            val deviceTs =
                                                beijingTs + Business.apiTimeDiff * 1000
                                            // no update for more than a minute
                                            if (deviceTs - update > 60_000) {
                                                // Replaces only the first character, so "21#..."
                                                // becomes "11#..." when connected is "1", otherwise
                                                // "01#...".
                                                val result: String =
                                                    if (this@DeviceStatus.connected == "1") {
                                                        this@DeviceStatus.connected + state.substring(1)
                                                    } else {
                                                        "0" + state.substring(1)
                                                    }
                                                f.set(this@DeviceStatus, result)
                                                isChanged = true
                                                Logger.logError(TAG, "离线通知,定时更新主设备状态,result:$result")
                                                val msg = EventMsg()
                                                msg.mode = "multi"
                                                msg.action = Action.BLE_RECEIVER_DISCONNECTED_DEVICE_SUC
                                                msg.data1 = did
                                                EventDispatcher.getInstance().dispatch(msg)
                                            }
                                        }
                                    } else if (modelCode == ProductModel.BLE_HUB_1.modelCode
                                        || modelCode == ProductModel.BLE_HUB_2.modelCode
                                        || modelCode == ProductModel.BLE_HUB_3.modelCode) {
                                        val state = f[this@DeviceStatus] as String
                                        val fixedState = checkBleEndTime(state, pcode, modelCode)
                                        if (fixedState == null || fixedState.isEmpty()) {
                                            // Leaves only the run block; the loop goes on with the
                                            // next field.
                                            return@run
                                        }
                                        f.set(this@DeviceStatus, fixedState)
                                        isChanged = true
                                        Logger.logError(TAG, "定时更新主设备状态,local:$state,result:$fixedState")
                                    }
                                }
                            } else if (f.name.startsWith("D")) {
                                // A null, empty or non-String field is skipped.
                                val tmp = f[this@DeviceStatus] as? String
                                if (tmp.isNullOrEmpty()) {
                                    continue
                                }
                                // "D12" gives 12; a name with other text throws
                                // NumberFormatException and ends this pass.
                                val deviceCode = Integer.parseInt(f.name.replace("D", ""))
                                val device =
                                    Business.getSubDevice(MID, deviceCode) ?: continue
                                val pCode = device.pcode
                                val modelCode = device.modelCode
                                if (pCode == ProductModel.MULTI_CHANNEL_1.pCode || pCode == ProductModel.MULTI_CHANNEL_2.pCode || pCode == ProductModel.MULTI_CHANNEL_3.pCode || pCode == ProductModel.MULTI_CHANNEL_4.pCode || pCode == ProductModel.MULTI_CHANNEL_5.pCode) {
                                    val old = f[this@DeviceStatus] as String

                                    // A state without '#' at index 2 is read as "head;ch|ch|..."
                                    // with comma-separated channel fields, for example
                                    // "x;1,a,b,1700000000,5".
                                    if (old.indexOf('#') != 2) {
                                        val chstrings = old.split(";")
                                        val tempArray = chstrings.toCollection(ArrayList())
                                        if (tempArray.size >= 2) {
                                            val tvstrings = tempArray[1].split("|")
                                            val tvArray = tvstrings.toCollection(ArrayList())
                                            for (ti in 0 until tvArray.size) {
                                                val strings = tvArray[ti].split(",")
                                                val array = strings.toCollection(ArrayList())
                                                if (array.size >= 5) {
                                                    val now = System.currentTimeMillis()
                                                    // Current time in seconds, the unit of the channel
                                                    // end times.
                                                    val max: Long = now / 1000
                                                    val paramTimeDiff: Long = getParamTimeDiff(deviceCode)
                                                    val statusBefore: Int = Integer.parseInt(array[0])
                                                    val tvEnd: Long = java.lang.Long.parseLong(array[3])
                                                    // The end time is in device time; subtracting the
                                                    // parameter offset brings it to the same base as
                                                    // max.
                                                    val tvEndGMT = tvEnd - paramTimeDiff
                                                    // channel still marked active although its end time has passed
                                                    if (statusBefore != 0 && tvEndGMT + 4 <= max - 1) {
                                                        // Status, end time and field 4 are zeroed; the other
                                                        // fields keep their values.
                                                        array[0] = "0"
                                                        array[3] = "0"
                                                        array[4] = "0"
                                                        var tvtmp = ""
                                                        for (j in 0 until array.size) {
                                                            tvtmp += (if (j == array.size - 1) array[j] else array[j] + ",")
                                                        }
                                                        tvArray[ti] = tvtmp
                                                        isChanged = true
                                                    }
                                                }
                                            }
                                            // The flag covers the whole pass, so this rebuild also
                                            // runs when only an earlier field changed, and it
                                            // keeps only the first two ';' segments.
                                            if (isChanged) {
                                                tempArray[1] = ""
                                                for (j in tvArray.indices) {
                                                    if (j == tvArray.size - 1) {
                                                        tempArray[1] = tempArray[1] + tvArray[j]
                                                    } else {
                                                        tempArray[1] = tempArray[1] + tvArray[j] + "|"
                                                    }
                                                }
                                                val s = "${tempArray[0]};${tempArray[1]}"
                                                f.set(this@DeviceStatus, s)
                                            }
                                        }
                                    } else {
                                        // States with '#' at index 2 are handled by the shared
                                        // end-time check instead.
                                        val fixedState: String? = checkBleEndTime(old, pCode, modelCode)
                                        if (fixedState == null || fixedState.isEmpty()) {
                                            continue
                                        }
                                        f.set(this@DeviceStatus, fixedState)
                                        isChanged = true
                                    }
                                } else if (pCode == ProductModel.SINGLE_CHANNEL_1.pCode) {
                                    if (modelCode == ProductModel.SINGLE_CHANNEL_1.modelCode
                                        || modelCode == ProductModel.SINGLE_CHANNEL_2.modelCode
                                        || modelCode == ProductModel.SINGLE_CHANNEL_3.modelCode) {
                                        val tDs: MutableList<String> =
                                            (f[this@DeviceStatus] as String).split(";").toCollection(ArrayList())
                                        if (tDs.size >= 2) {
                                            val ds: MutableList<String> =
                                                tDs[1].split(",").toCollection(ArrayList())
                                            if (ds.size >= 3) {
                                                val ts = java.lang.Long.parseLong(ds[2])
                                                // ds[2] is the end in device seconds; the state is
                                                // cut back to "head;" once that end is more than 4 s
                                                // past.
                                                if (ts < System.currentTimeMillis() / 1000 + getParamTimeDiff(
                                                        deviceCode
                                                    ) - 4
                                                ) {
                                                    f.set(this@DeviceStatus, "${tDs[0]};")
                                                    isChanged = true
                                                }
                                            }
                                        }
                                    } else if (Business.isNormalDpDevice(pCode, modelCode)) {
                                        val state = f[this@DeviceStatus] as String
                                        val fixedState = checkBleEndTime(state, pCode, modelCode)
                                        if (fixedState == null || fixedState.isEmpty()) {
                                            continue
                                        }
                                        f.set(this@DeviceStatus, fixedState)
                                        isChanged = true
                                    }
                                } else if (pCode == ProductModel.OFFLINE_NOTICE_SUB.pCode) {
                                    val update = updateTime[f.name]
                                    val state = f[this@DeviceStatus] as String
                                    // Sub-devices are always marked "0" here, whatever the
                                    // connection flag says.
                                    if (update != null && state.isNotEmpty() && state.startsWith("21#")) {
                                        val beijingTs = System.currentTimeMillis()
                                        val deviceTs =
                                            beijingTs + Business.apiTimeDiff * 1000
                                        if (deviceTs - update > 60_000) {
                                            val result: String = "0" + state.substring(1)
                                            f.set(this@DeviceStatus, result)
                                            // The new state goes to ShareStatusModel with the
                                            // device-time stamp; a null mid throws here and ends
                                            // this pass through the general handler.
                                            ShareStatusModel.updateStatus(
                                                device.mid!!,
                                                device.sid,
                                                result,
                                                deviceTs
                                            )
                                            val msg = EventMsg()
                                            msg.mode = "multi"
                                            msg.action = Action.BLE_RECEIVER_DISCONNECTED_DEVICE_SUC
                                            msg.data1 = device.did
                                            EventDispatcher.getInstance().dispatch(msg)
                                            isChanged = true
                                        }
                                    }
                                } else if (Business.isNormalDpDevice(pCode, modelCode)) {
                                    val state = f[this@DeviceStatus] as String
                                    val fixedState = checkBleEndTime(state, pCode, modelCode)
                                    if (fixedState == null || fixedState.isEmpty()) {
                                        continue
                                    }
                                    f.set(this@DeviceStatus, fixedState)
                                    isChanged = true
                                }
                            }
                        }
                        // One change event per pass, however many fields changed.
                        if (isChanged) {
                            val msg = EventMsg()
                            msg.mode = "multi"
                            msg.action = Action.UPDATE_STATUS_CHANGE
                            EventDispatcher.getInstance().dispatch(msg)
                        }
                        // Makes the synchronized block return Unit rather than the value of the
                        // if.
                        Unit
                    }

                    // Sleeps outside the lock, so other threads can update the fields between
                    // passes.
                    sleep(1000)
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                    // The exception clears the thread's interrupt flag, so the loop must stop
                    // through running.
                    running = false
                } catch (e: NumberFormatException) {
                    // This handler does not sleep, so the next pass starts at once.
                    Logger.logError(TAG, e.message)
                    e.printStackTrace()
                } catch (e: Exception) {
                    Logger.logError(TAG, e.message)
                    e.printStackTrace()
                    // An interrupt during this sleep is not caught by this try and ends the
                    // thread.
                    sleep(500)
                }
            }
        }
    }
}
