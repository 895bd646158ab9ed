package com.lorrotor.homgar.bean

import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.constant.ProductModel
import logging.Logger
import app.data.store.LocalDataStore

/**
 * Holds one device's status values in fields whose names match the status ids the server sends
 * ("state", "softVer", "D<n>"). Fields are found by reflection, so renaming one makes updates for
 * that id fail with NoSuchFieldException and be skipped.
 */
class DeviceStatus() {
    private val TAG: String

    private val lock: Any

    private var connected: String?

    private var MID: String?

    private var timeStamp: Long

    private var onlineTimeStamp: Long

    // status id -> time of the last status that was taken over
    private var updateTime: HashMap<String, Long>

    // status id -> API time difference at the moment the status changed
    private val map: HashMap<String, String>

    init {
        TAG = this.javaClass.simpleName
        this.lock = Any()
        this.connected = "0"
        this.MID = ""
        this.timeStamp = 0
        this.onlineTimeStamp = 0L
        this.updateTime = HashMap<String, Long>()
        this.map = HashMap<String, String>()
    }

    fun updateValue(data: QueryDeviceStatus) {
        // All updates run under one lock, so two responses never interleave their reads and writes
        // of the same field or of updateTime.
        synchronized(lock) {
            for (param in data.subDeviceStatus) {
                try {
                    val subId = param.id
                    var isUpdate = false
                    if (subId == "state") {
                        val timeStamp = param.time
                        if (timeStamp != null && timeStamp > (updateTime[subId] ?: 0L)) {
                            val id = DeviceStatus::class.java.getDeclaredField(subId)
                            id.isAccessible = true
                            var connected = "0"
                            val newList: List<QueryDParam> = ArrayList()
                            for (queryDParam in data.subDeviceStatus) {
                                if (queryDParam.id == "connected") {
                                    (newList as ArrayList<QueryDParam>).add(queryDParam)
                                }
                            }
                            for (queryDParam in newList) {
                                // If several "connected" entries arrive, the last one wins. A null
                                // value counts as "0".
                                connected = if (queryDParam.value == null) "0" else queryDParam.value
                                this.connected = connected
                            }
                            val subDeviceInfo =
                                Business.getMainDeviceBean(Business.getDeviceList(), MID)
                            if (subDeviceInfo != null) {
                                if (ProductModel.isBleModel(subDeviceInfo.modelCode)) {
                                    val value = param.value
                                    // Only values with "#" at index 2 are read as BLE status.
                                    // Anything else is reset to the connection flag plus "0#".
                                    if (value != null && value.length > 0 && value.indexOf("#") == 2) {
                                        val result = checkBleEndTime(
                                            value,
                                            subDeviceInfo.pCode,
                                            subDeviceInfo.modelCode
                                        ) ?: value
                                        val s =
                                            if (id.get(this) is String) id.get(this) as String else null
                                        if (s == null || s.isEmpty()) {
                                            // The first character of the value is replaced by the
                                            // connection flag. For example, connected "1" and
                                            // result "05#ab" give "15#ab".
                                            val endTimeResult = result.substring(1, result.length)
                                            id.set(this, "$connected$endTimeResult")
                                            Logger.logError(
                                                TAG,
                                                "更新状态,localValue:$s,netValue:${param.value},result:$result"
                                            )
                                        } else {
                                            val result2 = dpStatusCheckTwiceStatus(
                                                result,
                                                s,
                                                subDeviceInfo.modelCode
                                            )
                                            // An unchanged status leaves the field as it is, but
                                            // the timestamps below are still advanced.
                                            if (result2 == s) {
                                                Logger.logError(
                                                    TAG,
                                                    "状态不变,丢弃这次状态变化:result:$result2"
                                                )
                                            } else {
                                                val endTimeResult =
                                                    result2.substring(1, result2.length)
                                                id.set(this, "$connected$endTimeResult")
                                                Logger.logError(
                                                    TAG,
                                                    "更新状态,localValue:$s,netValue:${param.value},result:$result2"
                                                )
                                            }
                                        }
                                    } else {
                                        id.set(this, connected + "0#")
                                    }
                                } else {
                                    // Non-BLE state is "<connected>,<value>", with "0,0" standing
                                    // in for a missing value.
                                    id.set(
                                        this,
                                        connected + "," + (param.value ?: "0,0")
                                    )
                                }
                                this.timeStamp = timeStamp
                                this.onlineTimeStamp = timeStamp
                            } else {
                                // Skipping here also skips the updateTime and map writes below, so
                                // the same state time is accepted again once the main device is
                                // known.
                                continue
                            }
                        } else {
                            // no newer state: rebuild it from the connection flag alone
                            val id = DeviceStatus::class.java.getDeclaredField(subId)
                            id.isAccessible = true
                            val newList = ArrayList<QueryDParam>()
                            for (queryDParam in data.subDeviceStatus) {
                                if (queryDParam.id == "connected") {
                                    newList.add(queryDParam)
                                }
                            }
                            for (queryDParam in newList) {
                                val connected = queryDParam.value ?: "0"
                                this.connected = connected
                                val subDeviceInfo =
                                    Business.getMainDeviceBean(Business.getDeviceList(), MID)
                                if (subDeviceInfo != null) {
                                    if (ProductModel.isBleModel(subDeviceInfo.modelCode)) {
                                        id.set(this, connected + "0#")
                                    } else {
                                        id.set(this, connected + ",0,0")
                                    }
                                    this.onlineTimeStamp = queryDParam.time ?: 0L
                                }
                            }
                        }
                        // This runs for both branches, so the stored time takes this param's time
                        // even when it was not newer, and 0 when it has none.
                        updateTime[subId] = param.time ?: 0L
                        map[subId] = Business.apiTimeDiff.toString()
                    } else {
                        // Only "softVer" and "D"-prefixed ids are handled. Any other id is ignored
                        // and gets no entry in updateTime.
                        if (!subId.startsWith("D") && subId != "softVer") {
                            continue
                        }
                        val timeStamp = param.time
                        // A param without a time, or not newer than the last one taken over, is
                        // dropped.
                        if (timeStamp == null || timeStamp <= (updateTime[subId] ?: 0L)) {
                            continue
                        }

                        val id = DeviceStatus::class.java.getDeclaredField(subId)
                        id.isAccessible = true
                        if (subId == "softVer") {
                            // The field is set even to null. The main device is only updated and
                            // saved when the version is non-empty.
                            id.set(this, param.value)
                            val value = param.value
                            if (value != null && value.length > 0) {
                                val mainDeviceBean = Business.getMainDevice(MID)
                                if (mainDeviceBean != null) {
                                    mainDeviceBean.softVer = param.value
                                    Business.updateMainDevice(mainDeviceBean)
                                    LocalDataStore.saveDevice(mainDeviceBean)
                                }
                            }
                            isUpdate = true
                        } else {
                            val paramId = param.id
                            // Every "D" is removed before parsing, so "D3" gives sub device 3. A
                            // bare "D" gives "" and fails to parse.
                            val s1 = paramId.replace("D", "")
                            val i = Integer.parseInt(s1)
                            val subDeviceInfo =
                                Business.getSubDevice(MID, i)
                            // When no sub device is found, both codes become -1, which never
                            // matches a timer model.
                            val code = subDeviceInfo?.pcode ?: -1
                            val modelCode = subDeviceInfo?.modelCode ?: -1
                            // The six timer models take the timer path below. All other devices
                            // are compared or stored directly.
                            if (code != ProductModel.firstTimerModel().pCode &&
                                code != ProductModel.secondTimerModel().pCode &&
                                code != ProductModel.thirdTimerModel().pCode &&
                                code != ProductModel.fourthTimerModel().pCode &&
                                code != ProductModel.fifthTimerModel().pCode &&
                                code != ProductModel.sixthTimerModel().pCode
                            ) {
                                if (Business.isNormalDpDevice(code, modelCode)) {
                                    if (param.value != null) {
                                        val checkBleEndTimeResult =
                                            checkBleEndTime(param.value, code, subDeviceInfo!!.modelCode)
                                        val result = checkBleEndTimeResult ?: param.value
                                        val s =
                                            if (id.get(this) is String) id.get(this) as String else null
                                        val result2 =
                                            dpStatusCheckTwiceStatus(
                                                result,
                                                s,
                                                subDeviceInfo.modelCode
                                            )
                                        if (s == null || s.isEmpty()) {
                                            id.set(this, result2)
                                            Logger.logError(
                                                TAG,
                                                "更新状态,localValue:$s,netValue:${param.value},result:$result2"
                                            )
                                            isUpdate = true
                                        } else if (result2 == s) {
                                            Logger.logError(
                                                TAG,
                                                "状态不变,丢弃这次状态变化:result:$result2"
                                            )
                                            isUpdate = false
                                        } else {
                                            id.set(this, result2)
                                            Logger.logError(
                                                TAG,
                                                "更新状态,localValue:$s,netValue:${param.value},result:$result2"
                                            )
                                            isUpdate = true
                                        }
                                    } else {
                                        // A null value still counts as an update, though the field
                                        // is left unchanged.
                                        isUpdate = true
                                    }
                                } else {
                                    val value = param.value
                                    id.set(this, value)
                                    isUpdate = true
                                }
                            } else {
                                val value = param.value
                                // Timer values not in "xx#" form are "<head>;<entries>". The
                                // entries are "|"-separated and each is a ","-separated list.
                                // Index 0 is the state, 3 the end time and 4 the duration in
                                // seconds.
                                if (value == null || value.indexOf("#") != 2) {
                                    val params: ArrayList<String> =
                                        param.value?.split(";")?.toCollection(ArrayList()) ?: ArrayList()
                                    // true once the field was written from the checked list
                                    var handled = false
                                    if (params.size >= 2) {
                                        val tempParams = params[1].split("|").toCollection(ArrayList())
                                        params[1] = ""
                                        for (m in 0 until tempParams.size) {
                                            val status = tempParams[m].split(",").toCollection(ArrayList())
                                            // expired entries are reset, end times beyond their duration are capped
                                            if (status.size >= 5) {
                                                val now = System.currentTimeMillis() / 1000
                                                val paramTimeDiff = getParamTimeDiff(i)
                                                val state = status[0].toInt()
                                                // The end time is shifted by the sub device's time
                                                // difference to compare it with local seconds.
                                                val endTime = status[3].toLong() - paramTimeDiff
                                                val duration = status[4].toInt()
                                                // For example, with now 1000, an active entry whose
                                                // shifted end is 999 or earlier is reset to state,
                                                // end and duration 0.
                                                if (state != 0 && endTime <= now - 1L) {
                                                    status[0] = "0"
                                                    status[3] = "0"
                                                    status[4] = "0"
                                                    var s = ""
                                                    for (j in 0 until status.size) {
                                                        s += if (j == status.size - 1) status[j] else status[j] + ","
                                                    }
                                                    tempParams[m] = s
                                                } else if (state != 0) {
                                                    val durationSeconds = duration.toLong()
                                                    if (endTime - now > durationSeconds) {
                                                        // The cap is stored back in the device's own time.
                                                        // For example, with now 1000, diff 50, raw end 2100
                                                        // and duration 600, the shifted end 2050 is 1050 s
                                                        // away, so the end becomes 1000+600+50 = 1650.
                                                        status[3] = (now + durationSeconds + paramTimeDiff).toString()
                                                        var s = ""
                                                        for (j in 0 until status.size) {
                                                            s += if (j == status.size - 1) status[j] else status[j] + ","
                                                        }
                                                        tempParams[m] = s
                                                    }
                                                }
                                            }
                                            // The entries are joined again with "|", with no
                                            // trailing separator.
                                            if (m == tempParams.size - 1) {
                                                params[1] = params[1] + tempParams[m]
                                            } else {
                                                params[1] = params[1] + tempParams[m] + "|"
                                            }
                                        }
                                        isUpdate = true
                                        // Only the first two ";" parts are kept in the rebuilt
                                        // value.
                                        val newValue = params[0] + ";" + params[1]
                                        val s =
                                            if (id.get(this) is String) id.get(this) as String else null
                                        if (s != null && s.isNotEmpty()) {
                                            // When a value is already stored, checkEndTime decides
                                            // what is kept. An equal result is logged and not
                                            // flagged as an update.
                                            val result2 = checkEndTime(s, newValue)
                                            if (result2 == s) {
                                                Logger.logError(
                                                    TAG,
                                                    "状态不变,丢弃这次状态变化:result:$result2"
                                                )
                                                isUpdate = false
                                            } else {
                                                id.set(this, result2)
                                                Logger.logError(
                                                    TAG,
                                                    "更新状态,localValue:$s,netValue:${param.value},result:$result2"
                                                )
                                            }
                                            handled = true
                                        }
                                    } else {
                                        isUpdate = true
                                    }
                                    // Reached when there were fewer than two parts or nothing was
                                    // stored yet. In both cases the unchanged param value is
                                    // written.
                                    if (!handled) {
                                        id.set(this, param.value)
                                    }
                                } else {
                                    // Timer values in "xx#" form take the same end-time check and
                                    // comparison as the normal DP devices.
                                    val result =
                                        checkBleEndTime(value, code, subDeviceInfo!!.modelCode) ?: value
                                    val s =
                                        if (id.get(this) is String) id.get(this) as String else null
                                    val result2 =
                                        dpStatusCheckTwiceStatus(
                                            result,
                                            s,
                                            subDeviceInfo.modelCode
                                        )
                                    if (s == null || s.isEmpty()) {
                                        id.set(this, result2)
                                        Logger.logError(
                                            TAG,
                                            "更新状态,localValue:$s,netValue:${param.value},result:$result2"
                                        )
                                        isUpdate = true
                                    } else if (result2 == s) {
                                        Logger.logError(
                                            TAG,
                                            "状态不变,丢弃这次状态变化:result:$result2"
                                        )
                                        isUpdate = false
                                    } else {
                                        id.set(this, result2)
                                        Logger.logError(
                                            TAG,
                                            "更新状态,localValue:$s,netValue:${param.value},result:$result2"
                                        )
                                        isUpdate = true
                                    }
                                }
                            }
                        }
                        // The time is recorded even when the value was discarded as unchanged. The
                        // time difference is stored only when the field really changed.
                        updateTime[subId] = timeStamp
                        if (isUpdate) {
                            map[subId] = Business.apiTimeDiff.toString()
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
        }
    }
}
