package com.lorrotor.homgar.bean

import android.os.Parcelable

import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.constant.ProductModel
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken

import java.math.BigDecimal
import java.nio.ByteBuffer
import java.nio.ByteOrder
import util.Logger

open class DevicePanel() : Parcelable {

    private var pCode: Int = 0

    fun getLastWaterCons(): Float {
        if (isReturnDefault) {
            return 0f
        }
        try {

            ///DP协议 读取上次用水量
            if (isDpStatus) {
                val dpDeviceStatus = getDpDeviceStatus(DpStatusCode.LAST_USAGE, getPort());
                if (dpDeviceStatus?.getTypeValue() != null && dpDeviceStatus?.getTypeLen() > 0) {
                    val typeLen: Int = dpDeviceStatus.getTypeLen()
                    val bytes = ByteArray(typeLen)
                    // Byte 0 of the value is skipped, so the value array must hold at least
                    // typeLen + 1 bytes; a shorter one makes arraycopy throw, which the catch
                    // below turns into 0.
                    System.arraycopy(dpDeviceStatus?.getTypeValue(), 1, bytes, 0, typeLen)

                    val index = 8

                    // The copy is zero-padded to at least 8 bytes so getLong can always read;
                    // bytes past the eighth are ignored. For example, [0x2C, 0x01] reads
                    // little-endian as 300.
                    val byte8 = ByteArray(if (typeLen < index) index else typeLen)

                    for (i in byte8.indices) {
                        byte8[i] = 0
                    }

                    for (i in 0 until typeLen) {
                        byte8[i] = bytes[i]
                    }
                    val b: ByteBuffer = ByteBuffer.wrap(byte8)
                    b.order(ByteOrder.LITTLE_ENDIAN)
                    val parseSeconds = b.long
                    val value = parseSeconds.toFloat()
                    val mHome = Business.getMHome()
                    // A unit of 0 gives raw / 10. Any other unit, or no home, also multiplies by
                    // 0.2642 and rounds half-up to one decimal. For example, raw 125 gives 12.5,
                    // or 3.3025 rounded to 3.3.
                    return if (mHome != null && mHome.getVolumeUnit() == 0) {
                        value/10

                    } else {
                        // The float goes through its string form so BigDecimal starts from the
                        // short decimal text, not the float's full binary expansion.
                        val s = ((value / 10) * 0.2642f).toString() + ""
                        val bigDecimal = BigDecimal(s)
                        bigDecimal.setScale(1, BigDecimal.ROUND_HALF_UP).toFloat()
                    }
                }
                return 0f
            } else {//转发协议 读取上次用水量
                //method,v1,v2,v3,v4
                val methodAll =
                    statusParam.split(";")
                if (methodAll.size <= 1) {
                    return 0f
                }
                val keys: List<String> =
                    methodAll[1].split(",")
                if (keys.size < 2) {
                    return 0f
                }

                val mHome = Business.getMHome()
                return if (mHome != null && mHome.getVolumeUnit() == 0) {
                    keys[1].toFloat()/10
                } else {
                    val value = keys[1].toFloat()
                    val s = ((value / 10) * 0.2642f).toString() + ""
                    val bigDecimal = BigDecimal(s)
                    val lastUsage = bigDecimal.setScale(1, BigDecimal.ROUND_HALF_UP)
                    lastUsage.toFloat()
                }
            }
        } catch (e: java.lang.Exception) {
        }
        // Any parse failure, such as a non-numeric field, is swallowed and reported as 0.
        return 0f
    }

    //上次浇水总时长
    fun getLastWaterDuration(): Long {

        // A missing or empty status string yields 0 before any parsing is tried.
        if (statusParam.isNullOrEmpty()) {
            return 0
        }
        try {
            ///DP协议 读取上次浇水时长
            if (isDpStatus) {
                val dpDeviceStatus =
                    getDpDeviceStatus(DpStatusCode.STA_LAST_DURATION, getPort());
                if (dpDeviceStatus?.getTypeValue() != null && dpDeviceStatus?.getTypeLen() > 0) {
                    val typeLen: Int = dpDeviceStatus.getTypeLen()
                    val bytes = ByteArray(typeLen)
                    System.arraycopy(dpDeviceStatus?.getTypeValue(), 1, bytes, 0, typeLen)

                    val index = 8

                    val byte8 = ByteArray(if (typeLen < index) index else typeLen)

                    for (i in byte8.indices) {
                        byte8[i] = 0
                    }

                    for (i in 0 until typeLen) {
                        byte8[i] = bytes[i]
                    }
                    val b: ByteBuffer = ByteBuffer.wrap(byte8)
                    b.order(ByteOrder.LITTLE_ENDIAN)
                    return b.long
                }
                return 0
            } else {//转发协议 读取上次浇水时长
                //method,v1,v2,v3,v4
                val methodAll =
                    statusParam.split(";")
                val keys: List<String> =
                    methodAll[1].split(",")
                if (keys.size > 5) {
                    return keys[5].toLong()
                }
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
        return 0
    }

    //    上次浇水用量
    fun getLastWaterUsage(): Float {

        if (statusParam.isNullOrEmpty()) {
            return 0f
        }
        try {
            //DP协议读取上次用水量
            if (isDpStatus) {
                val dpDeviceStatus =
                    getDpDeviceStatus(DpStatusCode.LAST_USAGE, getPort());
                if (dpDeviceStatus?.getTypeValue() != null && dpDeviceStatus?.getTypeLen() > 0) {
                    val typeLen: Int = dpDeviceStatus.getTypeLen()
                    val bytes = ByteArray(typeLen)
                    System.arraycopy(dpDeviceStatus?.getTypeValue(), 1, bytes, 0, typeLen)

                    val index = 8

                    val byte8 = ByteArray(if (typeLen < index) index else typeLen)

                    for (i in byte8.indices) {
                        byte8[i] = 0
                    }

                    for (i in 0 until typeLen) {
                        byte8[i] = bytes[i]
                    }
                    val b: ByteBuffer = ByteBuffer.wrap(byte8)
                    b.order(ByteOrder.LITTLE_ENDIAN)
                    val value = b.long.toFloat()

                    val mHome = Business.getMHome()
                    return if (mHome != null && mHome.getVolumeUnit() == 0) {
                        value / 10

                    } else {
                        val s = ((value / 10) * 0.2642f).toString() + ""
                        val bigDecimal = BigDecimal(s)
                        // The result keeps two decimals below 10 and one decimal from 10 up. For
                        // example, raw 30 gives 3 * 0.2642 = 0.7926, rounded to 0.79, and raw 500
                        // gives 13.21, rounded to 13.2.
                        bigDecimal.setScale(if (s.toFloat() < 10)2 else 1, BigDecimal.ROUND_HALF_UP).toFloat()
                    }
                }
                return 0.0f
            } else {
                //转发协议读取上次用水量
                //method,v1,v2,v3,v4
                val methodAll =
                    statusParam.split(";")
                val keys: List<String> =
                    methodAll[1].split(",")
                if (keys.size > 4) {
                    return if (Business.getMHome()?.getVolumeUnit() == 0) {
                        keys[4].toFloat() / 10
                    } else {
                        val s = ((keys[4].toFloat() / 10) * 0.2642f).toString()
                        val bigDecimal = BigDecimal(s)
                        val usage =
                            bigDecimal.setScale(if (s.toFloat() < 10)2 else 1, BigDecimal.ROUND_HALF_UP)
                        usage.toFloat()
                    }
                }
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
        return 0.0f
    }

    //亮度
    fun getIlluminance(): Int {
        // -1 is returned when the status is empty, the point is absent, the reading is the invalid
        // marker, or parsing fails.
        var parameter = -1
        if (statusParam.isEmpty()) {
            return -1
        }
        try {
            if (isDpStatus) {
                val dpDeviceStatus =
                    getDpDeviceStatus(DpStatusCode.ILLUMINANCE, getPort());
                if (dpDeviceStatus?.getTypeValue() != null && dpDeviceStatus?.getTypeLen() > 0) {
                    val typeLen: Int = dpDeviceStatus.getTypeLen()
                    val bytes = ByteArray(typeLen)
                    System.arraycopy(dpDeviceStatus?.getTypeValue(), 1, bytes, 0, typeLen)

                    val index = 8

                    val byte8 = ByteArray(if (typeLen < index) index else typeLen)

                    for (i in byte8.indices) {
                        byte8[i] = 0
                    }

                    for (i in 0 until typeLen) {
                        byte8[i] = bytes[i]
                    }
                    val b: ByteBuffer = ByteBuffer.wrap(byte8)
                    b.order(ByteOrder.LITTLE_ENDIAN)
                    // toInt keeps only the low 32 bits of the decoded long.
                    val value = b.long.toInt()
                    if (value != 16777215) {
                        // FFFFFF表示无效
                        parameter = value / 10
                    }
                }
            } else {
                var parameterData: String
                val gIndexS = statusParam.indexOf("G=")
                var gIndexE = 0
                //G为亮度值, 除以10以后就是亮度
                if (statusParam.contains("G=") && gIndexS != -1) {
                    // The text is taken from "G=" up to the next comma, or to the end if there is
                    // no comma. replace removes every "G=", not only the first.
                    parameterData = statusParam.substring(gIndexS)
                    parameterData = parameterData.replace("G=", "")

                    if (parameterData.contains(',')) {
                        gIndexE = parameterData.indexOf(',')
                        parameterData = parameterData.substring(0, gIndexE)
                    }
                    val value = parameterData.toInt()
                    if (value != 16777215) {
                        // FFFFFF表示无效
                        parameter = value / 10
                    }
                }

            }
            return parameter
        } catch (e: java.lang.Exception) {

        }
        return -1
    }

    //结束浇水时间
    fun getIrrigationEndTime(): Long {
        if (isReturnDefault) {
            return -1L
        }
        try {
            val currentTimeSecond = System.currentTimeMillis() / 1000
            if (isDpStatus) {
                val dpDeviceStatus = getDpDeviceStatus(DpStatusCode.EVENT_TIME, getPort())
                // A work mode of 0 or below means no end time, whatever the stored event.
                if (getWorkMode() <= 0) {
                    return -1L
                } else if (dpDeviceStatus?.getTypeValue() != null) {
                    if ((dpDeviceStatus?.getTypeValue()?.size ?: 0) < 5) {
                        return -1
                    }
                    // Four bytes after byte 0 are read into a zero-padded 8-byte buffer, so the
                    // timestamp is unsigned: 0xFFFFFFFF gives 4294967295, not -1.
                    val bytes = ByteArray(4)
                    System.arraycopy(dpDeviceStatus?.getTypeValue(), 1, bytes, 0, 4)

                    val index = 8

                    val byte8 = ByteArray(if (4 < index) index else 4)

                    for (i in byte8.indices) {
                        byte8[i] = 0
                    }

                    for (i in 0 until 4) {
                        byte8[i] = bytes[i]
                    }
                    val b: ByteBuffer = ByteBuffer.wrap(byte8)
                    b.order(ByteOrder.LITTLE_ENDIAN)
                    val seconds = b.long
                    //属性时间戳，int类型
                    val t4date = T4Date.getT4DateByParam(seconds)
                    if (!isBleDevice) {
                        // Only non-BLE devices are shifted by the API time difference. BLE
                        // timestamps are returned as decoded.
                        return t4date.timeStamp - Business.getApiTimeDiff()
                    }
                    return t4date.timeStamp
                } else {
                    return -1L
                }
            } else {
                val methodAll =
                    statusParam.split(";")
                val keys: List<String> =
                    methodAll[1].split(",")
                val value1: ArrayList<String> = arrayListOf()
                keys.toCollection(value1)
                if (value1.size < 4) {
                    return -1
                }
                // ID must look like "mid_aid" with a numeric aid. Otherwise this throws and the
                // method returns -1.
                val iterator = ID.split("_")
                val mid = iterator[0]
                val aid = iterator[1].toInt()
                val subDeviceStatusTimeDiff = Business.getSubDeviceStatusTimeDiff(mid, aid)
                val statusEndTime = value1[3].toLong()
                // Field 3 is in the sub-device's clock. Subtracting the stored difference brings
                // it to local seconds.
                var irrigationEndTime: Long = statusEndTime - subDeviceStatusTimeDiff
                //判断结束时间-当前时间是否比浇水时长长, 是则修正为当前时间+浇水时长
                if (irrigationEndTime - currentTimeSecond > workDuration) {
                    val irrigationwideEndEnd =
                        currentTimeSecond + workDuration
                    value1[3] = (irrigationwideEndEnd + subDeviceStatusTimeDiff).toString()
                    Logger.logError(
                        "灌溉时间", "修正, 初始时间:" + statusEndTime +
                                ", 时间差:" + subDeviceStatusTimeDiff +
                                ", 修正本地结束时间:" + irrigationwideEndEnd +
                                ", 修正状态参数结束时间:" + value1[3] +
                                ", 当前真实时间:" + currentTimeSecond +
                                ", 灌溉时长:" + workDuration
                    )
                    // This rejoins the fields with commas, the same as joinToString(",").
                    var result = ""
                    for (index in value1.indices) {
                        result += if (index == value1.size - 1) {
                            value1[index]
                        } else {
                            value1[index] + ","
                        }
                    }
                    // This getter has side effects. When clamping occurs it stores the corrected
                    // status for this port and rewrites statusParam. Only the first two ';'
                    // sections are kept in the rewritten string.
                    Business.setSubDevicePortStatus(
                        mid,
                        aid,
                        getPort(),
                        result,
                        subDeviceStatusTimeDiff
                    )
                    Logger.logError("result", "result:" + result)
                    statusParam = methodAll[0] + ";" + result
                    return irrigationwideEndEnd

                }
                return irrigationEndTime
            }
        } catch (e: Exception) {
        }
        return -1
    }

    /**
     * This gives the 1-based position of this panel in the linked list of sub-device 1 under the
     * same MID, or -1 when there is no match or the type is not V7 or V2.
     */
    fun getLinkedPosition(): Int {
        val mid = getPanelId().getMID()
        val mSubDevice = Business.getSubDevice(mid, 1)
        if (mSubDevice != null && mSubDevice.getPcode() == ProductModel.V7.pCode) {

            val controllers =
                Business.getSubDevice(mid, 1)?.getV7WeatherStationLinkedModules(true)
                    ?: arrayListOf()
            for (index in controllers.indices) {
                // V7 modules match on address alone.
                if (controllers[index].getAddr() == getPanelId().getAddr()) {
                    return index + 1
                }
            }

        } else if (mSubDevice != null && mSubDevice.getPcode() == ProductModel.V2.pCode) {
            // Only the W, C and H pCodes use the controller list here, matched on address and
            // port. Every other pCode, including E and F, uses the module list, matched on
            // address.
            if (
                getPCode() == ProductModel.CONTROLLER_W.pCode ||
                getPCode() == ProductModel.CONTROLLER_C.pCode ||
                getPCode() == ProductModel.CONTROLLER_H.pCode
            ) {
                val controllers =
                    Business.getSubDevice(mid, 1)?.getV2WeatherStationLinkedControllers(true)
                        ?: arrayListOf()
                for (index in controllers.indices) {
                    if (controllers[index].getAddr() == getPanelId().getAddr() &&
                        controllers[index].getPort() == getPort()
                    ) {
                        return index + 1
                    }
                }
            } else {
                val modules =
                    Business.getSubDevice(mid, 1)?.getV2WeatherStationLinkedModules(true)
                        ?: arrayListOf()
                for (index in modules.indices) {
                    if (modules[index].getAddr() == getPanelId().getAddr()) {
                        return index + 1
                    }
                }
            }

        }
        return -1
    }

    /**
     * This is the position as "#n", or "" when the panel is unlinked, unmatched, or beyond the
     * allowed count for its kind.
     */
    val linkedPositionName: String
        get() {
            val mid = getPanelId().getMID()
            val mSubDevice = Business.getSubDevice(mid, 1)
            val mMainDevice = Business.getMainDevice(mid)

            // Both limits stay at 9 unless a non-gateway main device carries a function JSON that
            // supplies them.
            var sensorNum = 9
            var controllerNum = 9
            if (!ProductModel.isGatewayModelCode(mMainDevice?.getModelCode()) &&
                !mMainDevice?.getFunction().isNullOrEmpty()
            ) {
                //默认可关联控制器9个, 探头9个
                try {
                    val gson = Gson()
                    val property = gson.fromJson<MainDevice.GatewayProperty>(
                        mMainDevice?.getFunction(),
                        object : TypeToken<MainDevice.GatewayProperty>() {}.type
                    )
                    sensorNum = property.getSensorNum()?.toInt() ?: 9
                    controllerNum = property.getControllerNum()?.toInt() ?: 9

                } catch (e: JsonSyntaxException) {
                    e.printStackTrace()
                }
            }
            if (mSubDevice != null && mSubDevice.getPcode() == ProductModel.V7.pCode) {
                val controllers =
                    mSubDevice.getV7WeatherStationLinkedModules(true) ?: arrayListOf()
                for (index in controllers.indices) {
                    if (controllers[index].getAddr() == getPanelId().getAddr()) {
                        // A position at or beyond the sensor limit gets no label. For example,
                        // with the limit at 9, the tenth entry (index 9) returns "".
                        if (index >= sensorNum) {
                            return ""
                        }
                        return "#${index + 1}"
                    }
                }

            } else if (mSubDevice != null && mSubDevice.getPcode() == ProductModel.V2.pCode) {
                // This controller set includes E and F, unlike getLinkedPosition. The two can
                // therefore disagree for those pCodes.
                if (
                    getPCode() == ProductModel.CONTROLLER_W.pCode ||
                    getPCode() == ProductModel.CONTROLLER_C.pCode
                    || getPCode() == ProductModel.CONTROLLER_H.pCode
                    || getPCode() == ProductModel.CONTROLLER_E.pCode
                    || getPCode() == ProductModel.CONTROLLER_F.pCode
                ) {
                    val controllers = mSubDevice.getV2WeatherStationLinkedControllers(true)
                        ?: arrayListOf()
                    for (index in controllers.indices) {
                        if (controllers[index].getAddr() == getPanelId().getAddr() &&
                            controllers[index].getPort() == getPort()
                        ) {
                            if (index >= controllerNum) {
                                return ""
                            }
                            return "#${index + 1}"
                        }
                    }
                } else {
                    val modules = mSubDevice.getV2WeatherStationLinkedModules(true) ?: arrayListOf()
                    for (index in modules.indices) {
                        if (modules[index].getAddr() == getPanelId().getAddr()) {
                            if (index >= sensorNum) {
                                return ""
                            }
                            return "#${index + 1}"
                        }
                    }
                }
            } else if (mSubDevice != null && mSubDevice.getPcode() == ProductModel.POWER_STATION.pCode) {
                // Power-station entries must match both address and port, and no count limit is
                // applied.
                val linkedModules = mSubDevice.getPowerStationLinkedModules(true)

                for (index in linkedModules.indices) {
                    if (linkedModules[index].getAddr() == getPanelId().getAddr()) {
                        if (linkedModules[index].getPort() == getPort()) {
                            return "#${index + 1}"
                        }

                    }
                }
            }
            return ""

        }


}
