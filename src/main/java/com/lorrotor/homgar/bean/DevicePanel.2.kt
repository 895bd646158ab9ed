package com.lorrotor.homgar.bean

import app.ui.adapter.UtilityHelper
import android.os.Parcel
import android.os.Parcelable
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.constant.ProductModel
import com.google.gson.annotations.SerializedName
import app.dialog.MiscUtils
import app.helpers.AppUtils
import java.math.BigDecimal
import java.nio.ByteBuffer
import java.nio.ByteOrder
import text.StringKey
import app.text.TextManager

class DevicePanel() : Parcelable {
    var deviceId: Int = 0
    var deviceImgUrl: String = ""
    var name: String = ""
    var desc: String = ""
    var type: Int = 0
    var pCode: Int = 0
    var code: String = ""
    var mid: String = ""
    var port: Int = 0
    var modelCode: Int = 0
    var firmwareCode: Int = 0
    var firmwareVerIdentifier: Int = 0
    var lastSeenTime: Int = 0
    var profile: String = ""
    var subDeviceNum: Int = 0
    var subDevices: ArrayList<SubDevicePanel> = ArrayList()
    var enabled: Boolean = false
    /**
     * The JSON key "hasAlert" fills alert.
     */
    @SerializedName("hasAlert")
    var alert: Boolean = false
    var keyContact: Contact? = null
    var status: Int = 0
    var messages: Array<Any>? = null
    var upgradingInfo: Any? = null
    var model: String = ""
    var statusParam: String = ""

    /**
     * Reads must follow writeToParcel's order exactly. subDevices, keyContact, messages and
     * upgradingInfo are not parcelled and come back as their defaults.
     */
    constructor(parcel: Parcel) : this() {
        deviceId = parcel.readInt()
        // orEmpty keeps the non-null String fields non-null if a null was written.
        deviceImgUrl = parcel.readString().orEmpty()
        name = parcel.readString().orEmpty()
        desc = parcel.readString().orEmpty()
        type = parcel.readInt()
        pCode = parcel.readInt()
        code = parcel.readString().orEmpty()
        mid = parcel.readString().orEmpty()
        port = parcel.readInt()
        modelCode = parcel.readInt()
        firmwareCode = parcel.readInt()
        firmwareVerIdentifier = parcel.readInt()
        lastSeenTime = parcel.readInt()
        profile = parcel.readString().orEmpty()
        subDeviceNum = parcel.readInt()
        enabled = parcel.readByte() != 0.toByte()
        alert = parcel.readByte() != 0.toByte()
        status = parcel.readInt()
        model = parcel.readString().orEmpty()
        statusParam = parcel.readString().orEmpty()
    }

    fun getCurrentWaterDuration(): Long {
        if (!statusParam.isNullOrEmpty()) {
            try {
                if (isDpStatus) {
                    val dpDeviceStatus = getDpDeviceStatus(DpStatusCode.DURATION, port)
                    val bytes = dpDeviceStatus?.typeValue
                    if (dpDeviceStatus != null && bytes != null && dpDeviceStatus.typeLen > 0) {
                        // Value bytes follow the leading type byte, little-endian, zero-padded to a long
                        val bytes1 = ByteArray(dpDeviceStatus.typeLen)
                        // Throws when typeValue holds fewer than typeLen + 1 bytes; the catch then
                        // makes the result 0. Example: typeValue [t, 0x2C, 0x01] with typeLen 2
                        // gives bytes 0x2C 0x01, read as 300.
                        System.arraycopy(bytes, 1, bytes1, 0, bytes1.size)
                        // Padding to at least 8 bytes lets buffer.long read a full long from a
                        // shorter field; a field longer than 8 bytes is read only in its first 8.
                        val length = if (bytes1.size < 8) 8 else bytes1.size
                        val bytes2 = ByteArray(length)
                        for (index in bytes2.indices) {
                            bytes2[index] = 0
                        }
                        for (index in bytes1.indices) {
                            if (index >= bytes2.size) break
                            bytes2[index] = bytes1[index]
                        }
                        val buffer = ByteBuffer.wrap(bytes2)
                        buffer.order(ByteOrder.LITTLE_ENDIAN)
                        return buffer.long
                    }
                } else {
                    // Legacy format: the second ";" segment is comma-separated and field 3 is the
                    // duration. A missing ";" throws and the catch returns 0.
                    val split = statusParam.split(";")
                    val split2 = split[1].split(",")
                    if (split2.size > 3) {
                        return split2[3].toLong()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return 0
    }

    fun getCurrentWaterUsage(): Float {
        if (!statusParam.isNullOrEmpty()) {
            try {
                if (isDpStatus) {
                    val dpDeviceStatus = getDpDeviceStatus(DpStatusCode.STA_CUR_FLOW, port)
                    val bytes = dpDeviceStatus?.typeValue
                    if (dpDeviceStatus != null && bytes != null && dpDeviceStatus.typeLen > 0) {
                        val bytes1 = ByteArray(dpDeviceStatus.typeLen)
                        System.arraycopy(bytes, 1, bytes1, 0, bytes1.size)
                        val length = if (bytes1.size < 8) 8 else bytes1.size
                        val bytes2 = ByteArray(length)
                        for (index in bytes2.indices) {
                            bytes2[index] = 0
                        }
                        for (index in bytes1.indices) {
                            if (index >= bytes2.size) break
                            bytes2[index] = bytes1[index]
                        }
                        val buffer = ByteBuffer.wrap(bytes2)
                        buffer.order(ByteOrder.LITTLE_ENDIAN)
                        // Raw flow is in tenths, so 1234 becomes 123.4.
                        var value = buffer.long.toFloat() / 10
                        // Volume unit other than 0 converts litres to gallons
                        if (Business.mHome?.volumeUnit != 0) {
                            // The BigDecimal is built from the float's decimal string so rounding
                            // acts on the shown digits. Example: raw 1234 gives 123.4, times
                            // 0.2642 is 32.60228, rounded to one place is 32.6; raw 20 gives 2.0,
                            // then 0.5284, rounded to two places is 0.53.
                            val floatValue = BigDecimal((value * 0.2642F).toString()).setScale(
                                if ((value * 0.2642F) < 10) 2 else 1,
                                BigDecimal.ROUND_HALF_UP
                            ).toFloat()
                            return floatValue
                        }
                        return value
                    }
                } else {
                    // Field 2 of the second ";" segment is the flow in tenths, converted the same
                    // way as the byte form.
                    val split = statusParam.split(";")
                    val split2 = split[1].split(",")
                    if (split2.size > 2) {
                        var value = split2[2].toFloat() / 10
                        if (Business.mHome?.volumeUnit != 0) {
                            val floatValue = BigDecimal((split2[2].toFloat() / 10 * 0.2642F).toString()).setScale(
                                if ((split2[2].toFloat() / 10 * 0.2642F) < 10) 2 else 1,
                                BigDecimal.ROUND_HALF_UP
                            ).toFloat()
                            return floatValue
                        }
                        return value
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return 0F
    }

    fun getDisplayAirPressure(): Float {
        if (statusParam.isEmpty()) return 0F
        try {
            if (isDpStatus) {
                val dpDeviceStatus = getDpDeviceStatus(DpStatusCode.ATMOS, port)
                val bytes = dpDeviceStatus?.typeValue
                if (bytes != null && bytes.size >= 3) {
                    // Only the two bytes after the type byte are read, zero-extended, so the value
                    // is unsigned 0..65535. Example: 0x8C 0x27 gives 10124, shown as 1012.4 when
                    // airPressureUnit is neither 1 nor 2.
                    val bytes1 = ByteArray(2)
                    System.arraycopy(bytes, 1, bytes1, 0, bytes1.size)
                    val length = if (bytes1.size < 8) 8 else bytes1.size
                    val bytes2 = ByteArray(length)
                    for (index in bytes2.indices) {
                        bytes2[index] = 0
                    }
                    for (index in bytes1.indices) {
                        if (index >= bytes2.size) break
                        bytes2[index] = bytes1[index]
                    }
                    val buffer = ByteBuffer.wrap(bytes2)
                    buffer.order(ByteOrder.LITTLE_ENDIAN)
                    val parsedValue = buffer.long.toFloat()
                    // 32767 and 32768 are passed through unchanged, 65535 yields 0
                    if (parsedValue == 32767F || parsedValue == 32768F) {
                        return parsedValue
                    }
                    // 65535 skips the conversion and ends as 0.
                    if (parsedValue != 65535F) {
                        return when (Business.mHome?.airPressureUnit) {
                            // Example: 10124 / 10 * 0.02953 is about 29.90; with unit 2, 10124 /
                            // 10 * 0.7500617 is about 759.36.
                            1 -> parsedValue / 10 * 0.02953F
                            2 -> parsedValue / 10 * 0.7500617F
                            else -> parsedValue / 10
                        }
                    }
                }
            } else if (statusParam.contains("P=")) {
                // Legacy format holds "P=<value>", optionally followed by "(...)" or ",". Example:
                // "P=10124(x),..." parses as 10124.
                val indexOfPressure = statusParam.indexOf("P=")
                var tempPressure = statusParam.substring(indexOfPressure, statusParam.length)
                tempPressure = tempPressure.replace("P=", "")
                if (tempPressure.contains(',')) tempPressure =
                    tempPressure.substring(0, tempPressure.indexOf(','))
                val parsedValue =
                    if (tempPressure.contains('(')) tempPressure.substring(
                        0,
                        tempPressure.indexOf('(')
                    ).toFloat()
                    else tempPressure.toFloat()
                if (parsedValue == 32767F || parsedValue == 32768F) {
                    return parsedValue
                }
                if (parsedValue != 65535F) {
                    return when (Business.mHome?.airPressureUnit) {
                        1 -> parsedValue / 10 * 0.02953F
                        2 -> parsedValue / 10 * 0.7500617F
                        else -> parsedValue / 10
                    }
                }
            }
        } catch (_: Exception) {
        }
        return 0F
    }

    fun getDisplayName(singleModel: Boolean): String {
        var subName = ""
        // Port 0 never gets a suffix.
        if (port > 0) {
            subName = when (pCode) {
                ProductModel.ZONE_TIMER.pCode, ProductModel.ZONE_TIMER_PLUS.pCode -> {
                    if (singleModel) {
                        " (${TextManager.lookup.getText(StringKey.ZONE_PORT)} ${port})"
                    } else {
                        ""
                    }
                }

                ProductModel.ZONE_VALVE.pCode -> {
                    if (singleModel) {
                        " (${TextManager.lookup.getText(StringKey.ZONE_PORT)} ${port})"
                    } else {
                        ""
                    }
                }

                ProductModel.ZONE_HUB.pCode -> {
                    if (singleModel) {
                        " (${TextManager.lookup.getText(StringKey.ZONE_PORT)} ${port})"
                    } else {
                        ""
                    }
                }

                ProductModel.ZONE_CONTROLLER.pCode -> {
                    if (singleModel) {
                        " (${TextManager.lookup.getText(StringKey.ZONE_PORT)} ${port})"
                    } else {
                        ""
                    }
                }

                ProductModel.MULTI_ZONE_TIMER.pCode -> {
                    // Multi-zone timers get the port suffix whatever singleModel is, but only for
                    // these three model codes.
                    if (modelCode == ProductModel.MULTI_ZONE_TIMER.modelCode || modelCode == ProductModel.MULTI_ZONE_TIMER_PLUS.modelCode || modelCode == ProductModel.MULTI_ZONE_TIMER_PRO.modelCode) {
                        AppUtils.newBuilderWith(" (")
                            .append(TextManager.lookup.getText(StringKey.ZONE_PORT)).append(' ')
                            .append(port)
                            .append(')')
                            .toString()
                    } else {
                        ""
                    }
                }

                else -> {
                    ""
                }
            }
        }
        // A non-empty desc takes priority over name, and an empty name falls back to model.
        return if (desc.isNullOrEmpty()) {
            val name = if (name.isEmpty()) model else name
            UtilityHelper.concat2(name, subName)
        } else {
            MiscUtils.appendTwo(StringBuilder(), desc.orEmpty(), subName)
        }
    }

    fun getDisplayTemperature(): Float {
        // 5000 is the "no reading" value for temperature.
        if (isReturnDefault) return 5000F
        try {
            if (isDpStatus) {
                val dpDeviceStatus = getDpDeviceStatus(DpStatusCode.TEM, 0)
                val bytes = dpDeviceStatus?.typeValue
                var realValue =
                    if (bytes == null) return 5000F else if (bytes.size < 3) return 5000F else 0F
                val bytes1 = ByteArray(2)
                System.arraycopy(bytes, 1, bytes1, 0, bytes1.size)
                val length = if (bytes1.size < 8) 8 else bytes1.size
                val bytes2 = ByteArray(length)
                for (index in bytes2.indices) {
                    bytes2[index] = 0
                }
                for (index in bytes1.indices) {
                    if (index >= bytes2.size) break
                    bytes2[index] = bytes1[index]
                }
                val buffer = ByteBuffer.wrap(bytes2)
                buffer.order(ByteOrder.LITTLE_ENDIAN)
                // Two bytes zero-extended give 0..65535 before the sign fix below. Example: 0xFF38
                // is 65336, which becomes -200.
                val parsedValue = buffer.long.toFloat()
                // Raw value is a signed 16-bit number
                realValue =
                    if (parsedValue > 32767F) parsedValue - 65536 else parsedValue
                // These two extremes are returned raw instead of converted, so callers see them
                // unchanged.
                if (realValue == 32767F || realValue == -32768F) {
                    return realValue
                }
                // 32766 maps to the same 5000 that every missing or unreadable reading returns.
                if (realValue == 32766F) {
                    return 5000F
                }
                if (Business.mHome?.temperatureUnit == 1) {
                    return realValue / 10
                }
                // Raw value is in tenths and is converted as Fahrenheit to Celsius when
                // temperatureUnit is not 1. Example: 770 gives (77.0 - 32) / 1.8 = 25.0.
                return (realValue / 10 - 32) / 1.8F
            } else {
                // Legacy format: the first comma field of the second ";" segment, with any "(...)"
                // suffix dropped. A missing ";" throws and ends as 5000.
                val temStr = statusParam.split(";")[1]
                val split = temStr.split(",")
                if (split.isEmpty()) return 5000F
                var parsedValue = split[0]
                if (parsedValue.contains('(')) parsedValue =
                    parsedValue.substring(0, parsedValue.indexOf('('))
                val realValue = parsedValue.toFloat()
                if (realValue == 32767F || realValue == -32768F) {
                    return realValue
                }
                if (realValue == 32766F) {
                    return 5000F
                }
                if (Business.mHome?.temperatureUnit == 1) {
                    return parsedValue.toFloat() / 10
                }
                return (parsedValue.toFloat() / 10 - 32) / 1.8F
            }
        } catch (_: Exception) {
        }
        return 5000F
    }

    fun getEventDisplayName(singleModel: Boolean): String {
        // Zone controllers show only name or model here, without desc or port suffix.
        return if (pCode == ProductModel.ZONE_CONTROLLER.pCode) {
            if (name.isEmpty()) model else name
        } else {
            getDisplayName(singleModel)
        }
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(deviceId)
        dest.writeString(deviceImgUrl)
        dest.writeString(name)
        dest.writeString(desc)
        dest.writeInt(type)
        dest.writeInt(pCode)
        dest.writeString(code)
        dest.writeString(mid)
        dest.writeInt(port)
        dest.writeInt(modelCode)
        dest.writeInt(firmwareCode)
        dest.writeInt(firmwareVerIdentifier)
        dest.writeInt(lastSeenTime)
        dest.writeString(profile)
        dest.writeInt(subDeviceNum)
        // Booleans travel as one byte, 1 or 0, matching the reads in the Parcel constructor.
        dest.writeByte(if (enabled) 1.toByte() else 0.toByte())
        dest.writeByte(if (alert) 1.toByte() else 0.toByte())
        dest.writeInt(status)
        dest.writeString(model)
        dest.writeString(statusParam)
    }

    override fun describeContents(): Int {
        return 0
    }

    fun getGet801WateringZone(): Int {
        var zoneId = 1
        if (!statusParam.isNullOrEmpty()) {
            try {
                if (isDpStatus) {
                    val dpDeviceStatus = getDpDeviceStatus(DpStatusCode.WATER_ZONES, 0)
                    val bytes = dpDeviceStatus?.typeValue
                    if (bytes != null && bytes.size >= 2) {
                        // The zone is the low 4 bits of the first value byte, so 0x23 gives 3. It
                        // stays 1 when there is no such byte or statusParam is empty.
                        zoneId = bytes[1].toInt() and 15
                    }
                }
            } catch (_: Exception) {
            }
        }
        return zoneId
    }

    fun getHumidity(): Int {
        if (statusParam.isNotEmpty()) {
            try {
                val realValue: Int
                if (isDpStatus) {
                    val dpDeviceStatus = getDpDeviceStatus(DpStatusCode.RH, 0)
                    // -1 is the "no reading" value for humidity.
                    val bytes = dpDeviceStatus?.typeValue ?: return -1
                    if (bytes.size < 2) return -1
                    // Masking reads the byte as unsigned 0..255, so 255 is not taken as -1 before
                    // the check below.
                    realValue = bytes[1].toInt() and 0xFF
                } else {
                    var temperatureStr =
                        statusParam.split(";")[1].split(",")
                    // Humidity is the second comma field of the second ";" segment, before any
                    // "(".
                    if (temperatureStr.size < 2) return -1
                    var str = temperatureStr[1]
                    if (str.contains('(')) str = str.substring(0, str.indexOf('('))
                    realValue = str.toInt()
                }
                // 255 means no reading
                if (realValue == 255) {
                    return -1
                }
                return realValue
            } catch (_: Exception) {
            }
        }
        return -1
    }

    fun getHumidityTrend(): Int {
        var result = 0
        if (statusParam.isNotEmpty()) {
            try {
                if (isDpStatus) {
                    val dpDeviceStatus = getDpDeviceStatus(DpStatusCode.TREND, 0)
                    val bytes = dpDeviceStatus?.typeValue
                    if (bytes != null && bytes.size >= 2) {
                        // Always yields 0: the shift moves bit 0 to bit 2, and the mask keeps only
                        // bits 0 and 1, which the shift has cleared.
                        result = (bytes[1].toInt() shl 2) and 0b11
                    }
                } else {
                    val temperatureStr = statusParam.split(";")[1].split(",")
                    if (temperatureStr.size > 1) {
                        val humidityStr = temperatureStr[1]
                        if (humidityStr.contains('(')) {
                            // Trend is the third "/"-separated value inside the parentheses
                            val indexOf = humidityStr.indexOf('(') + 1
                            val indexOf2 = humidityStr.indexOf(')')
                            // Example: "55(a/b/2)" gives 2. A missing ")" throws and leaves 0.
                            val info =
                                humidityStr.substring(indexOf, indexOf2).split("/")
                            if (info.size > 2) {
                                val s = info[2]
                                result = s.toInt()
                            }
                        }
                    }
                }
            } catch (_: Exception) {
            }
        }
        return result
    }
}
