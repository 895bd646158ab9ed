package com.lorrotor.homgar.bean

import android.os.Parcelable
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.constant.ProductModel
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Readings come from one of two sources: the decoded data-point status when isDpStatus is true,
 * otherwise the text in statusParam. Getters catch parse errors and return their own "no value"
 * result instead of throwing.
 */
open class DevicePanel : Parcelable {
    //获取最大空气压强
    open fun getMaxAirPressure(): Float {
        // Returns 0 when there is no data, on a parse error, or when the raw value is 65535. Raw
        // 32767 and 32768 are returned without scaling.
        try {
            var airMax = 0f
            if (statusParam.isEmpty()) return airMax
            if (isDpStatus) {
                val maxApStatus = getDpDeviceStatus(DpStatusCode.MAX_STATE_MOS, port)
                if (maxApStatus == null) return airMax
                val maxApTempTypeValues = maxApStatus.typeValue ?: return airMax
                if (maxApTempTypeValues.size >= 5) {
                    //取三四字节
                    val airMaxBytes = ByteArray(2)
                    // Bytes 3 and 4 hold the maximum, so at least five bytes are needed. Only the
                    // two low bytes of the long are filled, so the value is unsigned 0..65535. For
                    // example, 0x10, 0x27 reads as 10000, shown as 1000.0 by default or 29.53 with
                    // unit 1.
                    System.arraycopy(maxApTempTypeValues, 3, airMaxBytes, 0, 2)
                    //数组转Long
                    val airMaxLongBytes = ByteArray(8)
                    for (j in 0..7) {
                        airMaxLongBytes[j] = 0
                    }
                    for (j in 0..1) {
                        if (j >= 8) {
                            break
                        }
                        airMaxLongBytes[j] = airMaxBytes[j]
                    }
                    var buffer = ByteBuffer.wrap(airMaxLongBytes)
                    buffer.order(ByteOrder.LITTLE_ENDIAN)
                    val longValue = buffer.getLong() //小端模式
                    airMax = longValue.toFloat()
                    // These two raw values pass through unscaled, so callers can compare against
                    // them directly.
                    if (airMax == 32767f || airMax == 32768f) return airMax
                    if (airMax == 65535f) return 0f
                    // Only units 1 and 2 convert. Any other unit, or no home, gives the raw value
                    // divided by 10.
                    return when (Business.mHome?.airPressureUnit) {
                        1 -> airMax / 10 * 0.02953f //inhg
                        2 -> airMax / 10 * 0.7500617f //MMHG
                        else -> { //默认
                            airMax / 10
                        }
                    }
                }
                return airMax
            } else {
                // Text form: the first "P=" field up to the next comma, with "(max/min)" in
                // brackets. A "(" without a ")" makes substring throw, and the result is 0.
                if (statusParam.contains("P=")) {
                    val apStartIndex = statusParam.indexOf("P=")
                    val apStr = statusParam.substring(apStartIndex, statusParam.length)
                    var apCurMaxStr = apStr.replace("P=", "")
                    if (apCurMaxStr.contains(',')) {
                        apCurMaxStr = apCurMaxStr.substring(0, apCurMaxStr.indexOf(','))
                    }
                    //存在括号的信息
                    if (apCurMaxStr.contains('(')) {
                        apCurMaxStr = apCurMaxStr.substring(
                            apCurMaxStr.indexOf('(') + 1,
                            apCurMaxStr.indexOf(')')
                        )
                        val airMaxArr = apCurMaxStr.split("/")
                        if (airMaxArr.isNotEmpty()) {
                            airMax = airMaxArr[0].toFloat()
                            if (airMax == 32767f || airMax == 32768f) return airMax
                            if (airMax == 65535f) return 0f
                            return when (Business.mHome?.airPressureUnit) {
                                1 -> airMax / 10 * 0.02953f//inhg
                                2 -> airMax / 10 * 0.7500617f//MMHG
                                else -> { //默认
                                    airMax / 10
                                }
                            }
                        }
                    }
                }
                return airMax
            }
        } catch (e: Exception) {
            return 0f
        }
    }

    //获取最小空气压强
    open fun getMinAirPressure(): Float {
        try {
            var airMin = 0f
            if (statusParam.isEmpty()) return airMin

            if (isDpStatus) {
                // The minimum comes from the same MAX_STATE_MOS status as the maximum, from bytes
                // 1 and 2 instead of 3 and 4.
                val maxApStatus = getDpDeviceStatus(DpStatusCode.MAX_STATE_MOS, port)
                if (maxApStatus == null) return airMin
                val maxApTempTypeValues = maxApStatus.typeValue ?: return airMin
                if (maxApTempTypeValues.size >= 5) {
                    //取一二字节
                    val airMinBytes = ByteArray(2)
                    System.arraycopy(maxApTempTypeValues, 1, airMinBytes, 0, 2)
                    //数组转Long
                    val airMinLongBytes = ByteArray(8)
                    for (j in 0..7) {
                        airMinLongBytes[j] = 0
                    }
                    for (j in 0..1) {
                        if (j >= 8) {
                            break
                        }
                        airMinLongBytes[j] = airMinBytes[j]
                    }
                    var buffer = ByteBuffer.wrap(airMinLongBytes)
                    buffer.order(ByteOrder.LITTLE_ENDIAN)
                    val longValue = buffer.getLong() //小端模式
                    airMin = longValue.toFloat()
                    if (airMin == 32767f || airMin == 32768f) return airMin
                    if (airMin == 65535f) return 0f
                    return when (Business.mHome?.airPressureUnit) {
                        1 -> airMin / 10 * 0.02953f //inhg
                        2 -> airMin / 10 * 0.7500617f //MMHG
                        else -> { //默认
                            airMin / 10
                        }
                    }
                }
                return airMin
            } else {
                if (statusParam.contains("P=")) {
                    val apStartIndex = statusParam.indexOf("P=")
                    val apStr = statusParam.substring(apStartIndex, statusParam.length)
                    var apCurMinStr = apStr.replace("P=", "")
                    if (apCurMinStr.contains(',')) {
                        apCurMinStr = apCurMinStr.substring(0, apCurMinStr.indexOf(','))
                    }
                    //存在括号的信息
                    if (apCurMinStr.contains('(')) {
                        apCurMinStr = apCurMinStr.substring(
                            apCurMinStr.indexOf('(') + 1,
                            apCurMinStr.indexOf(')')
                        )
                        val airMinArr = apCurMinStr.split("/")
                        // The minimum is the second slash-separated value, so two parts are
                        // required.
                        if (airMinArr.size > 1) {
                            airMin = airMinArr[1].toFloat()
                            if (airMin == 32767f || airMin == 32768f) return airMin
                            if (airMin == 65535f) return 0f
                            return when (Business.mHome?.airPressureUnit) {
                                1 -> airMin / 10 * 0.02953f//inhg
                                2 -> airMin / 10 * 0.7500617f//MMHG
                                else -> { //默认
                                    airMin / 10
                                }
                            }
                        }
                    }
                }
                return airMin
            }
        } catch (e: Exception) {
            return 0f
        }
    }
    //获取最大CO2
    open fun getMaxCo2Concentration(): Int {
        // -1 means no reading. It is returned for missing data, a parse error or raw 65535.
        var maxCo2 = -1
        try {
            if (statusParam.isEmpty()) return maxCo2
            if (isDpStatus) {
                val maxCo2Status = getDpDeviceStatus(DpStatusCode.MAX_CO2, port)
                if (maxCo2Status == null) return maxCo2
                val maxCoTypeValues = maxCo2Status.typeValue ?: return maxCo2
                if (maxCoTypeValues.size < 5) return maxCo2
                //取两字节
                val maxCo2Bytes = ByteArray(2)
                System.arraycopy(maxCoTypeValues, 3, maxCo2Bytes, 0, 2)
                //数组转Long
                val maxCo2LongBytes = ByteArray(8)
                for (j in 0..7) {
                    maxCo2LongBytes[j] = 0
                }
                for (j in 0..1) {
                    if (j >= 8) {
                        break
                    }
                    maxCo2LongBytes[j] = maxCo2Bytes[j]
                }
                val buffer = ByteBuffer.wrap(maxCo2LongBytes)
                buffer.order(ByteOrder.LITTLE_ENDIAN)
                val longValue = buffer.getLong() //小端模式
                maxCo2 = longValue.toInt() and 0xffff //Unsigned short to int
                if (maxCo2 == 65535) return -1
                return maxCo2
            } else {
                if (statusParam.contains("C=")) {
                    val maxApStartIndex = statusParam.indexOf("C=")
                    val maxApStr = statusParam.substring(maxApStartIndex, statusParam.length)
                    var maxApStr2 = maxApStr.replace("C=", "")
                    if (maxApStr2.contains(',')) {
                        maxApStr2 = maxApStr2.substring(0, maxApStr2.indexOf(','))
                    }
                    //存在括号的信息
                    if (maxApStr2.contains('(')) {
                        maxApStr2 = maxApStr2.substring(
                            maxApStr2.indexOf('(') + 1,
                            maxApStr2.indexOf(')')
                        )
                        val maxCo2Arr = maxApStr2.split("/")
                        if (maxCo2Arr.isNotEmpty()) {
                            maxCo2 = maxCo2Arr[0].toInt()
                            if (maxCo2 == 65535) return -1
                            return maxCo2
                        }
                    }
                }
            }
        } catch (e: Exception) {}
        return maxCo2
    }

    //获取最大湿度
    open fun getMaxHumidity(): Int {
        var maxHumidity = -1
        try {
            if (statusParam.isEmpty()) return maxHumidity
            if (isDpStatus) {
                // Humidity and temperature are always read from port 0, not from port.
                val maxHumidityStatus = getDpDeviceStatus(DpStatusCode.MAX_RH, 0)
                if (maxHumidityStatus == null) return maxHumidity
                val maxHumidityTypeValues = maxHumidityStatus.typeValue ?: return maxHumidity
                if (maxHumidityTypeValues.size < 3) return maxHumidity
                // Byte 2 is the maximum, so at least three bytes are needed. Raw 255 maps to -1.
                maxHumidity = maxHumidityTypeValues[2].toInt() and 0xff //Unsigned char to int
                if (maxHumidity == 255) return -1
                return maxHumidity
            } else {
                if (statusParam.contains(";")) {
                    // Text form: the second ";" segment, its second comma field, and the first
                    // value inside the brackets. Too few segments or fields throw, and the catch
                    // returns -1.
                    maxHumidity = statusParam.split(";")[1].split(",")[1].let { maxHumis ->
                        if (maxHumis.contains('(')) {
                            maxHumis.substring(
                                maxHumis.indexOf('(') + 1,
                                maxHumis.indexOf(')')
                            ).split("/").let { split ->
                                if (split.isNotEmpty()) split[0].toInt() else -1
                            }
                        } else -1
                    }
                }
                if (maxHumidity == 255) return -1 //255 表示无效值
                return maxHumidity
            }
        } catch (e: Exception) {
            return maxHumidity
        }
    }


    //获取最大温度
    open fun getMaxTemperature(): Float {
        // 5000 is the fallback result. It is returned when isReturnDefault is set, when data is
        // missing or malformed, or when raw 32766 is seen.
        var maxTemperature = 5000f
        try {
            if (isReturnDefault) return maxTemperature
            if (isDpStatus) {
                val maxTemperatureStatus = getDpDeviceStatus(DpStatusCode.MAX_TEM, 0)
                if (maxTemperatureStatus == null) return maxTemperature
                val maxTemTypeValues = maxTemperatureStatus.typeValue ?: return maxTemperature
                if (maxTemTypeValues.size < 5) return maxTemperature
                //取三四字节
                val maxTemBytes = ByteArray(2)
                System.arraycopy(maxTemTypeValues, 3, maxTemBytes, 0, 2)
                //数组转Long
                val maxTemLongBytes = ByteArray(8)
                for (j in 0..7) {
                    maxTemLongBytes[j] = 0
                }
                for (j in 0..1) {
                    if (j >= 8) {
                        break
                    }
                    maxTemLongBytes[j] = maxTemBytes[j]
                }
                val buffer = ByteBuffer.wrap(maxTemLongBytes)
                buffer.order(ByteOrder.LITTLE_ENDIAN)
                val longValue = buffer.getLong() //小端模式
                maxTemperature = longValue.toFloat()
                // The two bytes are a signed 16-bit value, so raw 32768..65535 become -32768..-1.
                if (maxTemperature > 32767f) maxTemperature -= 65536f //如果大于0x7fff
                // Raw 32767 and -32768 are returned as they are, without unit conversion.
                if (maxTemperature == 32767f || maxTemperature == -32768f) return maxTemperature
                if (maxTemperature == 32766f) return 5000f
                // The raw value is tenths of a degree Fahrenheit. Raw 732 gives 73.2 with unit 1,
                // otherwise (73.2 - 32) / 1.8 = 22.9 Celsius. No home also means Celsius.
                return if (Business.mHome?.temperatureUnit == 1) {
                    maxTemperature / 10 //华氏度*10
                } else {
                    (maxTemperature / 10 - 32f) / 1.8f
                }
            } else {
                if (statusParam.contains(";")) {
                    // This is the first comma field of the second ";" segment. The same sentinels
                    // as the data-point path apply.
                    val maxTempValue = statusParam.split(";")[1].split(",")[0]
                    if (maxTempValue.contains('(')) {
                        val max = maxTempValue
                            .subSequence(
                                maxTempValue.indexOf('(') + 1,
                                maxTempValue.indexOf(')')
                            )
                            .split("/")
                        if (max.isNotEmpty()) {
                            if (max[0].toFloat() == 32767f || max[0].toFloat() == -32768f) return max[0].toFloat()
                            if (max[0].toFloat() == 32766f) return 5000f
                            maxTemperature = if (Business.mHome?.temperatureUnit == 1) {
                                max[0].toFloat() / 10 //华氏度*10
                            } else {
                                (max[0].toFloat() / 10 - 32f) / 1.8f
                            }
                        }
                    }
                }
                return maxTemperature
            }
        } catch (ignored: Exception) {
            return maxTemperature
        }
    }

    //获取主设备信号强度
    open fun getMainRssi(): Int? {
        // null means no signal value: default state, missing or short data, or a parse error.
        try {
            if (isReturnDefault) return null
            if (isBleDevice) {
                // Byte 1 is the signal value. Byte.toInt keeps the sign, so 0xC4 reads as -60.
                return getDpDeviceStatus(DpStatusCode.RSSI)?.typeValue?.let { rsi ->
                    if (rsi.size >= 2) rsi[1].toInt() else null
                }
            } else {
                // For these models the text value is the third comma field of the first segment,
                // and it is used only when isTakeOn is true.
                val pid = ProductModel.isTakeOnRssiModel(pCode)
                if (pid) {
                    if (isDpStatus) {
                        getDpDeviceStatus(DpStatusCode.RSSI)?.typeValue?.let { rsi ->
                            if (rsi.size >= 2) return rsi[1].toInt()
                        }
                    } else {
                        val rssiStr = statusParam.split(";")[0].split(",")
                        if (rssiStr.size >= 3 && isTakeOn) return rssiStr[2].toInt()
                    }
                } else {
                    if (isDpStatus) {
                        getDpDeviceStatus(DpStatusCode.RSSI)?.typeValue?.let { rsi ->
                            if (rsi.size >= 2) return rsi[1].toInt()
                        }
                    } else {
                        // Otherwise the second field is used, taking only the part before "/" when
                        // one is present.
                        val rssiStr = statusParam.split(";")[0].split(",")
                        if (rssiStr.size >= 2) {
                            if (rssiStr[1].contains("/")) return rssiStr[1].split("/")[0].toInt()
                            return rssiStr[1].toInt()
                        }
                    }
                }
                return null
            }
        } catch (e: Exception) {
            return null
        }
    }
}
