package com.lorrotor.homgar.bean

import android.os.Parcelable
import com.lorrotor.homgar.api.Business
import kotlinx.parcelize.Parcelize
import java.math.BigDecimal
import java.nio.ByteBuffer
import java.nio.ByteOrder

// Getters that read the device's status values (temperature trend, energy, rain, water,
// voltage, time and switch) from either the DP status data or the plain status string.
@Parcelize
class DevicePanel() : Parcelable {

    fun getTemperatureTrend(): Int {
        // An empty statusParam returns 0 before any parsing. The other getters return their zero
        // value in the same way.
        if (statusParam.isEmpty()) {
            return 0
        }
        try {
            val s = if (isDpStatus) {
                val dpDeviceStatus = getDpDeviceStatus(DpStatusCode.TREND, 0)
                // Only the low two bits of the second byte count, so the DP trend is always 0 to
                // 3.
                if (dpDeviceStatus != null && dpDeviceStatus.typeValue != null && (dpDeviceStatus.typeValue?.size ?: 0) >= 2) {
                    (dpDeviceStatus.typeValue!![1].toInt() and 3)
                } else {
                    0
                }
            } else {
                // The text form is ';'-separated and the fields sit in the second segment. Without
                // a ';', split[1] throws, and the catch returns 0.
                val split = statusParam.split(";")
                val split2 = split[1].split(",")
                if (split2.isNotEmpty()) {
                    val s1 = split2[0]
                    // In the text form the first field looks like "x(a/b/c)", and the third
                    // '/'-item is the trend. If there are fewer than three items, the trend is 0.
                    if (s1.contains('(')) {
                        val split3 = s1.subSequence(
                            (s1.indexOf('(') + 1),
                            s1.indexOf(')')
                        ).split("/")
                        if (split3.size > 2) {
                            split3[2].toInt()
                        } else {
                            0
                        }
                    } else {
                        0
                    }
                } else {
                    0
                }
            }
            return s
        } catch (e: Exception) {
        }
        // Any parse or index failure ends up here as 0.
        return 0
    }

    fun getTodayKWh(): Float {
        if (statusParam.isEmpty()) {
            return 0f
        }
        return try {
            val split = statusParam.split(";")[1].split(",")

            if (split.size > 5) {
                // The field is in hundredths, so "1234" becomes 12.34.
                split[5].toFloat() / 100.0f
            } else {
                0F
            }
        } catch (e: Exception) {
            e.printStackTrace()
            0F
        }
    }

    fun getTodayPowerRate(): Float {
        if (statusParam.isEmpty()) {
            return 0f
        }
        try {
            val split = statusParam.split(";")[1].split(",")

            if (split.size > 6) {
                val intD = split[6].toFloat()
                // Raw 0 and 1 both mean no reading and give 0. Any other value is in hundredths.
                return if (intD == 1.0f || intD == 0.0f) 0F else intD / 100.0f
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return 0F
    }

    fun getTodayWaterUsage(): Float {
        if (statusParam.isEmpty()) {
            return 0f
        }
        try {
            if (isDpStatus) {
                // TOTAL_TODAY is looked up for this panel's port and decoded like WATER_TOTAL and
                // TOTAL_RAIN.
                val statusCode = getDpDeviceStatus(DpStatusCode.TOTAL_TODAY, port)
                if (statusCode != null && statusCode.typeValue != null && statusCode.typeLen > 0) {
                    val fromBE = ByteArray(statusCode.typeLen)
                    // Byte 0 of typeValue is skipped, so typeValue must hold at least typeLen + 1
                    // bytes. A shorter array throws, and the catch returns 0.
                    System.arraycopy(statusCode.typeValue!!, 1, fromBE, 0, statusCode.typeLen)
                    // The buffer is padded to at least 8 bytes so buffer.long can read it. Because
                    // the order is little-endian, the zero padding becomes the high bytes and
                    // leaves the value unchanged. Beyond 8 bytes, only the first 8 are read.
                    val array = ByteArray(if (statusCode.typeLen >= 8) statusCode.typeLen else 8) { 0 }
                    fromBE.forEachIndexed { index, value ->
                        if (index < array.size) {
                            array[index] = value
                        }
                    }
                    val buffer = ByteBuffer.wrap(array)
                    buffer.order(ByteOrder.LITTLE_ENDIAN)
                    val value = buffer.long
                    // 0xFFFFFFFF is checked before any unit conversion and is reported as -1.
                    return if (value == 0xFFFFFFFFL) -1f else {
                        // A null mHome makes volumeUnit null, not 0, so the converted branch is
                        // taken.
                        return if (Business.mHome?.volumeUnit == 0) {
                            value.toFloat()!! / 10F
                        } else {
                            val lit = value.toFloat()!! / 10F * 0.2642F
                            // Results under 10 keep two decimals, others one. A raw 250 gives 25.0
                            // * 0.2642 = 6.605, which rounds to 6.61. A raw 1234 gives 32.60,
                            // which rounds to 32.6.
                            val scale = if (lit < 10f) 2 else 1
                            // Building from lit.toString() rounds the printed decimal rather than
                            // the float's binary expansion.
                            BigDecimal(lit.toString()).setScale(scale, BigDecimal.ROUND_HALF_UP).toFloat()
                        }
                    }
                }
            } else {
                // In the text form, today's usage is field 6 and the total is field 7. Both are in
                // tenths before conversion.
                val split = statusParam.split(";")[1].split(",")
                if (split.size > 6) {
                    // toLong is used so "4294967295" matches the sentinel. A non-integer field
                    // throws and gives 0.
                    return if (split[6].toLong() == 0XFFFFFFFFL) -1F else {
                        return if (Business.mHome?.volumeUnit == 0) {
                            split[6].toFloat() / 10F
                        } else {
                            val lit = split[6].toFloat() / 10F * 0.2642F
                            val scale = if (lit < 10f) 2 else 1
                            BigDecimal(lit.toString()).setScale(scale, BigDecimal.ROUND_HALF_UP).toFloat()
                        }
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return 0F
    }

    fun getTotalKWh(): Float {
        if (statusParam.isEmpty()) {
            return 0f
        }
        return try {
            val split = statusParam.split(";")[1].split(",")

            // The total energy is field 4, in hundredths. Today's energy is field 5, and the power
            // rate is field 6.
            if (split.size > 4) {
                split[4].toFloat() / 100.0f
            } else {
                0F
            }
        } catch (e: Exception) {
            e.printStackTrace()
            0F
        }
    }

    fun getTotalRainFall(): Float {
        if (statusParam.isEmpty()) {
            return 0f
        }
        try {
            return if (isDpStatus) {
                val statusCode = getDpDeviceStatus(DpStatusCode.TOTAL_RAIN, port)
                if (statusCode == null || statusCode.typeValue == null || statusCode.typeLen <= 0) {
                    return 0F
                }
                val fromBE = ByteArray(statusCode.typeLen)
                System.arraycopy(statusCode.typeValue!!, 1, fromBE, 0, statusCode.typeLen)
                val array = ByteArray(if (statusCode.typeLen >= 8) statusCode.typeLen else 8) { 0 }
                fromBE.forEachIndexed { index, value ->
                    if (index < array.size) array[index] = value
                }
                val buffer = ByteBuffer.wrap(array)
                buffer.order(ByteOrder.LITTLE_ENDIAN)
                val rain = buffer.long.toFloat()
                // A null mHome gives a null lengthUnit, so the converted branch is taken.
                return if (Business.mHome?.lengthUnit == 0) {
                    rain.toFloat() / 10F
                } else {
                    // For a raw 254: 25.4 / 2.54 / 10 = 1.0, kept to three decimals.
                    BigDecimal(rain / 10F / 2.54F / 10.0).setScale(3, BigDecimal.ROUND_HALF_UP).toFloat()
                }
            } else {
                if (!statusParam.contains("R=")) {
                    0F
                } else {
                    // The value runs from "R=" up to the first ',' or '('. For "R=125(…", 125 is
                    // read and shows as 12.5 when lengthUnit is 0.
                    val v0 = statusParam.indexOf("R=")
                    val substring = statusParam.substring(v0, statusParam.length)
                    var substring2 = substring.replace("R=", "")
                    if (substring2.contains(',')) {
                        substring2 = substring2.substring(0, substring2.indexOf(','))
                    }
                    if (substring2.contains('(')) {
                        substring2 = substring2.substring(0, substring2.indexOf('('))
                    }

                    // Text such as "R=," leaves an empty value, which gives 0.
                    return if (substring2.isNotEmpty()) {
                        return if (Business.mHome?.lengthUnit == 0) {
                            (substring2.toInt().toFloat()) / 10F
                        } else {
                            (BigDecimal(substring2.toInt() / 10F / 2.54F / 10.0).setScale(
                                3,
                                BigDecimal.ROUND_HALF_UP
                            ).toFloat())
                        }
                    } else {
                        0F
                    }
                }
            }
        } catch (e: Exception) {
        }
        return 0F
    }

    fun getTotalResetUsage(): Float {
        if (statusParam.isEmpty()) {
            return 0f
        }
        try {
            val split = statusParam.split(";")[1].split(",")
            if (split.size > 8) {
                // This reads field 8 with the same sentinel, scale and rounding rules as the other
                // usage totals.
                return if (split[8].toLong() == 0XFFFFFFFFL) -1F else {
                    return if (Business.mHome?.volumeUnit == 0) {
                        split[8].toFloat() / 10F
                    } else {
                        val lit = split[8].toFloat() / 10F * 0.2642F
                        val scale = if (lit < 10f) 2 else 1
                        BigDecimal(lit.toString()).setScale(scale, BigDecimal.ROUND_HALF_UP).toFloat()
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return 0F
    }

    fun getTotalWaterUsage(): Float {
        if (statusParam.isEmpty()) {
            return 0f
        }
        try {
            if (isDpStatus) {
                val statusCode = getDpDeviceStatus(DpStatusCode.WATER_TOTAL, port)
                if (statusCode != null && statusCode.typeValue != null && statusCode.typeLen > 0) {
                    val fromBE = ByteArray(statusCode.typeLen)
                    System.arraycopy(statusCode.typeValue!!, 1, fromBE, 0, statusCode.typeLen)
                    val array = ByteArray(if (statusCode.typeLen >= 8) statusCode.typeLen else 8) { 0 }
                    fromBE.forEachIndexed { index, value ->
                        if (index < array.size) {
                            array[index] = value
                        }
                    }
                    val buffer = ByteBuffer.wrap(array)
                    buffer.order(ByteOrder.LITTLE_ENDIAN)
                    val value = buffer.long
                    return if (value == 0xFFFFFFFFL) -1f else {
                        return if (Business.mHome?.volumeUnit == 0) {
                            value.toFloat()!! / 10F
                        } else {
                            val lit = value.toFloat()!! / 10F * 0.2642F
                            val scale = if (lit < 10f) 2 else 1
                            BigDecimal(lit.toString()).setScale(scale, BigDecimal.ROUND_HALF_UP).toFloat()
                        }
                    }
                }
            } else {
                val split = statusParam.split(";")[1].split(",")
                if (split.size > 7) {
                    return if (split[7].toLong() == 0XFFFFFFFFL) -1F else {
                        return if (Business.mHome?.volumeUnit == 0) {
                            split[7].toFloat() / 10F
                        } else {
                            val lit = split[7].toFloat() / 10F * 0.2642F
                            val scale = if (lit < 10f) 2 else 1
                            BigDecimal(lit.toString()).setScale(scale, BigDecimal.ROUND_HALF_UP).toFloat()
                        }
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return 0F
    }

    fun getVoltage(): Float {
        if (statusParam.isEmpty()) {
            return 0f
        }
        try {
            val split = statusParam.split(";")
            val split2 = split[1].split(",")

            if (split2.size > 1) {
                val intD = split2[1].toInt()
                // 65535 gives -1, and 0 or 1 gives 0. Otherwise the value is in tenths, so 123
                // becomes 12.3.
                return if (intD == 65535) -1f else (if (intD == 0 || intD == 1) 0F else intD / 10.0f)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return 0f
        }
        return 0F
    }

    fun getWaterRealSpeed(): Float {
        if (statusParam.isEmpty()) {
            return 0f
        }
        try {
            if (isDpStatus) {
                val statusCode = getDpDeviceStatus(DpStatusCode.V_FLOW, port)
                return if (statusCode != null && statusCode.typeValue != null && statusCode.typeLen > 0) {
                    val fromBE = ByteArray(statusCode.typeLen)
                    System.arraycopy(statusCode.typeValue!!, 1, fromBE, 0, statusCode.typeLen)
                    val array = ByteArray(if (statusCode.typeLen >= 8) statusCode.typeLen else 8) { 0 }
                    fromBE.forEachIndexed { index, value ->
                        if (index < array.size) {
                            array[index] = value
                        }
                    }
                    val buffer = ByteBuffer.wrap(array)
                    buffer.order(ByteOrder.LITTLE_ENDIAN)
                    val intD = buffer.long.toFloat()
                    // 0 and 1 read as no flow. For a raw 57, volumeUnit 0 gives 5.7. Otherwise 5.7
                    // * 0.2642 = 1.506 is rounded to one decimal, giving 1.5.
                    if (intD == 1.0f || intD == 0.0f) 0F else return if (Business.mHome?.volumeUnit == 0) {
                        intD.toInt() / 10.0f
                    } else {
                        BigDecimal(intD / 10.0f * 0.2642).setScale(1, BigDecimal.ROUND_HALF_UP).toFloat()
                    }
                } else 0F
            } else {
                val split2 = statusParam.split(";")[1].split(",")
                if (split2.size > 1) {
                    val intD = split2[1].toFloat()
                    return if (intD == 1.0f || intD == 0.0f) 0F else return if (Business.mHome?.volumeUnit == 0) {
                        intD.toInt() / 10.0f
                    } else {
                        BigDecimal(intD / 10.0f * 0.2642).setScale(1, BigDecimal.ROUND_HALF_UP).toFloat()
                    }
                } else 0F
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return 0F
    }

    fun getWaterStateTime(): T4Date {
        if (statusParam.isEmpty()) {
            return T4Date()
        }
        try {
            if (isDpStatus) {
                val statusCode = getDpDeviceStatus(DpStatusCode.EVENT_TIME, port)
                // At least 5 bytes are needed: byte 0 is skipped and bytes 1 to 4 form a 32-bit
                // little-endian value.
                return if (statusCode != null && statusCode.typeValue != null && (statusCode.typeValue?.size ?: 0) >= 5) {
                    val fromBE = ByteArray(4)
                    System.arraycopy(statusCode.typeValue!!, 1, fromBE, 0, 4)
                    // The upper four bytes stay zero, so the long is never negative.
                    val array = ByteArray(8) { 0 }
                    fromBE.forEachIndexed { index, value ->
                        if (index < array.size) {
                            array[index] = value
                        }
                    }
                    val buffer = ByteBuffer.wrap(array)
                    buffer.order(ByteOrder.LITTLE_ENDIAN)
                    val intD = buffer.long
                    return T4Date.getT4DateByParam(intD)
                } else T4Date()
            } else {
                val split2 = statusParam.split(";")[1].split(",")
                if (split2.isNotEmpty()) {
                    val split1 = split2[0]
                    // The first field is hex. "78563412" parses to 0x78563412, and the swap below
                    // turns it into 0x12345678.
                    val longtime = split1.toLong(16)
                    // the hex value carries the time with its bytes in reverse order
                    val longIpint =
                        (((longtime and 0xffL) shl 24) or ((longtime shr 8 and 0xffL) shl 16) or ((longtime shr 16 and 0xffL) shl 8) or (longtime shr 24)) and 0xffffffffL
                    return T4Date.getT4DateByParam(longIpint)
                } else return T4Date()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return T4Date()
    }

    fun getWaterSwitch(): Boolean {
        if (statusParam.isEmpty()) {
            return false
        }
        try {
            return if (isDpStatus) {
                // This reads the same V_FLOW status as getWaterRealSpeed. Here any nonzero value,
                // including 1, counts as on, while the speed getter reports 1 as 0.
                val statusCode = getDpDeviceStatus(DpStatusCode.V_FLOW, port)
                if (statusCode != null && statusCode.typeValue != null && statusCode.typeLen > 0) {
                    val fromBE = ByteArray(statusCode.typeLen)
                    System.arraycopy(statusCode.typeValue!!, 1, fromBE, 0, statusCode.typeLen)
                    val array = ByteArray(if (statusCode.typeLen >= 8) statusCode.typeLen else 8) { 0 }
                    fromBE.forEachIndexed { index, value ->
                        if (index < array.size) {
                            array[index] = value
                        }
                    }
                    val buffer = ByteBuffer.wrap(array)
                    buffer.order(ByteOrder.LITTLE_ENDIAN)
                    val intD = buffer.long.toFloat()
                    return intD != 0.0f
                } else false
            } else {
                val split2 = statusParam.split(";")[1].split(",")
                if (split2.size > 1) {
                    val intD = split2[1].toFloat()
                    return intD != 0.0f
                } else false
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }
}
