package com.lorrotor.homgar.bean

import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.constant.ProductModel
import log.Logger

class DeviceStatus {
    private var onlineTimeStamp: Long = 0

    private val lock = Object()
    private val TAG = ""
    private var iotId: String = ""
    private var MID: String = ""
    private var connected: String = ""

    private var updateTime: HashMap<String, Long> = HashMap()

    private val map = HashMap<String, String>()

    /**
     * 设备状态更新
     * @param status : 新的设备状态
     * @return
     * 是否需要同步
     */
    fun updateStatus(status: DeviceStatus): Boolean {
        var needSync = false
        synchronized(lock) {
            val classFields = DeviceStatus::class.java.declaredFields
            // Reads the other status's own per-field times. Each field is judged by its own time,
            // not a single timestamp.
            val updateTimes = DeviceStatus::class.java.getDeclaredField("updateTime").get(status) as HashMap<String, Long>
            for (field in classFields.iterator()) {
                try {
                    field.setAccessible(true)
                    val fieldName = field.getName()
                    if (fieldName.startsWith("D") || fieldName == "softVer") { //设备状态
                        val statusTime = updateTimes[fieldName] ?: 0L
                        // An incoming value older than ours means the sender is stale, so a sync
                        // is requested, but only for fields starting with "D". An older softVer
                        // never triggers a sync.
                        if (statusTime < (updateTime[fieldName] ?: 0L)) {
                            if (fieldName.startsWith("D")) {
                                needSync = true
                                Logger.logError(TAG, "needSync:" + needSync + ", time:" + statusTime + ", updateTime[" + fieldName + "]:" + updateTime.get(fieldName))
                            }
                        }
                        // Older values are still taken over from a status of the same MID with another iotId
                        if (statusTime > (updateTime[fieldName] ?: 0L) || (status.iotId != iotId && status.MID == MID)) {
                            val value = field.get(status)
                            if (value == null) {
                                // A null field is skipped and its time is not recorded.
                                continue
                            }
                            DeviceStatus::class.java.getDeclaredField(fieldName).apply { isAccessible = true }.set(this, value as String)
                            updateTime.put(fieldName, statusTime)
                        }
                    } else if (fieldName == "state") { //设备在线状态
                        val stateTime = updateTimes[fieldName] ?: 0L
                        val mainDevice = Business.getMainDevice(MID)
                        val isMainDevice = mainDevice != null && mainDevice.pcode == ProductModel.mainDeviceModel().pCode
                        if (isMainDevice) {
                            if ((stateTime > (updateTime[fieldName] ?: 0L) || status.onlineTimeStamp > onlineTimeStamp)) {
                                val value = field.get(status)
                                if (value == null) {
                                    continue
                                }
                                val declaredField = DeviceStatus::class.java.getDeclaredField(fieldName)
                                val existValue = declaredField.get(this) as? String
                                if (existValue.isNullOrEmpty()) {
                                    declaredField.apply { isAccessible = true }.set(this, value as String)
                                } else {
                                    // The first character of the state is replaced by the current head or connection state
                                    val head = existValue!!.substring(0, 1).toInt()
                                    var newStatus = value as String
                                    if (head > 1) {
                                        newStatus = head.toString() + newStatus.substring(1)
                                    } else {
                                        if (status.connected == "1") {
                                            newStatus = connected + newStatus.substring(1)
                                        }
                                    }
                                    declaredField.apply { isAccessible = true }.set(this, newStatus)
                                }
                                updateTime.put(fieldName, stateTime)
                                onlineTimeStamp = status.onlineTimeStamp
                            }

                        } else {
                            // Non-main devices accept equal timestamps, so a repeat report still
                            // overwrites state. Main devices need a strictly newer time.
                            if ((stateTime >= (updateTime[fieldName] ?: 0L)
                                            || status.onlineTimeStamp >= onlineTimeStamp)) {
                                val value = field.get(status)
                                if (value == null) {
                                    continue
                                }
                                DeviceStatus::class.java.getDeclaredField(fieldName).apply { isAccessible = true }.set(this, value as String)
                                updateTime.put(fieldName, stateTime)
                                onlineTimeStamp = status.onlineTimeStamp
                            } else if (stateTime < (updateTime[fieldName] ?: 0L)) {
                                needSync = true
                                Logger.logError(TAG, "needSync:" + needSync + ", time:" + stateTime + ", updateTime[" + fieldName + "]:" + updateTime.get(fieldName))
                            }
                        }
                    } else if (fieldName == "connected") {
                        val mainDevice = Business.getMainDevice(MID)
                        val isMainDevice = mainDevice != null && mainDevice.pcode == ProductModel.mainDeviceModel().pCode
                        if (isMainDevice) {
                            val value = field.get(status)
                            // Only a main device takes over the connected flag. That flag is later
                            // used to rebuild the state's first character.
                            if (value != connected) {
                                connected = value as String
                            }
                        }
                    }
                } catch (e: IllegalArgumentException) {
                    e.printStackTrace()
                } catch (e: IllegalAccessException) {
                    e.printStackTrace()
                } catch (e: NoSuchFieldException) {
                    e.printStackTrace()
                }
            }
            // The iotId is adopted only when the MID matches.
            if (iotId != status.iotId) {
                if (MID == status.MID) {
                    iotId = status.iotId
                }
            }
            status.interrupt()
        }
        return needSync
    }
}
