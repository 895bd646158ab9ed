package com.lorrotor.homgar.bean

import app.activity.ReactViewUtils
import app.helpers.TransformUtils
import app.text.DpCodec
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.response.RecDeviceDpModel
import com.lorrotor.homgar.constant.ProductModel
import com.lorrotor.homgar.utils.GlobalModelUtils
import java.lang.reflect.Field
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.abs

/**
 * Status of a main device (MID) and its sub-devices. Each D<n> holds the raw status string for
 * port n, and state holds the main device's combined status. Empty means nothing was reported.
 */
class DeviceStatus {

    private var D1: String = ""
    private var D7: String = ""
    private var D8: String = ""
    private var D57: String = ""
    private var D2: String = ""
    private var D3: String = "" //光感
    private var D4: String = "" //定时
    private var D5: String = "" //倒计时
    private var D6: String = "" //倒计时
    private var D9: String = ""
    private var D10: String = ""
    private var D11: String = ""
    private var D12: String = ""
    private var D13: String = "" //剩余流量
    private var D14: String = ""    //设备信息
    private var D17: String = ""    //石磨传动带， 用来做清洗提醒
    private var D18: String = "" //婴儿床的呼吸率/心率/OSA状态 FC 02 00 0a 97 78
    private var D19: String = "" //婴儿床 的三个预警设置 FC 01 00 04 //最新预警 + 5各预警
    private var D20: String = "" //婴儿床 DP20: 通用状态 00000000 25000064 000b 04 00
    private var D21: String = "" //床 BLE-OSA:测量进度 FC 02 03 0a 01 0c 00 00 00
    private var D22: String = ""
    private var D23: String = ""    //JRQ0-W-F离线概率 00000001
    private var D24: String = "" //婴儿床 BLE-OSA:测量指令 00
    private var D25: String = "" //纹理代码识别后的模式 00
    private var D36: String = ""
    private var D46: String = ""
    private var D53: String = ""
    private var D54: String = ""
    private var D98: String = ""
    private var D100: String = ""
    private var D101: String = ""
    private var D102: String = ""
    private var D103: String = ""
    private var D104: String = ""
    private var D105: String = ""
    private var D106: String = ""
    private var D107: String = ""
    private var D108: String = ""
    private var D109: String = ""
    private var D110: String = ""
    private var D111: String = ""
    private var D112: String = ""
    private var D113: String = ""
    private var D114: String = ""
    private var D115: String = ""
    private var D116: String = ""
    private var D117: String = ""
    private var MID: String = ""
    private var state: String = ""
    private var timeStamp: Long = 0
    private var paramTimeDiff: Long = 0

    fun getReportState(): String {
        // checkData rewrites this object's own fields, so building a report also stores the
        // corrected values.
        val checkData = checkData()
        var reportState = ""
        // A state of 21 to 4097 characters is sent alone as S. An empty state, or one outside that
        // range, falls back to listing every D field.
        reportState = if (!checkData.state.isNullOrEmpty()) {
            //如果state解析不成功，则拼接旧的数据上报
            if (checkData.state!!.length > 4097
                || checkData.state!!.length < 21
            ) {
                //老数据
                "MID=${checkData.MID}" +
                        ", T=${checkData.timeStamp}" +
                        ", D1=${checkData.D1}" +
                        ", D2=${checkData.D2}" +
                        ", D57=${checkData.D57}" +
                        ", D7=${checkData.D7}" +
                        ", D8=${checkData.D8}" +
                        ", D9=${checkData.D9}" +
                        ", D10=${checkData.D10}" +
                        ", D11=${checkData.D11}" +
                        ", D12=${checkData.D12}" +
                        ", D13=${checkData.D13}" +
                        ", D14=${checkData.D14}" +
                        ", D17=${checkData.D17}" +
                        ", D18=${checkData.D18}" +
                        ", D19=${checkData.D19}" +
                        ", D20=${checkData.D20}" +
                        ", D21=${checkData.D21}" +
                        ", D22=${checkData.D22}" +
                        ", D23=${checkData.D23}" +
                        ", D24=${checkData.D24}" +
                        ", D25=${checkData.D25}" +
                        ", D36=${checkData.D36}" +
                        ", D46=${checkData.D46}" +
                        ", D53=${checkData.D53}" +
                        ", D54=${checkData.D54}" +
                        ", D98=${checkData.D98}" +
                        ", D101=${checkData.D101}" +
                        ", D102=${checkData.D102}" +
                        ", D103=${checkData.D103}" +
                        ", D104=${checkData.D104}" +
                        ", D105=${checkData.D105}" +
                        ", D106=${checkData.D106}" +
                        ", D107=${checkData.D107}" +
                        ", D108=${checkData.D108}" +
                        ", D109=${checkData.D109}" +
                        ", D110=${checkData.D110}" +
                        ", D100=${checkData.D100}" +
                        ", D111=${checkData.D111}" +
                        ", D112=${checkData.D112}" +
                        ", D113=${checkData.D113}" +
                        ", D114=${checkData.D114}" +
                        ", D115=${checkData.D115}" +
                        ", D116=${checkData.D116}" +
                        ", D117=${checkData.D117}"
            } else {
                "MID=${checkData.MID}" +
                        ", T=${checkData.timeStamp}" +
                        ", S=${checkData.state}"
            }
        } else {
            //老数据
            "MID=${checkData.MID}" +
                    ", T=${checkData.timeStamp}" +
                    ", D1=${checkData.D1}" +
                    ", D2=${checkData.D2}" +
                    ", D57=${checkData.D57}" +
                    ", D7=${checkData.D7}" +
                    ", D8=${checkData.D8}" +
                    ", D9=${checkData.D9}" +
                    ", D10=${checkData.D10}" +
                    ", D11=${checkData.D11}" +
                    ", D12=${checkData.D12}" +
                    ", D13=${checkData.D13}" +
                    ", D14=${checkData.D14}" +
                    ", D17=${checkData.D17}" +
                    ", D18=${checkData.D18}" +
                    ", D19=${checkData.D19}" +
                    ", D20=${checkData.D20}" +
                    ", D21=${checkData.D21}" +
                    ", D22=${checkData.D22}" +
                    ", D23=${checkData.D23}" +
                    ", D24=${checkData.D24}" +
                    ", D25=${checkData.D25}" +
                    ", D36=${checkData.D36}" +
                    ", D46=${checkData.D46}" +
                    ", D53=${checkData.D53}" +
                    ", D54=${checkData.D54}" +
                    ", D98=${checkData.D98}" +
                    ", D101=${checkData.D101}" +
                    ", D102=${checkData.D102}" +
                    ", D103=${checkData.D103}" +
                    ", D104=${checkData.D104}" +
                    ", D105=${checkData.D105}" +
                    ", D106=${checkData.D106}" +
                    ", D107=${checkData.D107}" +
                    ", D108=${checkData.D108}" +
                    ", D109=${checkData.D109}" +
                    ", D110=${checkData.D110}" +
                    ", D100=${checkData.D100}" +
                    ", D111=${checkData.D111}" +
                    ", D112=${checkData.D112}" +
                    ", D113=${checkData.D113}" +
                    ", D114=${checkData.D114}" +
                    ", D115=${checkData.D115}" +
                    ", D116=${checkData.D116}" +
                    ", D117=${checkData.D117}"
        }
        return reportState
    }

    private fun dpStatusCheckTwiceStatus(
        oldStatus: String,
        newStatus: String?,
        modelCode: Int
    ): String {
        if (newStatus.isNullOrEmpty() || oldStatus.isEmpty()) {
            return oldStatus
        }
        try {
            val deviceModel = GlobalModelUtils.findModelByModelCode(modelCode)
            // Without DP definitions ports can't be located, so the old status stays. This also
            // keeps the dpList!! in getDpDeviceStatus from failing.
            if (deviceModel?.dpList.isNullOrEmpty()) {
                return oldStatus
            }
            //只保存DP状态区的字段
            var isAdd = 1
            var oldDpStatus: String
            if (oldStatus.indexOf("#") != -1) {
                // A status containing '#' is taken to have a three-character prefix. The character
                // at index 1 selects the layout ("1" means entries are matched by dpId), and the
                // DP data starts at index 3.
                isAdd = if (oldStatus.substring(1, 2) == "1") 1 else 0
                oldDpStatus = oldStatus.substring(3)
            } else {
                oldDpStatus = oldStatus
            }

            var newDpStatus: String = newStatus
            // The new status is parsed with the old status's layout flag, so both must share a
            // layout.
            if (newStatus.indexOf("#") != -1) {
                newDpStatus = newStatus.substring(3)
            }

            val oldStatusList = DpDeviceStatus.analyzeDpDeviceStatus(oldDpStatus, isAdd == 1)
            val newStatusList = DpDeviceStatus.analyzeDpDeviceStatus(newDpStatus, isAdd == 1)

            //新旧状态的事件时间相差不超过5秒时，用新的事件时间更新旧状态
            var isBleEqual = false
            for (p in 1..deviceModel!!.portNum) {
                val oldDpWKStatus =
                    getDpDeviceStatus(oldStatusList, deviceModel, isAdd == 1, DpStatusCode.WK_STATE, p)
                //预警状态
                val oldDpAlarmStatus = getDpDeviceStatus(oldStatusList, deviceModel, isAdd == 1, DpStatusCode.ALARM, p)

                val oldDpDurationStatus =
                    getDpDeviceStatus(oldStatusList, deviceModel, isAdd == 1, DpStatusCode.DURATION, p)
                //上报时间
                val oldDpEventTimeStatus =
                    getDpDeviceStatus(oldStatusList, deviceModel, isAdd == 1, DpStatusCode.EVENT_TIME, p)
                var oldDuration = -1
                // Byte 0 of typeValue is skipped, and the next typeLen bytes are read as a
                // little-endian integer, zero-padded to 8 bytes. Only the first 8 are read.
                // Example: typeValue 00 3C 00 with typeLen 2 gives 60. A typeValue shorter than
                // typeLen + 1 makes arraycopy throw, which ends in returning oldStatus.
                if (oldDpDurationStatus?.typeValue != null && oldDpDurationStatus.typeLen > 0) {
                    var data = ByteArray(oldDpDurationStatus.typeLen)
                    System.arraycopy(oldDpDurationStatus.typeValue!!, 1, data, 0, oldDpDurationStatus.typeLen)
                    val bytes = if (data.size < 8) {
                        ByteArray(8)
                    } else {
                        ByteArray(data.size)
                    }
                    for (i in bytes.indices) {
                        bytes[i] = 0x00
                    }
                    for ((i, item) in data.withIndex()) {
                        if (i < bytes.size) {
                            bytes[i] = item
                        }
                    }
                    val wrap = ByteBuffer.wrap(bytes)
                    wrap.order(ByteOrder.LITTLE_ENDIAN)
                    oldDuration = wrap.long.toInt()
                }
                var oldLevel = -1
                if (oldDpAlarmStatus?.typeValue?.size ?: 0 >= 1) {
                    oldLevel = oldDpAlarmStatus?.typeValue!![0].toInt()
                }
                var oldOn = 0
                // The on value is the low nibble of byte 1, taken only when typeValue is exactly
                // two bytes. Otherwise the port counts as off.
                if (oldDpWKStatus?.typeValue != null && oldDpWKStatus?.typeValue?.size == 2) {
                    oldOn = oldDpWKStatus.typeValue!![1].toInt() and 0x0f
                } else {
                    oldOn = 0
                }


                //更新后将不同的部分的state同步
                val newDpWKStatus =
                    getDpDeviceStatus(newStatusList, deviceModel, isAdd == 1, DpStatusCode.WK_STATE, p)
                //预警状态
                val newDpAlarmStatus = getDpDeviceStatus(newStatusList, deviceModel, isAdd == 1, DpStatusCode.ALARM, p)

                val newDpDurationStatus =
                    getDpDeviceStatus(newStatusList, deviceModel, isAdd == 1, DpStatusCode.DURATION, p)
                //上报时间
                val newDpEventTimeStatus =
                    getDpDeviceStatus(newStatusList, deviceModel, isAdd == 1, DpStatusCode.EVENT_TIME, p)
                var newDuration = -1
                if (newDpDurationStatus?.typeValue != null && newDpDurationStatus.typeLen > 0) {
                    var data = ByteArray(newDpDurationStatus.typeLen)
                    System.arraycopy(newDpDurationStatus.typeValue!!, 1, data, 0, newDpDurationStatus.typeLen)
                    val bytes = if (data.size < 8) {
                        ByteArray(8)
                    } else {
                        ByteArray(data.size)
                    }
                    for (i in bytes.indices) {
                        bytes[i] = 0x00
                    }
                    for ((i, item) in data.withIndex()) {
                        if (i < bytes.size) {
                            bytes[i] = item
                        }
                    }
                    val wrap = ByteBuffer.wrap(bytes)
                    wrap.order(ByteOrder.LITTLE_ENDIAN)
                    newDuration = wrap.long.toInt()
                }
                var newLevel = -1
                if (newDpAlarmStatus?.typeValue?.size ?: 0 >= 1) {
                    newLevel = newDpAlarmStatus?.typeValue!![0].toInt()
                }
                var newOn = 0
                if (newDpWKStatus != null && newDpWKStatus?.typeValue != null && newDpWKStatus?.typeValue?.size == 2) {
                    newOn = newDpWKStatus?.typeValue!![1].toInt() and 0x0f
                } else {
                    newOn = 0
                }
                // Event times are compared only for a port that is on in both statuses with the
                // same nibble and the same duration. A duration of -1 on both sides also matches.
                if (oldOn == newOn && oldOn != 0 && oldDuration == newDuration) {
                    var oldDeviceTime = 0L
                    // Bytes 1 to 4 are read as an unsigned little-endian 32-bit value before
                    // T4Date converts it. Example: xx 10 27 00 00 gives 10000.
                    if (oldDpEventTimeStatus?.typeValue != null && oldDpEventTimeStatus?.typeValue?.size ?: 0 >= 5) {
                        val data = ByteArray(4)
                        System.arraycopy(oldDpEventTimeStatus.typeValue!!, 1, data, 0, 4)
                        val bytes = ByteArray(8)
                        for (i in bytes.indices) {
                            bytes[i] = 0x00
                        }
                        for ((i, item) in data.withIndex()) {
                            if (i < bytes.size) {
                                bytes[i] = item
                            }
                        }
                        val wrap = ByteBuffer.wrap(bytes)
                        wrap.order(ByteOrder.LITTLE_ENDIAN)
                        oldDeviceTime = T4Date.getT4DateByParam(wrap.long).timeStamp
                    }
                    var newDeviceTime = 0L
                    if (newDpEventTimeStatus?.typeValue != null && newDpEventTimeStatus?.typeValue?.size ?: 0 >= 5) {
                        val data = ByteArray(4)
                        System.arraycopy(newDpEventTimeStatus.typeValue!!, 1, data, 0, 4)
                        val bytes = ByteArray(8)
                        for (i in bytes.indices) {
                            bytes[i] = 0x00
                        }
                        for ((i, item) in data.withIndex()) {
                            if (i < bytes.size) {
                                bytes[i] = item
                            }
                        }
                        val wrap = ByteBuffer.wrap(bytes)
                        wrap.order(ByteOrder.LITTLE_ENDIAN)
                        newDeviceTime = T4Date.getT4DateByParam(wrap.long).timeStamp
                    }
                    // When the two times are within 5 of each other, the old entry takes the new
                    // event-time bytes. This changes oldStatusList because getDpDeviceStatus
                    // returns the list's own elements. Duration, alarm and on state stay as in the
                    // old status.
                    if (abs(oldDeviceTime - newDeviceTime) <= 5 && oldDpEventTimeStatus != null && newDpEventTimeStatus != null) {
                        //跟新时间戳
                        oldDpEventTimeStatus.typeValue = newDpEventTimeStatus.typeValue
                        isBleEqual = true
                    }
                }
            }


            if (isBleEqual) {
                val dpString = DpCodec.toHexString(oldStatusList, isAdd == 1)
                // The old three-character prefix is kept and only the DP area is re-encoded.
                // Without any match, oldStatus is returned untouched.
                return oldStatus.substring(0, 3) + dpString
            } else {
                return oldStatus
            }

        } catch (e: Exception) {
            // Any parse or copy failure returns the old status unchanged.
            e.printStackTrace()
            return oldStatus
        }

    }

    /**
     * Finds the entry for one status code on port p. In the dpId layout, the model's dpList maps
     * port and code to a dpId, and the entry must carry that dpId. In the other layout the port is
     * ignored and the first entry with the code is returned, so every port sees the same entry.
     */
    private fun getDpDeviceStatus(
        statusList: ArrayList<DpDeviceStatus>,
        deviceModel: ProductModel.DeviceModel,
        isNewModel: Boolean,
        statusCode: DpStatusCode,
        p: Int
    ): DpDeviceStatus? {
        var d: RecDeviceDpModel? = null
        if (isNewModel) {
            loop@ for (dp in deviceModel.dpList!!) {
                if (dp.dpPort == p && dp.dpCode == statusCode.code) {
                    d = dp
                    break@loop
                }
            }
            loop@ for (item in statusList) {
                if (item.typeCode == statusCode.code && d != null && item.dpId == d.dpId) {
                    return item
                }
            }
        } else {
            loop@ for (item in statusList) {
                if (item.typeCode == statusCode.code) {
                    return item
                }
            }
        }
        return null
    }


    /**
     * Updates timer data in place across state and the D fields, then returns this same instance.
     * Reflective field access is why IllegalAccessException is declared.
     */
    @Throws(IllegalAccessException::class)
    fun checkData(): DeviceStatus {
        val declaredFields =
            ReactViewUtils.asList(DeviceStatus::class.java.declaredFields)
        for (field in declaredFields) {
            var check = true
            field!!.isAccessible = true
            // The combined state is rechecked only when MID belongs to one of the three BLE
            // main-device models. Otherwise it is left as stored.
            if (field.name == "state") {
                val mainDevice = Business.getMainDevice(MID)
                if (mainDevice == null || (mainDevice.modelCode != ProductModel.BLE_MAIN_DEVICE_1.modelCode && mainDevice.modelCode != ProductModel.BLE_MAIN_DEVICE_2.modelCode && mainDevice.modelCode != ProductModel.BLE_MAIN_DEVICE_3.modelCode)) {
                    continue
                }

                val pcode = mainDevice.pcode
                val productModel = mainDevice.modelCode
                val oldS = field.get(this) as String
                val deviceStatus = checkBleEndTime(oldS, pcode, productModel)
                // The checkBleEndTime result replaces the field only when it is non-empty. An
                // empty or null result keeps the old value.
                check = deviceStatus.isNullOrEmpty()
                if (!check) {
                    field[this] = deviceStatus
                }
                continue
            }



            // Fields are matched by reflection, so renaming a D field changes the port it is
            // checked against. MID, timeStamp and paramTimeDiff are skipped because they don't
            // start with "D".
            if (field.name.startsWith("D")) {
                val deviceStatus = field[this] as? String
                if (deviceStatus.isNullOrEmpty()) {
                    continue
                }
                // The port number comes from the field name, e.g. D57 gives port 57. Every field
                // starting with "D" must be "D" plus digits, or toInt throws NumberFormatException
                // out of checkData.
                val p = field.name.replace("D", "").toInt()
                val subDevice = Business.getSubDevice(MID, p)
                val pcode = subDevice?.pcode ?: -1
                val modelCode = subDevice?.modelCode ?: -1
                //老设备处理
                if (pcode == ProductModel.LEGACY_SUB_DEVICE_1.pCode
                    || pcode == ProductModel.LEGACY_SUB_DEVICE_2.pCode
                    || pcode == ProductModel.LEGACY_SUB_DEVICE_3.pCode
                    || pcode == ProductModel.LEGACY_SUB_DEVICE_4.pCode
                    || pcode == ProductModel.LEGACY_SUB_DEVICE_5.pCode
                ) {
                    val oldS = field.get(this) as String
                    // A '#' at index 2 marks the DP-encoded format. It goes through
                    // checkBleEndTime, like normal DP devices, instead of the ';' and '|' text
                    // format.
                    if (oldS.indexOf("#") == 2) {
                        var deviceStatus = checkBleEndTime(oldS, pcode, subDevice!!.modelCode)
                        check = deviceStatus.isNullOrEmpty()
                        if (!check) {
                            field[this] = deviceStatus
                        }
                        continue
                    }
                    val split = TransformUtils.copyToList(oldS.split(";"))
                    // A value without ';' is left unchanged.
                    if (split.size >= 2) {
                        val states = TransformUtils.copyToList(split[1].split("|"))
                        for (i in states.indices) {
                            val item = states[i]
                            val itemSplit = TransformUtils.copyToList(item.split(","))
                            if (itemSplit.size >= 5) {
                                // cur is taken per item in whole seconds, the same unit as the
                                // stored end time.
                                val cur = System.currentTimeMillis() / 1000
                                var paramTimeDiff = getParamTimeDiff(p)

                                // Columns 0, 3 and 4 must be numeric, otherwise toInt or toLong
                                // throws out of checkData, since nothing here catches it.
                                val inUse = itemSplit[0].toInt()
                                // The stored end time is shifted by the port's time difference so
                                // it can be compared with cur in whole seconds.
                                val second = itemSplit[3].toLong() - paramTimeDiff
                                val inter = itemSplit[4].toInt()
                                // An active item whose end is at least one second in the past is
                                // marked idle by zeroing its in-use flag, end time and interval.
                                // The other columns are kept.
                                if (inUse != 0 && second <= cur - 1) {
                                    itemSplit[0] = "0"
                                    itemSplit[3] = "0"
                                    itemSplit[4] = "0"
                                    var template = ""
                                    for (index in itemSplit.indices) {
                                        template += if (index == itemSplit.size - 1) {
                                            itemSplit[index]
                                        } else {
                                            itemSplit[index] + ","
                                        }
                                    }
                                    states[i] = template
                                } else if (inUse != 0) {
                                    //正在工作,同时剩余的时间大于设定时长
                                    if (second - cur > inter) {
                                        // The clamped end is stored with the difference added
                                        // back. Example: cur 1000, difference 10, stored end 1500,
                                        // interval 300. Then second is 1490 and 490 is left, which
                                        // exceeds 300, so the end becomes 1000 + 300 + 10 = 1310.
                                        itemSplit[3] = "${cur + inter + paramTimeDiff}"
                                        var template = ""
                                        for (index in itemSplit.indices) {
                                            template += if (index == itemSplit.size - 1) {
                                                itemSplit[index]
                                            } else {
                                                itemSplit[index] + ","
                                            }
                                        }
                                        states[i] = template
                                    }
                                }
                            }
                        }
                        //处理完成后
                        split[1] = ""
                        for (ii in states.indices) {
                            if (ii == states.size - 1) {
                                split[1] += states[ii]
                            } else {
                                split[1] += states[ii] + "|"
                            }
                        }
                        // Only the first two ';' segments are written back. Anything after a
                        // second ';' is not kept.
                        field[this] = split[0] + ";" + split[1]
                    }
                } else {
                    if (Business.isNormalDpDevice(pcode, modelCode)) {
                        val oldS = field.get(this) as String
                        var deviceStatus = checkBleEndTime(oldS, pcode, subDevice!!.modelCode)
                        check = deviceStatus.isNullOrEmpty()
                        if (!check) {
                            field[this] = deviceStatus
                        }
                    }
                }
            }
        }
        return this
    }


}
