package com.lorrotor.homgar.bean

import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.constant.ProductModel
import java.lang.reflect.Field
import java.math.BigDecimal
import log.Logger
import app.data.store.LocalDataStore

/**
 * Holds the latest status of one device (MID), copied by reflection from RecDeviceStatus into the
 * fields of this class that share the same name.
 */
class DeviceStatus {
    private val TAG = DeviceStatus::class.java.name

    private val lock = Any()

    var updateTime = HashMap<String, Long>()
    val map = HashMap<String, String>()
    var MID: String? = null
    private var connected: String? = null
    var onlineTimeStamp: Long = 0

    fun updateValue(data: RecDeviceStatus) {
        // Holds one lock over the whole pass so that field values, updateTime and map change
        // together for a given RecDeviceStatus.
        synchronized(lock) {
            for (field: Field
                in RecDeviceStatus::class.java.declaredFields.iterator()
            ) {
                try {
                    field.setAccessible(true)
                    val fieldName = field.getName()
                    // Only fields named D…, state and softVer are copied, and each of them must
                    // hold a DParam.
                    if (fieldName.startsWith("D")
                        || (fieldName == "state") || (fieldName == "softVer")
                    ) {
                        val value = field.get(data)
                        if (value == null) {
                            continue
                        }
                        val dParam = value as DParam
                        Logger.logError(
                            TAG,
                            fieldName + "  dParam.time:" + dParam.time
                                    + ", updateTime:" + updateTime.get(fieldName).toString()
                        )
                        // Drops a value whose time is not newer than the last one accepted for
                        // that field. A field never seen before counts as time 0.
                        if (dParam.time <= (updateTime.get(fieldName) ?: 0L)) {
                            continue
                        }
                        // true when the stored status was kept, so the time offset is not refreshed
                        var unchanged = false
                        // A name with no matching field here throws NoSuchFieldException, which is
                        // caught. That field is then skipped without touching updateTime, and the
                        // loop goes on to the next field.
                        val fParam = DeviceStatus::class.java.getDeclaredField(fieldName)
                        fParam.setAccessible(true)
                        if (fieldName == "state") {
                            // With no main device, state is skipped entirely, so onlineTimeStamp
                            // and updateTime stay as they were.
                            var mainDevice = Business.getMainDeviceBean(Business.getDeviceList(), MID)
                                ?: continue

                            if (ProductModel.isBleModel(mainDevice.modelCode)) {
                                var result: String = dParam.value
                                val finalResult = checkBleEndTime(
                                    result,
                                    mainDevice.pcode,
                                    mainDevice.modelCode
                                )
                                if (finalResult != null) {
                                    result = finalResult
                                }
                                val localValue = fParam[this]
                                val localValue1 =
                                    if (localValue is String) localValue else null

                                if (localValue1 == null || localValue1.isEmpty()) {
                                    fParam.set(this, result)
                                    Logger.logError(
                                        TAG,
                                        "更新状态" + ",localValue:" + localValue1 + ",netValue:" + dParam.value + ",result:" + result
                                    )
                                } else {
                                    if (Business.isBleSensor(mainDevice.pcode, mainDevice.modelCode)) {
                                        // The first character of the stored status must be a
                                        // digit. Otherwise NumberFormatException, an
                                        // IllegalArgumentException, is caught and this field is
                                        // skipped. Example: stored "2,…" with incoming "1,…" keeps
                                        // "2,…".
                                        val oldStatus = localValue1.substring(0, 1).toInt()

                                        if (oldStatus > 1) {
                                            result = oldStatus.toString() + result.substring(1)
                                        } else {
                                            if (connected == "1") {
                                                result = connected + result.substring(1)
                                            }
                                        }
                                    } else {
                                        result = dpStatusCheckTwiceStatus(result, localValue1, mainDevice.modelCode)
                                    }
                                    if (result == localValue1) {
                                        Logger.logError(TAG, "状态不变,丢弃这次状态变化:result:$result")
                                    } else {
                                        fParam.set(this, result)
                                        Logger.logError(
                                            TAG,
                                            "更新状态" + ",localValue:" + localValue1 + ",netValue:" + dParam.value + ",result:" + result
                                        )
                                    }
                                }
                            } else {
                                // For non-BLE main devices the raw value is stored behind a "1,"
                                // prefix, with no comparison.
                                fParam.set(this, "1," + dParam.value)
                            }
                            // Refreshed whenever state gets this far, even when the stored status
                            // was kept.
                            onlineTimeStamp = dParam.time.toLong()
                        } else if (fieldName == "softVer") {
                            fParam.set(this, dParam.value)
                            // An empty version is still stored in the field, but it is not written
                            // to the main device or saved locally.
                            if (dParam.value!!.length > 0) {
                                val mainDeviceBean: MainDevice? =
                                    Business.getMainDevice(MID)
                                if (mainDeviceBean != null) {
                                    mainDeviceBean.softVer = dParam.value
                                    Business.updateMainDevice(mainDeviceBean)
                                    LocalDataStore.saveDevice(mainDeviceBean)
                                }
                            }
                        } else {
                            // Strips every "D" to get the index, so "D12" gives 12. A non-numeric
                            // remainder throws NumberFormatException, which is caught.
                            val paramIndex = field.getName().replace("D", "").toInt()
                            val subDevice = Business.getSubDevice(MID, paramIndex)
                            // An unknown sub-device gets pcode -1, which matches none of the timer
                            // codes below.
                            val pcode = subDevice?.pcode ?: -1
                            val modelCode = subDevice?.modelCode ?: -1
                            if (pcode != ProductModel.timerModel().pCode
                                && pcode != ProductModel.hubTimerModel().pCode
                                && pcode != ProductModel.valveTimerModel().pCode
                                && pcode != ProductModel.tapTimerModel().pCode
                                && pcode != ProductModel.dripTimerModel().pCode
                            ) {
                                if (Business.isNormalDpDevice(pcode, modelCode)) {
                                    var result: String = dParam.value
                                    val finalResult = checkBleEndTime(
                                        result,
                                        pcode,
                                        subDevice!!.modelCode
                                    )
                                    if (finalResult != null) {
                                        result = finalResult
                                    }
                                    val localValue = fParam[this]
                                    val localValue1 =
                                        if (localValue is String) localValue else null
                                    result = dpStatusCheckTwiceStatus(result, localValue1, subDevice.modelCode)

                                    if (localValue1 == null || localValue1.isEmpty()) {
                                        fParam.set(this, result)
                                        Logger.logError(
                                            TAG,
                                            "更新状态" + ",localValue:" + localValue1 + ",netValue:" + dParam.value + ",result:" + result
                                        )
                                    } else if (result == localValue1) {
                                        Logger.logError(TAG, "状态不变,丢弃这次状态变化:result:$result")
                                        unchanged = true
                                    } else {
                                        fParam.set(this, result)
                                        Logger.logError(
                                            TAG,
                                            "更新状态" + ",localValue:" + localValue1 + ",netValue:" + dParam.value + ",result:" + result
                                        )
                                    }
                                } else {
                                    fParam.set(this, dParam.value)
                                }
                            } else if (dParam.value.indexOf("#") != 2) {
                                // value format: "status;timer|timer|...", each timer "state,_,_,endTime,cycle,..."
                                val params = ArrayList(dParam.value.split(";"))
                                var handled = false
                                if (params.size >= 2) {
                                    val tempParams = ArrayList(params[1].split("|"))
                                    params[1] = ""
                                    val size = tempParams.size
                                    for (m in 0 until size) {
                                        val status = ArrayList(tempParams[m].split(","))
                                        if (status.size >= 5) {
                                            // Worked example: status[3]=1000 with timeDiff=100
                                            // gives netWateringTime=900. At currentTime=901, 900
                                            // <= 900 holds, so the timer is cleared.
                                            val currentTime: Long = System.currentTimeMillis() / 1000
                                            val timeDiff: Long = getParamTimeDiff(paramIndex)
                                            val netTime: Int = status[0].toInt()
                                            val netWateringTime: Long = status[3].toLong() - timeDiff
                                            val netWateringCycle: Int = status[4].toInt()
                                            // An active timer whose end time has passed gets
                                            // fields 0, 3 and 4 reset to "0", while its other
                                            // fields are kept.
                                            if (netTime != 0 && netWateringTime <= currentTime - 1) {
                                                status[0] = "0"
                                                status[3] = "0"
                                                status[4] = "0"

                                                var neTimes1 = ""
                                                for (k in (0 until status.size)) {
                                                    neTimes1 += if (k == status.size - 1) status[k] else status[k] + ","
                                                }
                                                tempParams[m] = neTimes1
                                            } else if (netTime != 0 && (netWateringTime - currentTime) > netWateringCycle.toLong()) {
                                                status[3] = (currentTime + netWateringCycle + timeDiff).toString()

                                                var neTimes1 = ""
                                                for (k in (0 until status.size)) {
                                                    neTimes1 += if (k == status.size - 1) status[k] else status[k] + ","
                                                }
                                                tempParams[m] = neTimes1
                                            }
                                        }
                                        // Rejoins the timers with "|" in their original order.
                                        if (m == tempParams.size - 1) {
                                            params[1] = params[1] + tempParams[m]
                                        } else {
                                            params[1] = params[1] + tempParams[m] + "|"
                                        }
                                    }
                                    // Only the first two ";" sections are kept, and anything after
                                    // params[1] is dropped.
                                    val netValue = params[0] + ";" + params[1]
                                    val localValue = fParam[this]
                                    val localValue1 =
                                        if (localValue is String) localValue else null
                                    // With nothing stored yet, handled stays false and the raw
                                    // dParam.value is stored instead of the rewritten netValue.
                                    if (localValue1 != null && localValue1.isNotEmpty()) {
                                        val result = checkEndTime(localValue1, netValue)
                                        if (result == localValue1) {
                                            Logger.logError(TAG, "状态不变,丢弃这次状态变化:result:$result")
                                            unchanged = true
                                        } else {
                                            fParam.set(this, result)
                                            Logger.logError(
                                                TAG,
                                                "更新状态" + ",localValue:" + localValue1 + ",netValue:" + dParam.value + ",result:" + result
                                            )
                                        }
                                        handled = true
                                    }
                                }
                                if (!handled) {
                                    fParam.set(this, dParam.value)
                                }
                            } else {
                                var result: String = dParam.value
                                val finalResult = checkBleEndTime(
                                    result,
                                    pcode,
                                    subDevice!!.modelCode
                                )
                                if (finalResult != null) {
                                    result = finalResult
                                }
                                val localValue = fParam[this]
                                val localValue1 =
                                    if (localValue is String) localValue else null
                                result = dpStatusCheckTwiceStatus(result, localValue1, subDevice.modelCode)

                                if (localValue1 == null || localValue1.isEmpty()) {
                                    fParam.set(this, result)
                                    Logger.logError(
                                        TAG,
                                        "更新状态" + ",localValue:" + localValue1 + ",netValue:" + dParam.value + ",result:" + result
                                    )
                                } else if (result != localValue1) {
                                    fParam.set(this, result)
                                    Logger.logError(
                                        TAG,
                                        "更新状态" + ",localValue:" + localValue1 + ",netValue:" + dParam.value + ",result:" + result
                                    )
                                } else {
                                    Logger.logError(TAG, "状态不变,丢弃这次状态变化:result:$result")
                                    unchanged = true
                                }
                            }
                        }
                        Logger.logError(TAG, "timeDiff:" + data.timeDiff)
                        // Advanced even when the status was kept, so a later value with the same
                        // or an older time is rejected.
                        updateTime[fieldName] = dParam.time.toLong()
                        Logger.logError(
                            TAG,
                            fieldName + " time:" + updateTime[fieldName].toString()
                        )
                        if (!unchanged) {
                            // Offset in whole units, (dParam.time - now) / 1000 with half-up
                            // rounding away from zero. A difference of 2600 gives "3" and -1500
                            // gives "-2".
                            map[fieldName] = BigDecimal(((dParam.time - System.currentTimeMillis()).toDouble() / 1000))
                                .setScale(0, BigDecimal.ROUND_HALF_UP).toString()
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
