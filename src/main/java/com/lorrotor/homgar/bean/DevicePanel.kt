package com.lorrotor.homgar.bean

import android.os.Parcel
import android.os.Parcelable
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.response.RecDeviceDpModel
import com.lorrotor.homgar.constant.ProductModel
import com.lorrotor.homgar.utils.GlobalModelUtils
import device.findSubDevice
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Parcelable panel whose readings are decoded on demand from statusParam, either as dp entries or
 * as "key=value" text.
 */
open class DevicePanel(
    open var ID: String = "",
    open var name: String = "",
    open var desc: String? = "",
    open var addr: Int = 0,
    open var port: Int = 0,
    open var modelCode: Int = 0,
    open var model: String = "",
    open var pCode: Int = 0,
    open var softVer: String? = "",
    open var statusParam: String = "",
    open var statusTime: Long = 0L
) : Parcelable {

    // Drops the cached status when the sub device at this address was replaced
    private fun checkDeviceSame(): Boolean {
        if (panelId.addr != 0) {
            val mainDevice = Business.getMainDevice(panelId.MID)
            if (mainDevice != null && mainDevice.modelCode == 0) {
                val sid = subList[ID]
                val device = findSubDevice(this, Business, panelId.MID)
                if (device != null) {
                    // A cached sid that differs from the one now found means another device took
                    // this address. The cached sid is forgotten and the stored status is cleared,
                    // and returning false makes the caller report no status rather than the old
                    // device's readings.
                    if (sid != null && device.sid != sid) {
                        subList.remove(ID)
                        Business.setSubDeviceStatus(device.mid!!, device.addr, "", 0L)
                        return false
                    }
                    // The first sighting records the sid, so later calls can detect a replacement.
                    subList[ID] = device.sid
                }
            }
        }
        return true
    }

    private fun getDpDeviceStatus(code: DpStatusCode, port: Int = 0): DpDeviceStatus? {
        // Only the text before the first comma is parsed as dp status.
        var status = statusParam.substringBefore(",")
        // This runs before any parsing, so status left by a replaced device is never decoded.
        if (!checkDeviceSame()) {
            return null
        }
        val deviceModel = GlobalModelUtils.getDeviceModel(modelCode)
        var withDpId = true
        // port 0 stands for the first port
        val dpPort = if (port == 0) 1 else port
        // Only entries with dpType 1 and the same code and port count. Without one, the dp id is
        // unknown and nothing is returned.
        val dpModel: RecDeviceDpModel = deviceModel?.dpList?.firstOrNull {
            // Port 0 is read as 1 on the model side too, so model entries with port 0 match a
            // request for port 0 or 1.
            val modelPort = if (it.dpPort == 0) 1 else it.dpPort
            it.dpType == 1 && it.dpCode == code.code && modelPort == dpPort
        } ?: return null
        if (status.indexOf("#") != -1) {
            // "#<flag>," prefix: flag 1 means entries are matched by dp id as well
            val flag = status.substring(1, 2)
            status = status.substring(3)
            withDpId = flag == "1"
        }
        for (deviceStatus in DpDeviceStatus.analyzeDpDeviceStatus(status, withDpId)) {
            // In dp-id mode an entry must match both the type code and the model's dpId. Otherwise
            // the first entry with the type code wins.
            if (withDpId) {
                if (deviceStatus.typeCode == code.code && deviceStatus.dpId == dpModel.dpId) {
                    return deviceStatus
                }
                continue
            }
            if (deviceStatus.typeCode == code.code) {
                return deviceStatus
            }
        }
        return null
    }

    open fun getAirPressure(): Float = if (statusParam.isEmpty()) 0f else {
        try {
            if (isDpStatus) {
                getDpDeviceStatus(DpStatusCode.ATMOS, port = port)?.run {
                    if (typeValue == null) return 0f
                    if (typeValue?.size!! < 3) return 0f
                    val bindByte = ByteArray(8)
                    val tempByte = ByteArray(2)
                    System.arraycopy(typeValue!!, 1, tempByte, 0, tempByte.size)
                    val len = tempByte.size
                    for (i in 0 until 8) {
                        bindByte[i] = 0
                    }
                    for (i in 0 until len) {
                        if (i < bindByte.size) {
                            bindByte[i] = tempByte[i]
                        }
                    }
                    // The upper bytes stay zero, so the long is the unsigned 16-bit value of
                    // typeValue[1..2]. For example, 0x10, 0x27 gives 0x2710 = 10000, which is
                    // returned as 1000.0.
                    val buffer = ByteBuffer.wrap(bindByte)
                    buffer.order(ByteOrder.LITTLE_ENDIAN)
                    buffer.long.toFloat().apply {
                        // 32767 and 32768 are returned unscaled, 65535 reads as 0, and any other
                        // value is in tenths.
                        if (this == 32767f || this == 32768f) return this
                        if (this == 65535f) return 0f
                        return this / 10
                    }
                } ?: return 0f
            } else {
                // Text form is "P=<value>" up to the next comma, with an optional "(...)" suffix.
                // For example, "P=10132(1/2/3)" gives 1013.2.
                if (statusParam.contains("P=")) {
                    var atmos =
                        statusParam.substring(
                            statusParam.indexOf("P="),
                            statusParam.length
                        )
                    atmos = atmos.replace("P=", "")
                    if (atmos.contains(",")) {
                        atmos = atmos.substring(0, atmos.indexOf(","))
                    }
                    return if (atmos.contains("(")) {
                        atmos.substring(0, atmos.indexOf("(")).toFloat().apply {
                            if (this == 32767f || this == 32768f) return this
                            if (this == 65535f) return 0f
                            return this / 10
                        }
                    } else {
                        atmos.toFloat().apply {
                            if (this == 32767f || this == 32768f) return this
                            if (this == 65535f) return 0f
                            return this / 10
                        }
                    }
                } else {
                    return 0f
                }
            }
        } catch (e: Exception) {
            // Any malformed status yields 0.
            0f
        }
    }

    open fun getAirPressureTrend(): Int {
        if (statusParam.isEmpty()) return 0
        try {
            if (isDpStatus) {
                getDpDeviceStatus(DpStatusCode.TREND)?.apply {
                    if (typeValue == null) return 0
                    if (typeValue?.size!! < 2) return 0
                    // The mask keeps bits 4 and 5 without shifting, so results are 0, 16, 32 or
                    // 48.
                    return (typeValue!![1].toInt() and 0x30)
                } ?: return 0
            } else {
                if (statusParam.contains("P=")) {
                    var atmos =
                        statusParam.substring(
                            statusParam.indexOf("P="),
                            statusParam.length
                        )
                    atmos = atmos.replace("P=", "")
                    if (atmos.contains(",")) {
                        atmos = atmos.substring(0, atmos.indexOf(","))
                    }
                    if (atmos.contains("(")) {
                        // The trend is the third "/" field inside the parentheses. A missing ")"
                        // throws and ends in 0.
                        val trends =
                            (atmos.substring(atmos.indexOf("(") + 1, atmos.indexOf(")"))).split("/")
                        if (trends.size > 2) {
                            return trends[2].toInt()
                        }
                    }
                }
            }
        } catch (e: Exception) {
            return 0
        }
        return 0
    }

    open fun getBat(): Int {
        var bat = 0
        // When isReturnDefault is set, 0 is returned without parsing.
        if (!isReturnDefault) {
            try {
                if (isDpStatus) {
                    getDpDeviceStatus(DpStatusCode.BAT)?.apply {
                        if (typeValue == null) return 0
                        if (typeValue?.size!! < 2) return 0
                        val bindByte = ByteArray(8)
                        val tempByte = ByteArray(1)
                        tempByte[0] = typeValue!![1]
                        val len = tempByte.size
                        for (i in 0 until 8) {
                            bindByte[i] = 0
                        }
                        for (i in 0 until len) {
                            if (i < bindByte.size) {
                                bindByte[i] = tempByte[i]
                            }
                        }
                        val buffer = ByteBuffer.wrap(bindByte)
                        buffer.order(ByteOrder.LITTLE_ENDIAN)
                        // Byte 1 of the BAT entry, read unsigned, gives 0 to 255.
                        bat = buffer.long.toInt()
                    }
                } else {
                    // Fields come from the first ";" group. Short-status models put the battery in
                    // field 1, others in field 2.
                    if (ProductModel.isShortStatusModel(pCode)) {
                        statusParam.split(";")[0].split(",").apply {
                            if (size >= 2) bat = this[1].toInt()
                        }
                    } else {
                        statusParam.split(";")[0].split(",").apply {
                            if (size >= 3) bat = this[2].toInt()
                        }
                    }
                }
            } catch (e: Exception) {
                return 0
            }
        }
        return bat
    }

    open fun getChargeStatus(): Int {
        var charged = 0
        if (!isReturnDefault) {
            try {
                if (isDpStatus) {
                    getDpDeviceStatus(DpStatusCode.CHG)?.apply {
                        if (typeValue == null) return 0
                        if (typeValue?.size!! < 1) return 0
                        val bindByte = ByteArray(8)
                        val tempByte = ByteArray(1)
                        // Only the low nibble of byte 0 is kept, giving 0 to 15.
                        tempByte[0] = (typeValue!![0].toInt() and 0x0f).toByte()
                        val len = tempByte.size
                        for (i in 0 until 8) {
                            bindByte[i] = 0
                        }
                        for (i in 0 until len) {
                            if (i < bindByte.size) {
                                bindByte[i] = tempByte[i]
                            }
                        }
                        val buffer = ByteBuffer.wrap(bindByte)
                        buffer.order(ByteOrder.LITTLE_ENDIAN)
                        charged = buffer.long.toInt()
                    }
                } else {
                    val chargeInfo = statusParam.split(";").toTypedArray()[0].split(",")
                    // The text form keeps the charge state in field 3 of the first ";" group.
                    if (chargeInfo.size >= 4) {
                        charged = chargeInfo[3].toInt()
                    }
                }
            } catch (e: Exception) {
                return 0
            }
        }
        return charged
    }

    open fun getCo2Concentration(): Int {
        // -1 means no reading, whether from no status, a short or missing value, 65535 or a parse
        // error.
        var concert = -1
        try {
            if (statusParam.isNotEmpty()) {
                if (isDpStatus) {
                    val dpDeviceStatus = getDpDeviceStatus(
                        DpStatusCode.CO2,
                        port = port
                    ) ?: return -1

                    // The CO2 entry needs 5 bytes. Bytes 1-2 hold the concentration and bytes 3-4
                    // the warning value, both little-endian.
                    if (dpDeviceStatus.typeValue!!.size < 5) {
                        return -1
                    }

                    val bindByte = ByteArray(8)
                    val tempByte = ByteArray(2)
                    System.arraycopy(dpDeviceStatus.typeValue!!, 1, tempByte, 0, tempByte.size)
                    val len = tempByte.size
                    for (i in 0 until 8) {
                        bindByte[i] = 0
                    }
                    for (i in 0 until len) {
                        if (i < bindByte.size) {
                            bindByte[i] = tempByte[i]
                        }
                    }
                    val buffer = ByteBuffer.wrap(bindByte)
                    buffer.order(ByteOrder.LITTLE_ENDIAN)
                    concert = (buffer.long and 0xffff).toInt()
                    // 65535 marks an absent reading.
                    if (concert == 65535) {
                        return -1
                    }
                } else {
                    if (!statusParam.contains("C=")) {
                        return -1
                    }

                    var co2 = statusParam.substring(
                        statusParam.indexOf("C="),
                        statusParam.length
                    )
                    co2 = co2.replace("C=", "")
                    if (co2.contains(",")) {
                        co2 = co2.substring(0, co2.indexOf(","))
                    }
                    // Eight hex digits are required. The first four are the concentration and the
                    // next four the warning value.
                    if (co2.length < 8) {
                        return -1
                    }
                    co2 = co2.substring(0, 4)
                    // value is sent with its two bytes swapped
                    co2.toInt(16).apply {
                        // Example: "2003" is 0x2003, and swapping its bytes gives 0x0320, which is
                        // 800.
                        val co = ((shl(8)) or shr(8)) and 65535
                        if (co == 65535) {
                            return -1
                        }
                        return co
                    }
                }
            }
        } catch (e: Exception) {
            return -1
        }
        return concert
    }

    open fun getCo2WarningValue(): Int {
        var concert = -1
        try {
            if (statusParam.isNotEmpty()) {
                if (isDpStatus) {
                    val dpDeviceStatus = getDpDeviceStatus(
                        DpStatusCode.CO2,
                        port = port
                    ) ?: return -1

                    if (dpDeviceStatus.typeValue!!.size < 5) {
                        return -1
                    }

                    val bindByte = ByteArray(8)
                    val tempByte = ByteArray(2)
                    System.arraycopy(dpDeviceStatus.typeValue!!, 3, tempByte, 0, tempByte.size)
                    val len = tempByte.size
                    for (i in 0 until 8) {
                        bindByte[i] = 0
                    }
                    for (i in 0 until len) {
                        if (i < bindByte.size) {
                            bindByte[i] = tempByte[i]
                        }
                    }
                    val buffer = ByteBuffer.wrap(bindByte)
                    buffer.order(ByteOrder.LITTLE_ENDIAN)
                    concert = (buffer.long and 0xffff).toInt()
                    if (concert == 65535) {
                        return -1
                    }
                } else {
                    if (!statusParam.contains("C=")) {
                        return -1
                    }

                    var co2 = statusParam.substring(
                        statusParam.indexOf("C="),
                        statusParam.length
                    )
                    co2 = co2.replace("C=", "")
                    if (co2.contains(",")) {
                        co2 = co2.substring(0, co2.indexOf(","))
                    }
                    if (co2.length < 8) {
                        return -1
                    }
                    co2 = co2.substring(4, 8)
                    // value is sent with its two bytes swapped
                    co2.toInt(16).apply {
                        val co = ((shl(8)) or shr(8)) and 65535
                        if (co == 65535) {
                            return -1
                        }
                        return co
                    }
                }
            }
        } catch (e: Exception) {
            return -1
        }
        return concert
    }

    open fun getCtrlMode(): Int {
        var ctrlMode = 0
        if (isReturnDefault) return ctrlMode
        try {
            if (isDpStatus) {
                val dpDeviceStatus = getDpDeviceStatus(
                    DpStatusCode.WK_STATE,
                    port = port
                ) ?: return 0
                if (dpDeviceStatus.typeValue!!.size < 2) {
                    return 0
                }
                // The upper nibble of byte 1 gives 0 to 15.
                return (dpDeviceStatus.typeValue!![1].toInt() and 240) shr 4
            }
            // Text form: the mode is in the upper nibble of the first field of the second ";"
            // group. A missing group throws and ends in 0.
            statusParam.split(";").toTypedArray()[1].split(",").apply {
                if (isEmpty()) {
                    return 0
                }
                return (get(0).toInt() and 240) shr 4
            }
        } catch (e: Exception) {
        }
        return ctrlMode
    }

    open fun getCurrent(): Float {
        if (statusParam.isEmpty()) return 0f
        try {
            // The current is field 2 of the second ";" group, in thousandths. 1500 gives 1.5, and
            // 65535 gives -1.
            statusParam.split(";")[1].split(",").apply {
                if (size > 2) {
                    val current = this[2].toInt()
                    if (current == 65535) return -1f
                    return this[2].toInt() / 1000f
                }
                return 0f
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return 0f
    }

    companion object {
        /**
         * Shared by every instance and keyed by panel ID. It holds the last sid seen for that
         * panel.
         */
        val subList = HashMap<String, String>()

        const val TYPE_MAIN = 0
        const val TYPE_SUB = 1
        const val CTRL_NONE = 0
        const val CTRL_LOCAL = 1
        const val CTRL_APP = 2
        const val CTRL_PLATFORM = 5
        const val CTRL_VOICE = 6
        const val CTRL_PLAN = 4
        const val CTRL_CTRL_CENTER = 3
        const val WORK_FREE = 0
        const val WORK_ON = 1
        /**
         * Shares the value 1 with WORK_ON, so a state value cannot tell the two apart.
         */
        const val WORK_IRRIGATION = 1
        const val WORK_CYCLE = 3
        const val WORK_MIST = 2
        const val WORK_SOAK = 7

        @JvmField
        val CREATOR = object : Parcelable.Creator<DevicePanel> {
            override fun createFromParcel(parcel: Parcel): DevicePanel {
                // Values are read in constructor order, so the writing side must use the same
                // order. ID, name, model and statusParam must not be written as null, or the !!
                // reads throw.
                return DevicePanel(
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString(),
                    parcel.readInt(),
                    parcel.readInt(),
                    parcel.readInt(),
                    parcel.readString()!!,
                    parcel.readInt(),
                    parcel.readString(),
                    parcel.readString()!!,
                    parcel.readLong()
                )
            }

            override fun newArray(size: Int): Array<DevicePanel?> {
                return arrayOfNulls(size)
            }
        }
    }
}
