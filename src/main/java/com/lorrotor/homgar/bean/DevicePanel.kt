/*
 * Wraps one device, or one port of a multi-port device, with its raw status string, and parses
 * that string afresh on each read into readings such as pressure, CO2, temperature, humidity,
 * rainfall, water use, energy, battery, signal and work state. A '#' at index 2 marks the DP
 * layout: getDpDeviceStatus decodes its first comma field and matches it against the model's dp
 * list. Otherwise statusParam is ';' groups of ',' fields plus keyed tokens such as "P=", "C=" and
 * "R=". Units follow Business.mHome, and most failures yield fixed defaults. The shared subList
 * map lets checkDeviceSame spot replaced sub devices, and irrigationEndTime can rewrite
 * statusParam.
 */
package com.lorrotor.homgar.bean

import android.os.Parcel
import android.os.Parcelable
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.response.RecDeviceDpModel
import com.lorrotor.homgar.constant.ProductModel
import com.lorrotor.homgar.utils.GlobalModelUtils
import app.util.ViewUtils.findSubDevice
import java.nio.ByteBuffer
import java.nio.ByteOrder
import app.ui.adapter.UtilityHelper
import com.google.gson.annotations.SerializedName
import app.dialog.MiscUtils
import app.helpers.AppUtils
import java.math.BigDecimal
import text.StringKey
import app.text.TextManager
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import app.text.Logger

/**
 * The eleven constructor values are the only state that writeToParcel and CREATOR carry, so the
 * body properties declared further down come back at their defaults after a Parcel round trip. For
 * sub devices, ID is expected in the form "<mid>_<address>", because panelId and irrigationEndTime
 * split it on "_".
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
        // Only sub devices (non-zero address) under a main device whose modelCode is 0 are
        // checked. In every other case the status is kept and true is returned.
        if (panelId.addr != 0) {
            val mainDevice = Business.getMainDevice(panelId.MID)
            if (mainDevice != null && mainDevice.modelCode == 0) {
                // subList holds, per panel ID, the sid seen at this address on an earlier call.
                // Null means this is the first look, so nothing is compared and the sid is simply
                // recorded below.
                val sid = subList[ID]
                val device = findSubDevice(this, Business, panelId.MID)
                if (device != null) {
                    // A recorded sid that differs from the device now found at the address means
                    // the slot holds a different device. The memo is dropped, the stored status
                    // for that address is reset through Business to an empty string with time 0,
                    // and false makes getDpDeviceStatus, isTakeOn and isConnType discard this
                    // status. The next call records the new sid.
                    if (sid != null && device.sid != sid) {
                        subList.remove(ID)
                        Business.setSubDeviceStatus(device.mid!!, device.addr, "", 0L)
                        return false
                    }
                    // Records or refreshes the sid, so a later replacement is detected against
                    // this value.
                    subList[ID] = device.sid
                }
            }
        }
        return true
    }

    /**
     * Finds the DP entry for one status code and port. It first lets checkDeviceSame reject a
     * stale status. It then needs the model's dp list entry with dpType 1, the same dpCode and the
     * same port. Finally it scans the entries decoded from the first comma-separated field of
     * statusParam. Port 0 and dpPort 0 both count as port 1, so asking for port 0 or port 1 finds
     * the same model entry. It returns null when the model, its dp entry or a matching decoded
     * entry is missing; every DP branch in this class goes through here.
     */
    private fun getDpDeviceStatus(code: DpStatusCode, port: Int = 0): DpDeviceStatus? {
        // Only the text before the first comma is decoded in the DP layout; anything after it is
        // ignored here.
        var status = statusParam.substringBefore(",")
        if (!checkDeviceSame()) {
            return null
        }
        val deviceModel = GlobalModelUtils.findModelByModelCode(modelCode)
        var withDpId = true
        // port 0 stands for the first port
        val dpPort = if (port == 0) 1 else port
        val dpModel: RecDeviceDpModel = deviceModel?.dpList?.firstOrNull {
            val modelPort = if (it.dpPort == 0) 1 else it.dpPort
            it.dpType == 1 && it.dpCode == code.code && modelPort == dpPort
        } ?: return null
        if (status.indexOf("#") != -1) {
            // "#<flag>," prefix: flag 1 means entries are matched by dp id as well
            val flag = status.substring(1, 2)
            // Assuming '#' sits at index 2, as isDpStatus requires, a field such as "11#0A0B"
            // gives flag "1" (the character at index 1) and decoding starts at "0A0B". Without any
            // '#', the whole field is decoded with dp ids matched.
            status = status.substring(3)
            withDpId = flag == "1"
        }
        // With withDpId set, an entry must match both the status code and the dpId of the model
        // entry chosen above, which tells apart ports that carry the same code. Without it, the
        // first entry with the status code is returned and the port plays no part in the scan.
        for (deviceStatus in DpDeviceStatus.analyzeDpDeviceStatus(status, withDpId)) {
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

    /**
     * Air pressure in the device's base unit, with no unit conversion (displayAirPressure
     * converts). The DP layout reads the two bytes after the type byte of the ATMOS entry for this
     * port. The plain layout reads the number after "P=" up to the next comma or "(". Raw 32767
     * and 32768 are returned as they are, 65535 gives 0, and any other value is divided by 10, so
     * raw 10132 gives 1013.2. An empty status, a missing entry or any parse error gives 0.
     */
    open fun getAirPressure(): Float {
        return if (statusParam.isEmpty()) 0f else {
        try {
            if (isDpStatus) {
                getDpDeviceStatus(DpStatusCode.ATMOS, port = port)?.run {
                    if (typeValue == null) return 0f
                    if (typeValue?.size!! < 3) return 0f
                    // Placing the value bytes at the low end of a zeroed 8-byte array and reading
                    // a little-endian long yields the unsigned value: bytes 0x94, 0x27 become
                    // 0x2794 = 10132. The same padding pattern recurs in most DP getters below.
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
                    val buffer = ByteBuffer.wrap(bindByte)
                    buffer.order(ByteOrder.LITTLE_ENDIAN)
                    buffer.long.toFloat().apply {
                        if (this == 32767f || this == 32768f) return this
                        if (this == 65535f) return 0f
                        return this / 10
                    }
                } ?: return 0f
            } else {
                // Plain example: for "...,P=10132(10200/10050/1),..." the text after "P=" is cut
                // at the comma and then at "(", leaving "10132". The bracketed values are read by
                // maxAirPressure, minAirPressure and airPressureTrend.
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
            0f
        }
    }
    }

    /**
     * Pressure trend, 0 when nothing can be read. The DP layout takes bits 4 and 5 of the value
     * byte of the TREND entry for port 0; the same byte carries the temperature trend in bits 0–1
     * and the humidity trend in bits 2–3. The plain layout takes the third '/'-separated value in
     * the brackets after "P=", so "P=10132(10200/10050/2)" gives 2.
     */
    open val airPressureTrend: Int get() {
        if (statusParam.isEmpty()) return 0
        try {
            if (isDpStatus) {
                getDpDeviceStatus(DpStatusCode.TREND)?.apply {
                    if (typeValue == null) return 0
                    if (typeValue?.size!! < 2) return 0
                    // Bits 4 and 5 hold the trend, shifted down so results are 0 to 3.
                    return (typeValue!![1].toInt() and 0x30) shr 4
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

    /**
     * Battery value, 0 when isReturnDefault holds or parsing fails. The DP layout reads the single
     * value byte of the BAT entry for port 0 as unsigned, so 0xFF gives 255 rather than -1. The
     * plain layout reads the first ';' group: field 1 for models that
     * ProductModel.isShortStatusModel accepts, and field 2 otherwise. So "1,7,95" gives 95 for the
     * other models.
     */
    open val bat: Int get() {
        var bat = 0
        if (!isReturnDefault) {
            try {
                if (isDpStatus) {
                    getDpDeviceStatus(DpStatusCode.BAT)?.apply {
                        if (typeValue == null) return 0
                        if (typeValue?.size!! < 2) return 0
                        val bindByte = ByteArray(8)
                        // The 8-byte padding is what makes the byte unsigned; reading
                        // typeValue[1].toInt() directly would sign-extend values above 127.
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
                        bat = buffer.long.toInt()
                    }
                } else {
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

    /**
     * Charge state, 0 when isReturnDefault holds or parsing fails. Unlike most DP readings, it
     * takes the low 4 bits of byte 0 of the CHG entry (the byte other getters skip), so 0x31 gives
     * 1. The plain layout reads field 3 of the first ';' group, so "1,7,95,1" gives 1.
     */
    open val chargeStatus: Int get() {
        var charged = 0
        if (!isReturnDefault) {
            try {
                if (isDpStatus) {
                    getDpDeviceStatus(DpStatusCode.CHG)?.apply {
                        if (typeValue == null) return 0
                        if (typeValue?.size!! < 1) return 0
                        val bindByte = ByteArray(8)
                        val tempByte = ByteArray(1)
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

    /**
     * Current CO2 reading, -1 when unavailable. The DP layout needs at least five value bytes in
     * the CO2 entry for this port: bytes 1–2 hold this reading and bytes 3–4 the value that
     * co2WarningValue reads, both unsigned little-endian. The plain layout needs at least eight
     * characters after "C=": the first four hex digits are this reading and the next four the
     * warning value. In both layouts, 65535 maps to -1.
     */
    open val co2Concentration: Int get() {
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
                    // Fewer than eight characters means the warning half is missing too, so the
                    // reading is rejected as a whole.
                    if (co2.length < 8) {
                        return -1
                    }
                    co2 = co2.substring(0, 4)
                    // value is sent with its two bytes swapped
                    co2.toInt(16).apply {
                        // Worked example: "B801" parses to 0xB801. shl 8 gives 0xB80100 and shr 8
                        // gives 0xB8; their or, masked to 16 bits, is 0x01B8 = 440.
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

    /**
     * Warning value paired with co2Concentration, using the same entry and checks. The DP layout
     * reads bytes 3–4, and the plain layout reads hex digits 4–7 after "C=", byte-swapped the same
     * way. So "C=B8010807" gives 0x0708 = 1800, and 65535 gives -1.
     */
    open val co2WarningValue: Int get() {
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

    /**
     * Control mode, 0 when isReturnDefault holds or nothing can be read. It is the high nibble of
     * the work-state byte: value byte 1 of the WK_STATE entry for this port in the DP layout, or
     * field 0 of the second ';' group in the plain layout. Field "33" is 0x21, so this gives 2,
     * while workMode takes the low nibble, 1. Parse errors are swallowed and give 0.
     */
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
                return (dpDeviceStatus.typeValue!![1].toInt() and 240) shr 4
            }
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

    /**
     * Current read only from the plain layout: field 2 of the second ';' group in thousandths, so
     * "1500" gives 1.5. A value of 65535 gives -1, and a short group or a parse error gives 0.
     */
    open fun getCurrent(): Float {
        if (statusParam.isEmpty()) return 0f
        try {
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
         * Shared by every DevicePanel in the process; it maps a panel ID to the sid last seen at
         * its address. In this class only checkDeviceSame reads and writes it, and an entry stays
         * until a mismatch removes it.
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
         * WORK_IRRIGATION has the same value as WORK_ON, so a workMode of 1 matches both.
         * WORK_MIST, WORK_CYCLE and WORK_SOAK are 2, 3 and 7.
         */
        const val WORK_IRRIGATION = 1
        const val WORK_CYCLE = 3
        const val WORK_MIST = 2
        const val WORK_SOAK = 7

        /**
         * Rebuilds a panel from the eleven values in the exact order that writeToParcel writes
         * them; changing one side without the other shifts every later field. ID, name, model and
         * statusParam are asserted non-null, while desc and softVer may come back null.
         */
        @JvmField
        val CREATOR = object : Parcelable.Creator<DevicePanel> {
            override fun createFromParcel(parcel: Parcel): DevicePanel {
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
    /**
     * Properties from here to upgradingInfo are not constructor values. copy, writeToParcel and
     * CREATOR leave them out, so a copied or unparcelled panel has them at their defaults.
     */
    var deviceId: Int = 0
    var deviceImgUrl: String = ""
    var type: Int = 0

    var code: String = ""
    var mid: String = ""
    var firmwareCode: Int = 0
    var firmwareVerIdentifier: Int = 0
    var lastSeenTime: Int = 0
    var profile: String = ""
    var subDeviceNum: Int = 0
    var subDevices: ArrayList<DevicePanel> = ArrayList()
    var enabled: Boolean = false
    /**
     * Gson reads and writes this field under the JSON key "hasAlert".
     */
    @SerializedName("hasAlert")
    var alert: Boolean = false
    var keyContact: Contact? = null
    var status: Int = 0
    var messages: Array<Any>? = null
    var upgradingInfo: Any? = null

    /**
     * Current watering duration, 0 when nothing can be read. The DP layout reads all typeLen value
     * bytes of the DURATION entry for this port as an unsigned little-endian number; this is the
     * entry workDuration returns as an Int. The plain layout reads field 3 of the second ';'
     * group, so "x,0,0,600" gives 600.
     */
    val currentWaterDuration: Long get() {
        if (!statusParam.isNullOrEmpty()) {
            try {
                if (isDpStatus) {
                    val dpDeviceStatus = getDpDeviceStatus(DpStatusCode.DURATION, port)
                    val bytes = dpDeviceStatus?.typeValue
                    if (dpDeviceStatus != null && bytes != null && dpDeviceStatus.typeLen > 0) {
                        // Value bytes follow the leading type byte, little-endian, zero-padded to a long
                        val bytes1 = ByteArray(dpDeviceStatus.typeLen)
                        System.arraycopy(bytes, 1, bytes1, 0, bytes1.size)
                        // Values longer than 8 bytes keep their length, and getLong then reads
                        // only the first 8.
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

    /**
     * Current flow reading, in tenths, from the STA_CUR_FLOW entry for this port or from field 2
     * of the second ';' group, so raw 500 gives 50.0. When the home's volumeUnit is not 0,
     * including when Business.mHome is null, the value is multiplied by 0.2642. It is then rounded
     * half-up to two decimals below 10 and to one decimal from 10 on: 50.0 becomes 13.21 and then
     * 13.2.
     */
    val currentWaterUsage: Float get() {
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
                        var value = buffer.long.toFloat() / 10
                        // Volume unit other than 0 converts litres to gallons
                        if (Business.mHome?.volumeUnit != 0) {
                            // Going through the float's string form makes BigDecimal round the
                            // printed decimal rather than the float's exact binary value.
                            val floatValue = BigDecimal((value * 0.2642F).toString()).setScale(
                                if ((value * 0.2642F) < 10) 2 else 1,
                                BigDecimal.ROUND_HALF_UP
                            ).toFloat()
                            return floatValue
                        }
                        return value
                    }
                } else {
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

    /**
     * Air pressure converted to the home's airPressureUnit. Raw values are read as in
     * getAirPressure: 32767 and 32768 are returned unconverted, and 65535 or missing data fall
     * through to 0. Otherwise the value is divided by 10, then multiplied by 0.02953 (hPa to inHg)
     * for unit 1 or by 0.7500617 (hPa to mmHg) for unit 2. Raw 10132 gives 1013.2, 29.92 or
     * 759.96.
     */
    val displayAirPressure: Float get() {
        if (statusParam.isEmpty()) return 0F
        try {
            if (isDpStatus) {
                val dpDeviceStatus = getDpDeviceStatus(DpStatusCode.ATMOS, port)
                val bytes = dpDeviceStatus?.typeValue
                if (bytes != null && bytes.size >= 3) {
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
                    if (parsedValue != 65535F) {
                        return when (Business.mHome?.airPressureUnit) {
                            1 -> parsedValue / 10 * 0.02953F
                            2 -> parsedValue / 10 * 0.7500617F
                            else -> parsedValue / 10
                        }
                    }
                }
            } else if (statusParam.contains("P=")) {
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

    /**
     * Builds the shown name: desc when it is non-empty, else name, else model, followed by a port
     * suffix " (<ZONE_PORT text> <port>)" for ports above 0. The four single-port zone products
     * add the suffix only when singleModel is true. MULTI_ZONE_TIMER adds it regardless of
     * singleModel, but only for its three model codes, and every other product gets no suffix.
     */
    fun getDisplayName(singleModel: Boolean): String {
        var subName = ""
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
        // desc wins over name even when name is set; both branches hand the base text and the
        // suffix to a helper.
        return if (desc.isNullOrEmpty()) {
            val name = if (name.isEmpty()) model else name
            UtilityHelper.concat2(name, subName)
        } else {
            MiscUtils.appendTwo(StringBuilder(), desc.orEmpty(), subName)
        }
    }

    /**
     * Temperature converted to the home's unit, read from the TEM entry for port 0 or from field 0
     * of the second ';' group. It returns 5000 when isReturnDefault holds, data is missing or
     * parsing fails. Raw 32767 and -32768 are returned unconverted, and 32766 gives 5000. With
     * temperatureUnit 1 the raw tenths are divided by 10; otherwise they are treated as Fahrenheit
     * tenths and turned into Celsius, so raw 720 gives 72.0 or (72.0 - 32) / 1.8 = 22.2.
     */
    val displayTemperature: Float get() {
        if (isReturnDefault) return 5000F
        try {
            if (isDpStatus) {
                val dpDeviceStatus = getDpDeviceStatus(DpStatusCode.TEM, 0)
                val bytes = dpDeviceStatus?.typeValue
                // Starts at 0 only as a placeholder; a null or short entry returns 5000 from
                // inside the initializer.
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
                val parsedValue = buffer.long.toFloat()
                // Raw value is a signed 16-bit number
                realValue =
                    if (parsedValue > 32767F) parsedValue - 65536 else parsedValue
                // Two's-complement example: bytes 0x9C, 0xFF read as 65436, which is above 32767,
                // so 65536 is subtracted to give -100, that is -10.0 before any Celsius
                // conversion.
                if (realValue == 32767F || realValue == -32768F) {
                    return realValue
                }
                if (realValue == 32766F) {
                    return 5000F
                }
                if (Business.mHome?.temperatureUnit == 1) {
                    return realValue / 10
                }
                return (realValue / 10 - 32) / 1.8F
            } else {
                // Plain example: "...;720(800/650/1),55(80/40/2)" gives field 0 "720(800/650/1)",
                // which is cut at "(" to 720. The brackets hold the max, min and trend read by
                // maxTemperature, minTemperature and temperatureTrend.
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

    /**
     * Event names for ZONE_CONTROLLER ignore desc and the port suffix and use name, or model when
     * name is empty; other products use getDisplayName.
     */
    fun getEventDisplayName(singleModel: Boolean): String {
        return if (pCode == ProductModel.ZONE_CONTROLLER.pCode) {
            if (name.isEmpty()) model else name
        } else {
            getDisplayName(singleModel)
        }
    }

    /**
     * desc and softVer may be written as null, and CREATOR reads them back with readString, which
     * accepts null.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Written in constructor order, the order CREATOR reads them back.
        dest.writeString(ID)
        dest.writeString(name)
        dest.writeString(desc)
        dest.writeInt(addr)
        dest.writeInt(port)
        dest.writeInt(modelCode)
        dest.writeString(model)
        dest.writeInt(pCode)
        dest.writeString(softVer)
        dest.writeString(statusParam)
        dest.writeLong(statusTime)
    }

    /**
     * 0 declares that the parcelled values contain no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Watering zone from the low 4 bits of value byte 1 of the WATER_ZONES entry for port 0, so
     * 0x23 gives 3. It stays 1 for an empty or plain status, a missing entry or a parse error.
     */
    val get801WateringZone: Int get() {
        var zoneId = 1
        if (!statusParam.isNullOrEmpty()) {
            try {
                if (isDpStatus) {
                    val dpDeviceStatus = getDpDeviceStatus(DpStatusCode.WATER_ZONES, 0)
                    val bytes = dpDeviceStatus?.typeValue
                    if (bytes != null && bytes.size >= 2) {
                        zoneId = bytes[1].toInt() and 15
                    }
                }
            } catch (_: Exception) {
            }
        }
        return zoneId
    }

    /**
     * Relative humidity, -1 when unavailable. The DP layout reads value byte 1 of the RH entry for
     * port 0 as unsigned. The plain layout reads field 1 of the second ';' group cut at "(", so
     * "55(80/40/2)" gives 55.
     */
    val humidity: Int get() {
        if (statusParam.isNotEmpty()) {
            try {
                val realValue: Int
                if (isDpStatus) {
                    val dpDeviceStatus = getDpDeviceStatus(DpStatusCode.RH, 0)
                    val bytes = dpDeviceStatus?.typeValue ?: return -1
                    if (bytes.size < 2) return -1
                    realValue = bytes[1].toInt() and 0xFF
                } else {
                    var temperatureStr =
                        statusParam.split(";")[1].split(",")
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

    /**
     * Humidity trend, 0 by default. The DP layout uses bits 2–3 of the TREND byte that it shares
     * with the temperature and pressure trends. The plain layout uses the third bracketed value of
     * field 1, so "55(80/40/2)" gives 2.
     */
    val humidityTrend: Int get() {
        var result = 0
        if (statusParam.isNotEmpty()) {
            try {
                if (isDpStatus) {
                    val dpDeviceStatus = getDpDeviceStatus(DpStatusCode.TREND, 0)
                    val bytes = dpDeviceStatus?.typeValue
                    if (bytes != null && bytes.size >= 2) {
                        // Bits 2 and 3 hold the humidity trend, shifted down to give 0 to 3.
                        result = (bytes[1].toInt() shr 2) and 0b11
                    }
                } else {
                    val temperatureStr = statusParam.split(";")[1].split(",")
                    if (temperatureStr.size > 1) {
                        val humidityStr = temperatureStr[1]
                        if (humidityStr.contains('(')) {
                            // Trend is the third "/"-separated value inside the parentheses
                            val indexOf = humidityStr.indexOf('(') + 1
                            val indexOf2 = humidityStr.indexOf(')')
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

    /**
     * Last usage volume, 0 when isReturnDefault holds or parsing fails. The DP layout reads the
     * LAST_USAGE entry as lastWaterUsage does; the plain layout reads field 1 of the second ';'
     * group, whereas lastWaterUsage reads field 4. Litres (raw divided by 10) are returned only
     * when a home exists with volumeUnit 0; otherwise gallons are rounded half-up to one decimal,
     * so raw 123 gives 12.3 or 3.2.
     */
    val lastWaterCons: Float get() {
        if (isReturnDefault) {
            return 0f
        }
        try {

            ///DP协议 读取上次用水量
            if (isDpStatus) {
                val dpDeviceStatus = getDpDeviceStatus(DpStatusCode.LAST_USAGE, port);
                if (dpDeviceStatus?.typeValue != null && dpDeviceStatus.typeLen > 0) {
                    val typeLen: Int = dpDeviceStatus.typeLen
                    val bytes = ByteArray(typeLen)
                    // arraycopy needs typeValue to hold at least typeLen + 1 bytes; a shorter
                    // array throws, and the catch returns 0.
                    System.arraycopy(dpDeviceStatus?.typeValue, 1, bytes, 0, typeLen)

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
                    val parseSeconds = b.long
                    val value = parseSeconds.toFloat()
                    val mHome = Business.getMHome()
                    return if (mHome != null && mHome.getVolumeUnit() == 0) {
                        value/10

                    } else {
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
        return 0f
    }

    //上次浇水总时长
    val lastWaterDuration: Long get() {

        // Duration of the last watering, 0 by default. The DP layout reads the STA_LAST_DURATION
        // entry for this port as an unsigned little-endian number of typeLen bytes. The plain
        // layout reads field 5 of the second ';' group, so "x,0,0,0,0,900" gives 900.
        if (statusParam.isNullOrEmpty()) {
            return 0
        }
        try {
            ///DP协议 读取上次浇水时长
            if (isDpStatus) {
                val dpDeviceStatus =
                    getDpDeviceStatus(DpStatusCode.STA_LAST_DURATION, port);
                if (dpDeviceStatus?.typeValue != null && dpDeviceStatus.typeLen > 0) {
                    val typeLen: Int = dpDeviceStatus.typeLen
                    val bytes = ByteArray(typeLen)
                    System.arraycopy(dpDeviceStatus?.typeValue, 1, bytes, 0, typeLen)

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
                // A status with no ';' throws on methodAll[1], and the catch turns that into 0.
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
    val lastWaterUsage: Float get() {

        // Last usage volume in the home's units, read from the LAST_USAGE entry for this port in
        // the DP layout or from field 4 of the second ';' group in the plain layout. Litres are
        // raw / 10. Gallons multiply by 0.2642 and keep two decimals below 10 and one from 10 on,
        // so raw 300 gives 30.0 L or 7.93 gal, and raw 500 gives 13.2 gal. It returns 0 when
        // nothing can be read.
        if (statusParam.isNullOrEmpty()) {
            return 0f
        }
        try {
            //DP协议读取上次用水量
            if (isDpStatus) {
                val dpDeviceStatus =
                    getDpDeviceStatus(DpStatusCode.LAST_USAGE, port);
                if (dpDeviceStatus?.typeValue != null && dpDeviceStatus.typeLen > 0) {
                    val typeLen: Int = dpDeviceStatus.typeLen
                    val bytes = ByteArray(typeLen)
                    System.arraycopy(dpDeviceStatus?.typeValue, 1, bytes, 0, typeLen)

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
    val illuminance: Int get() {
        // Illuminance, -1 when unavailable. The DP layout reads the ILLUMINANCE entry for this
        // port; the plain layout reads the decimal after "G=" up to the next comma. 16777215
        // (0xFFFFFF) is rejected, and other values are divided by 10 with integer division, so
        // 12345 gives 1234.
        var parameter = -1
        if (statusParam.isEmpty()) {
            return -1
        }
        try {
            if (isDpStatus) {
                val dpDeviceStatus =
                    getDpDeviceStatus(DpStatusCode.ILLUMINANCE, port);
                if (dpDeviceStatus?.typeValue != null && dpDeviceStatus.typeLen > 0) {
                    val typeLen: Int = dpDeviceStatus.typeLen
                    val bytes = ByteArray(typeLen)
                    System.arraycopy(dpDeviceStatus?.typeValue, 1, bytes, 0, typeLen)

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
    val irrigationEndTime: Long get() {
        // Irrigation end time in epoch seconds, -1 when unknown. Reading it can change state: in
        // the plain layout, an end time further ahead than workDuration is clamped, then written
        // back both to Business and into this panel's statusParam.
        if (isReturnDefault) {
            return -1L
        }
        try {
            val currentTimeSecond = System.currentTimeMillis() / 1000
            if (isDpStatus) {
                val dpDeviceStatus = getDpDeviceStatus(DpStatusCode.EVENT_TIME, port)
                // workMode is read first, so an idle port (mode 0) or an unreadable mode gives -1
                // even when an EVENT_TIME entry exists.
                if (workMode <= 0) {
                    return -1L
                } else if (dpDeviceStatus?.typeValue != null) {
                    if ((dpDeviceStatus?.typeValue?.size ?: 0) < 5) {
                        return -1
                    }
                    // At least five bytes are required: value bytes 1–4 are read as an unsigned
                    // little-endian count for T4Date.getT4DateByParam.
                    val bytes = ByteArray(4)
                    System.arraycopy(dpDeviceStatus?.typeValue, 1, bytes, 0, 4)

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
                    // timeStamp is shifted by Business.getApiTimeDiff for devices where
                    // isBleDevice is false, and used unchanged otherwise.
                    if (!isBleDevice) {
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
                // ID must look like "<mid>_<aid>" with a numeric aid; anything else throws, and
                // the catch returns -1.
                val iterator = ID.split("_")
                val mid = iterator[0]
                val aid = iterator[1].toInt()
                // Field 3 holds the end time as stored. Subtracting the diff that Business keeps
                // for this mid and aid gives the value compared with the local clock, and the diff
                // is added back when the field is rewritten.
                val subDeviceStatusTimeDiff = Business.getSubDeviceStatusTimeDiff(mid, aid)
                val statusEndTime = value1[3].toLong()
                var irrigationEndTime: Long = statusEndTime - subDeviceStatusTimeDiff
                //判断结束时间-当前时间是否比浇水时长长, 是则修正为当前时间+浇水时长
                if (irrigationEndTime - currentTimeSecond > workDuration) {
                    // Clamp example: with now at 1000, workDuration at 300 and a local end of
                    // 1500, the remaining 500 exceeds 300. The end therefore becomes 1300, and
                    // field 3 is rewritten as 1300 plus the diff.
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
                    // Rejoins the fields with commas, giving the same result as joinToString(",").
                    var result = ""
                    for (index in value1.indices) {
                        result += if (index == value1.size - 1) {
                            value1[index]
                        } else {
                            value1[index] + ","
                        }
                    }
                    // Stores the patched second group through Business for this mid, aid and port,
                    // together with statusTime and the time diff.
                    Business.setSubDevicePortStatus(
                        mid,
                        aid,
                        port,
                        result,
                        statusTime,
                        subDeviceStatusTimeDiff
                    )
                    Logger.logError("result", "result:" + result)
                    // statusParam is rebuilt from the first group and the patched second group, so
                    // this getter changes the panel it is called on.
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
     * 1-based position of this panel in the link list of the V7 or V2 device at address 1 under
     * the same MID, or -1. V7 lists match on address alone. V2 controller lists match
     * CONTROLLER_W, _C and _H panels on address and port, and V2 module lists match other panels
     * on address.
     */
    val linkedPosition: Int get() {
        val mid = panelId.MID
        val mSubDevice = Business.getSubDevice(mid, 1)
        if (mSubDevice != null && mSubDevice.pcode == ProductModel.V7.pCode) {

            val controllers =
                Business.getSubDevice(mid, 1)?.getV7WeatherStationLinkedModules(true)
                    ?: arrayListOf()
            for (index in controllers.indices) {
                if (controllers[index].addr == panelId.addr) {
                    return index + 1
                }
            }

        } else if (mSubDevice != null && mSubDevice.pcode == ProductModel.V2.pCode) {
            if (
                pCode == ProductModel.CONTROLLER_W.pCode ||
                pCode == ProductModel.CONTROLLER_C.pCode ||
                pCode == ProductModel.CONTROLLER_H.pCode
            ) {
                val controllers =
                    Business.getSubDevice(mid, 1)?.getV2WeatherStationLinkedControllers(true)
                        ?: arrayListOf()
                for (index in controllers.indices) {
                    if (controllers[index].addr == panelId.addr &&
                        controllers[index].port == port
                    ) {
                        return index + 1
                    }
                }
            } else {
                val modules =
                    Business.getSubDevice(mid, 1)?.getV2WeatherStationLinkedModules(true)
                        ?: arrayListOf()
                for (index in modules.indices) {
                    if (modules[index].addr == panelId.addr) {
                        return index + 1
                    }
                }
            }

        }
        return -1
    }

    /**
     * Position label "#n" for the same lists as linkedPosition, or "" when the panel is not found
     * or lies beyond the allowed count. Here the V2 controller list also covers CONTROLLER_E and
     * CONTROLLER_F, and POWER_STATION lists match on address and port with no count limit. With
     * sensorNum 2, a panel third in the module list gets "" rather than "#3".
     */
    val linkedPositionName: String
        get() {
            val mid = panelId.MID
            val mSubDevice = Business.getSubDevice(mid, 1)
            val mMainDevice = Business.getMainDevice(mid)

            // Nine controllers and nine sensors are allowed unless the main device's function JSON
            // gives other counts; that JSON is parsed only for non-gateway model codes, and a JSON
            // syntax error keeps the nines.
            var sensorNum = 9
            var controllerNum = 9
            if (!ProductModel.isGatewayModelCode(mMainDevice?.modelCode) &&
                !mMainDevice?.function.isNullOrEmpty()
            ) {
                //默认可关联控制器9个, 探头9个
                try {
                    val gson = Gson()
                    val property = gson.fromJson<MainDevice.GatewayProperty>(
                        mMainDevice?.function,
                        object : TypeToken<MainDevice.GatewayProperty>() {}.type
                    )
                    sensorNum = property.sensorNum?.toInt() ?: 9
                    controllerNum = property.controllerNum?.toInt() ?: 9

                } catch (e: JsonSyntaxException) {
                    e.printStackTrace()
                }
            }
            if (mSubDevice != null && mSubDevice.pcode == ProductModel.V7.pCode) {
                val controllers =
                    mSubDevice.getV7WeatherStationLinkedModules(true) ?: arrayListOf()
                for (index in controllers.indices) {
                    if (controllers[index].addr == panelId.addr) {
                        if (index >= sensorNum) {
                            return ""
                        }
                        return "#${index + 1}"
                    }
                }

            } else if (mSubDevice != null && mSubDevice.pcode == ProductModel.V2.pCode) {
                if (
                    pCode == ProductModel.CONTROLLER_W.pCode ||
                    pCode == ProductModel.CONTROLLER_C.pCode
                    || pCode == ProductModel.CONTROLLER_H.pCode
                    || pCode == ProductModel.CONTROLLER_E.pCode
                    || pCode == ProductModel.CONTROLLER_F.pCode
                ) {
                    val controllers = mSubDevice.getV2WeatherStationLinkedControllers(true)
                        ?: arrayListOf()
                    for (index in controllers.indices) {
                        if (controllers[index].addr == panelId.addr &&
                            controllers[index].port == port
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
                        if (modules[index].addr == panelId.addr) {
                            if (index >= sensorNum) {
                                return ""
                            }
                            return "#${index + 1}"
                        }
                    }
                }
            } else if (mSubDevice != null && mSubDevice.pcode == ProductModel.POWER_STATION.pCode) {
                val linkedModules = mSubDevice.getPowerStationLinkedModules(true)

                for (index in linkedModules.indices) {
                    if (linkedModules[index].addr == panelId.addr) {
                        if (linkedModules[index].port == port) {
                            return "#${index + 1}"
                        }

                    }
                }
            }
            return ""

        }
    //获取最大空气压强
    open val maxAirPressure: Float get() {
        // Highest recorded pressure, with the same sentinels and unit conversion as
        // displayAirPressure; 0 when unavailable. The DP layout needs at least five value bytes in
        // the MAX_STATE_MOS entry and reads bytes 3–4, since bytes 1–2 hold the minimum. The plain
        // layout reads the first '/'-separated value in the brackets after "P=", so
        // "P=10132(10200/10050/1)" gives 1020.0 in the base unit.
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
                    if (airMax == 32767f || airMax == 32768f) return airMax
                    if (airMax == 65535f) return 0f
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
    open val minAirPressure: Float get() {
        // Lowest recorded pressure, the counterpart of maxAirPressure. It reads bytes 1–2 of the
        // same entry, or the second bracketed value after "P=", so the example there gives 1005.0.
        // Too few bracketed values or bytes leave it at 0.
        try {
            var airMin = 0f
            if (statusParam.isEmpty()) return airMin

            if (isDpStatus) {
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
    open val maxCo2Concentration: Int get() {
        // Highest recorded CO2, -1 when unavailable. The DP layout reads bytes 3–4 of the MAX_CO2
        // entry; bytes 1–2 feed minCo2Concentration. The plain layout reads the first bracketed
        // value after "C=" as a decimal number, unlike the byte-swapped hex used by
        // co2Concentration. 65535 maps to -1.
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
    open val maxHumidity: Int get() {
        // Highest recorded humidity, -1 when unavailable. The DP layout reads byte 2 of the MAX_RH
        // entry for port 0 as unsigned; byte 1 is the minimum. The plain layout reads the first
        // bracketed value of field 1 of the second group, so "55(80/40/2)" gives 80. 255 maps to
        // -1.
        var maxHumidity = -1
        try {
            if (statusParam.isEmpty()) return maxHumidity
            if (isDpStatus) {
                val maxHumidityStatus = getDpDeviceStatus(DpStatusCode.MAX_RH, 0)
                if (maxHumidityStatus == null) return maxHumidity
                val maxHumidityTypeValues = maxHumidityStatus.typeValue ?: return maxHumidity
                if (maxHumidityTypeValues.size < 3) return maxHumidity
                maxHumidity = maxHumidityTypeValues[2].toInt() and 0xff //Unsigned char to int
                if (maxHumidity == 255) return -1
                return maxHumidity
            } else {
                if (statusParam.contains(";")) {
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
    open val maxTemperature: Float get() {
        // Highest recorded temperature, with the same signed decoding, sentinels and unit handling
        // as displayTemperature; 5000 when unavailable. The DP layout reads bytes 3–4 of the
        // MAX_TEM entry for port 0, since bytes 1–2 hold the minimum. The plain layout reads the
        // first bracketed value of field 0, so "720(800/650/1)" gives 80.0 or 26.7.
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
                if (maxTemperature > 32767f) maxTemperature -= 65536f //如果大于0x7fff
                if (maxTemperature == 32767f || maxTemperature == -32768f) return maxTemperature
                if (maxTemperature == 32766f) return 5000f
                return if (Business.mHome?.temperatureUnit == 1) {
                    maxTemperature / 10 //华氏度*10
                } else {
                    (maxTemperature / 10 - 32f) / 1.8f
                }
            } else {
                if (statusParam.contains(";")) {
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
    open val mainRssi: Int? get() {
        // Signal strength of the device, null when isReturnDefault holds or nothing is found. BLE
        // devices and DP statuses use value byte 1 of the RSSI entry for port 0 as a signed byte.
        // Plain statuses of models that ProductModel.isTakeOnRssiModel accepts use field 2 of the
        // first ';' group, and only while isTakeOn. Plain statuses of other models use field 1,
        // taking the part before '/' when present.
        try {
            if (isReturnDefault) return null
            if (isBleDevice) {
                return getDpDeviceStatus(DpStatusCode.RSSI)?.typeValue?.let { rsi ->
                    if (rsi.size >= 2) rsi[1].toInt() else null
                }
            } else {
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

    // 公开方法
    /**
     * 获取最小温度
     */
    val minTemperature: Float get() {
        // Lowest recorded temperature, 5000 when unavailable. The DP layout reads bytes 1–2 of the
        // MAX_TEM entry, the same entry whose bytes 3–4 maxTemperature reads. The plain layout
        // reads the second bracketed value of field 0, so "720(800/650/1)" gives 65.0 or 18.3.
        if (isReturnDefault) {
            return 5000f
        }
        return try {
            if (isDpStatus) {
                val minTem = getDpDeviceStatus(DpStatusCode.MAX_TEM, 0)
                // Elvis binds tighter than <, so this tests (size ?: 0) < 5, and a missing entry
                // counts as size 0.
                if (minTem?.typeValue?.size ?: 0 < 5) return 5000f

                // 小端序解析最小温度
                val bytes = ByteArray(2)
                System.arraycopy(minTem?.typeValue!!, 1, bytes, 0, 2)

                // copyOf(8) zero-pads the two bytes, so the long read yields their unsigned value.
                val buffer = ByteBuffer.wrap(bytes.copyOf(8))
                buffer.order(ByteOrder.LITTLE_ENDIAN)

                var minTemValue = buffer.long.toFloat()
                if (minTemValue > 32767) minTemValue -= 65536


                when (minTemValue) {
                    32767f, -32768f -> minTemValue
                    32766f -> 5000f
                    else -> {
                        if (Business.mHome?.temperatureUnit == 1) {
                            minTemValue / 10f
                        } else {
                            (minTemValue / 10 - 32) / 1.8f
                        }
                    }
                }
            } else {
                val devicePs = statusParam.split(";")
                val childPs = devicePs[1].split(",")

                if (childPs.isEmpty()) return 5000f

                val minTemInfo = childPs[0]
                if (!minTemInfo.contains("(")) return 5000f

                // 提取最小温度单位数值
                val minTemMatcher = minTemInfo.substring(
                    minTemInfo.indexOf("(") + 1,
                    minTemInfo.indexOf(")")
                ).split("/")
                if (minTemMatcher.size <= 1) return 5000f
                when (minTemMatcher[1].toFloat()) {
                    32767f, -32768f -> return minTemMatcher[1].toFloat()
                    32766f -> return 5000f
                }
                // The unit choice is split over two steps. Unit 1 divides the raw value by 10 at
                // the end; any other unit subtracts 32 from raw / 10 here and divides by 1.8 at
                // the end. Both give the same results as the one-step form used elsewhere.
                val temperature = if (Business.mHome?.temperatureUnit == 1) {
                    minTemMatcher[1].toFloat()
                } else {
                    minTemMatcher[1].toFloat() / 10 - 32
                }

                temperature / (if (Business.mHome?.temperatureUnit == 1) 10f else 1.8f)
            }
        } catch (e: Exception) {
            5000f
        }
    }

    /**
     * 获取最小湿度
     */
    val minHumidity: Int get() {
        // Lowest recorded humidity: byte 1 of the MAX_RH entry for port 0 as unsigned, or the
        // second bracketed value of field 1, so "55(80/40/2)" gives 40. 0xFF (255) and missing
        // data both map to -1.
        if (statusParam.isEmpty()) return -1
        return try {
            if (isDpStatus) {
                val minRh = getDpDeviceStatus(DpStatusCode.MAX_RH, 0)
                if (minRh?.typeValue?.size ?: 0 < 3) {
                    return -1
                }
                // 解析最小湿度
                val humidity = 0xFF and minRh?.typeValue!![1].toInt()
                if (humidity == 0xFF) -1 else humidity
            } else {
                val devicePs = statusParam.split(";")
                val childPs = devicePs[1].split(",")

                if (childPs.size < 2) return -1

                val minHumidityInfo = childPs[1]
                if (!minHumidityInfo.contains("(")) return -1

                // 提取最小湿度单位数值
                val minHumidityMatcher = minHumidityInfo.substring(
                    minHumidityInfo.indexOf("(") + 1,
                    minHumidityInfo.indexOf(")")
                ).split("/")
                if (minHumidityMatcher.size <= 1) return -1

                val humidity = minHumidityMatcher[1].toInt()
                if (humidity == 0xff) -1 else humidity

            }
        } catch (e: Exception) {
            -1
        }
    }

    /**
     * 获取最小CO2浓度
     */
    val minCo2Concentration: Int get() {
        // Lowest recorded CO2: bytes 1–2 of the MAX_CO2 entry for this port, or the second
        // bracketed value after "C=" read as decimal, so "C=B8010807(1200/400)" gives 400. 0xFFFF
        // maps to -1.
        if (statusParam.isEmpty()) return -1
        return try {
            if (isDpStatus) {
                val minCo2 = getDpDeviceStatus(DpStatusCode.MAX_CO2, port)
                if (minCo2?.typeValue?.size ?: 0 < 5) return -1


                // 小端序解析最小CO2浓度
                val bytes = ByteArray(2)
                System.arraycopy(minCo2?.typeValue!!, 1, bytes, 0, 2)

                val buffer = ByteBuffer.wrap(bytes.copyOf(8))
                buffer.order(ByteOrder.LITTLE_ENDIAN)

                val co2 = buffer.long.toInt() and 0xFFFF
                if (co2 == 0xFFFF) -1 else co2
            } else {
                if (!statusParam.contains("C=")) return -1

                // 提取最小CO2浓度单位数值
                val co2ValueInfo = statusParam.substring(statusParam.indexOf("C=")).replace("C=", "")
                val co2Value = if (co2ValueInfo.contains(','))
                        co2ValueInfo.substring(0, co2ValueInfo.indexOf(','))
                    else co2ValueInfo
                if (!co2Value.contains("(")) return -1
                val co2ValueMatcher = co2Value.substring(
                    co2Value.indexOf("(") + 1,
                    co2Value.indexOf(")")
                ).split("/")
                if (co2ValueMatcher.size <= 1) return -1

                val co2 = co2ValueMatcher[1].toInt()
                if (co2 == 0xFFFF) -1 else co2
            }
        } catch (e: Exception) {
            -1
        }
    }

    /**
     * 获取子设备电量
     */
    fun getOtherPortBat(portIndex : Int): Int {
        // Battery of a chosen port. The DP layout reads the unsigned value byte of the BAT entry
        // for portIndex. The plain layout ignores portIndex and reads the first ';' group: field 1
        // when ProductModel.isBatteryAtSecondField accepts the pCode, and field 2 otherwise. It
        // returns 0 when isReturnDefault holds, data is short or parsing fails.
        if (isReturnDefault) return 0
        return try {
            if (isDpStatus) {
                val battery = getDpDeviceStatus(DpStatusCode.BAT, portIndex)?.typeValue
                if (battery?.size ?: 0 < 2) {
                    return 0
                }
                val bytes = ByteArray(1)
                System.arraycopy(battery!!, 1, bytes, 0, 1)
                val paddedArray = ByteArray(8)
                System.arraycopy(bytes, 0, paddedArray, 0, bytes.size)
                val buffer = ByteBuffer.wrap(paddedArray)
                buffer.order(ByteOrder.LITTLE_ENDIAN);
                return buffer.long.toInt()
            } else {
                when {
                    ProductModel.isBatteryAtSecondField(pCode) -> statusParam.split(";")[0].split(",").let {
                        if (it.size >= 2) it[1].toInt() else 0
                    }
                    else -> statusParam.split(";")[0].split(",").let {
                        if (it.size >= 3) it[2].toInt() else 0
                    }
                }
            }
        } catch (e: Exception) {
            0
        }
    }

    /**
     * 获取小时降雨量
     */
    val oneHourRainfall: Float get() {
        // Rainfall of the last hour, 0 when unavailable. The DP layout reads bytes 1–2 of the
        // HOUR_RAIN entry for this port; the plain layout reads the first bracketed value after
        // "R=". Millimetres (raw / 10) are returned only when a home exists with lengthUnit 0.
        // Otherwise raw / 10 / 25.4 gives inches, rounded half-up to three decimals, so raw 254
        // gives 25.4 or 1.0.
        if (statusParam.isEmpty()) return 0f
        return try {
            if (isDpStatus) {
                val rainfall = getDpDeviceStatus(DpStatusCode.HOUR_RAIN, port)
                if (rainfall?.typeValue?.size ?: 0 < 3) return 0f
                // 小端序解析小时降雨量
                val rainfallBytes = ByteArray(2)
                System.arraycopy(rainfall?.typeValue!!, 1, rainfallBytes, 0, 2)

                val buffer = ByteBuffer.wrap(rainfallBytes.copyOf(8))
                buffer.order(ByteOrder.LITTLE_ENDIAN)
                if (Business.mHome==null
                    || Business.mHome?.lengthUnit != 0
                ) {
                    // In setScale(3, 4), the 4 is BigDecimal.ROUND_HALF_UP.
                    BigDecimal((buffer.long / 10f)  / 2.54f / 10.0).setScale(3, 4)
                        .toFloat()
                } else {
                    buffer.long / 10f
                }
            } else {
                // The "R=" token has the form "R=<total>(<hour>/<day>/<week>)". totalRainFall and
                // getRainfall read the part before the bracket, while this getter, oneDayRainfall
                // and sevenDayRainfall read bracketed values 0, 1 and 2.
                if (!statusParam.contains("R=")) return 0f

                // 提取小时降雨量数值
                val hourRainfallValue = statusParam.substring(statusParam.indexOf("R=")).replace("R=", "")
                val hourRainfall = if (hourRainfallValue.contains(','))
                        hourRainfallValue.substring(0, hourRainfallValue.indexOf(','))
                    else hourRainfallValue
                if (!hourRainfall.contains("(")) return 0f
                val hourRainfallMatcher = hourRainfall.substring(
                    hourRainfall.indexOf("(") + 1,
                    hourRainfall.indexOf(")")
                ).split("/")
                if (hourRainfallMatcher.isEmpty()) return 0f
                val lengthF = if (Business.mHome==null
                    || Business.mHome?.lengthUnit != 0
                ) {
                    BigDecimal((hourRainfallMatcher[0].toInt() / 10f)  / 2.54f / 10.0).setScale(3, 4)
                        .toFloat()
                } else {
                    hourRainfallMatcher[0].toInt() / 10f
                }
                lengthF
            }
        } catch (e: Exception) {
            0f
        }
    }

    /**
     * 获取日降雨量
     */
    val oneDayRainfall: Float get() {
        // Rainfall of the day: bytes 1–2 of the DAY_RAIN entry for this port, or the second
        // bracketed value after "R=", with the same millimetre and inch rule as oneHourRainfall.
        if (statusParam.isEmpty()) return 0f
        return try {
            if (isDpStatus) {
                val dayRainFall = getDpDeviceStatus(DpStatusCode.DAY_RAIN, port)
                if (dayRainFall?.typeValue?.size ?: 0 < 3) return 0f
                // 小端序解析日降雨量
                val rainfallBytes = ByteArray(2)
                System.arraycopy(dayRainFall?.typeValue!!, 1, rainfallBytes, 0, 2)

                val buffer = ByteBuffer.wrap(rainfallBytes.copyOf(8))
                buffer.order(ByteOrder.LITTLE_ENDIAN)

                if (Business.mHome==null
                    || Business.mHome?.lengthUnit != 0
                ) {
                    val dayRanNum = BigDecimal((buffer.long / 10f)  / 2.54f / 10.0)
                        .setScale(3, BigDecimal.ROUND_HALF_UP).toFloat()
                    dayRanNum
                } else {
                    buffer.long / 10f
                }
            } else {
                if (!statusParam.contains("R=")) return 0f

                // 提取日降雨量数值
                val dayRainfallValue = statusParam.substring(statusParam.indexOf("R=")).replace("R=", "")
                val dayRainfall = if (dayRainfallValue.contains(','))
                    dayRainfallValue.substring(0, dayRainfallValue.indexOf(','))
                else dayRainfallValue
                if (!dayRainfall.contains("(")) return 0f
                val dayRainfallMatcher = dayRainfall.substring(
                    dayRainfall.indexOf("(") + 1,
                    dayRainfall.indexOf(")")
                ).split("/")
                if (dayRainfallMatcher.size <= 1) return 0f


                if (Business.mHome==null
                    || Business.mHome?.lengthUnit != 0) {
                    BigDecimal((dayRainfallMatcher[1].toInt() / 10f)  / 2.54f / 10.0).setScale(3, 4)
                        .toFloat()
                } else {
                    dayRainfallMatcher[1].toInt() / 10f
                }
            }
        } catch (e: Exception) {
            0f
        }
    }

    /**
     * 获取月电量
     */
    fun getMonthlyKWh(): Float {
        // Monthly energy from field 7 of the second ';' group. The value is truncated to a whole
        // number and divided by 100, so "1234" gives 12.34. Raw 0 and 1 both give 0, as does a
        // short group or a parse error.
        if (statusParam.isEmpty()) return 0f
        return try {
            val statusPs = statusParam.split(";")
            val childPs = statusPs[1].split(",")
            if (childPs.size <= 7) return 0f
            val kh = childPs[7].toFloat()
            val monthKwh = if (kh == 1f || kh == 0f) 0f
            else {
                kh.toInt() / 100f
            }
            monthKwh

        } catch (e: Exception) {
            e.printStackTrace()
            0f
        }
    }

    /**
     * 获取月功率费率
     */
    fun getMonthlyPowerRate(): Float {
        // Monthly rate from field 8 of the second group, with the same truncation, division by 100
        // and 0/1 rule as getMonthlyKWh.
        if (statusParam.isEmpty()) return 0f
        return try {
            val statusPs = statusParam.split(";")
            val childPs = statusPs[1].split(",")
            if (childPs.size <= 8) return 0f
            val pw = childPs[8].toFloat()
            if (pw == 1f || pw == 0f) 0f
            else {
                pw.toInt() / 100f
            }
        } catch (e: Exception) {
            e.printStackTrace()
            0f
        }
    }

    /**
     * Composite id. For address 0 it is panelId's mid alone. For sub devices it is "<mid>#<sid>",
     * plus "#<port>" when the sub device reports more than one port, as in "M#S#2". A sub device
     * that Business does not find counts as single-port.
     */
    val newId: String get() {
        val panelId = panelId
        val panelMid = panelId.mid
        val panelSub =  Business.getSubDevice(panelMid, addr)
        var newPanelId = panelMid
        if (addr != 0) {
            if ((panelSub?.portNumber ?: 1) > 1) {
                newPanelId = "$panelMid#${panelSub?.sid}#${port}"
            } else {
                newPanelId = "$panelMid#${panelSub?.sid}"
            }
        }
        return newPanelId
    }

    /**
     * Value from field 8 of the second ';' group. Anything one character long or shorter, such as
     * "5", gives 0, as does a short group or a parse error, while "12" gives 12.
     */
    fun getNextFlushing(): Int {
        if (statusParam.isEmpty()) return 0
        return try {
            val devices = statusParam.split(";")
            val devices1 = devices[1]
            val child = devices1.split(",")
            if (child.isEmpty()) {
                 0
            } else {
                val nextFlushing = child[8]
                if (nextFlushing.length <= 1) { return 0 }
                nextFlushing.toInt()
            }
        } catch (e : Exception) {
            0
        }
    }

    /**
     * Temperature of port i, decoded like displayTemperature from the TEM entry for that port.
     * Only DP statuses are read, so a plain status, isReturnDefault or missing data gives 5000.
     */
    fun getOtherPortTemperature(i: Int): Float {
        var temperature = 5000.0f
        if (!isReturnDefault) {
            try {
                if (isDpStatus) {
                    val dpDeviceStatus = getDpDeviceStatus(DpStatusCode.TEM, i)
                    if (dpDeviceStatus?.typeValue != null) {
                        if ((dpDeviceStatus.typeValue?.size ?: 0) >= 3) {
                            // 16-bit little-endian value, padded to 8 bytes to be read as a long
                            val bytes = ByteArray(2)
                            System.arraycopy(dpDeviceStatus.typeValue!!, 1, bytes, 0, 2)
                            var size = 8
                            if (bytes.size >= 8) {
                                size = bytes.size
                            }
                            val padded = ByteArray(size)
                            for (index in 0 until size) {
                                padded[index] = 0
                            }
                            for (index in bytes.indices) {
                                if (index < size) {
                                    padded[index] = bytes[index]
                                }
                            }
                            val buffer = ByteBuffer.wrap(padded)
                            buffer.order(ByteOrder.LITTLE_ENDIAN)
                            var value = buffer.long.toFloat()
                            if (value > 32767.0f) {
                                value -= 65536
                            }
                            if (value != 32767.0f && value != -32768.0f) {
                                if (value != 32766.0f) {
                                    val home = Business.mHome
                                    temperature = if (home != null && home.temperatureUnit == 1) {
                                        value / 10
                                    } else {
                                        (value / 10 - 32) / 1.8f
                                    }
                                }
                            } else {
                                temperature = value
                            }
                        }
                    }
                }
            } catch (_: Exception) {
            }
        }
        return temperature
    }

    /**
     * pH reading, returned unscaled. The DP layout reads value byte 1 of the PH entry for this
     * port as unsigned; the plain layout reads the number after "H=" up to the next comma. 255,
     * missing data or a parse error give 5000.
     */
    fun getPHValue(): Float {
        var ph = 5000.0f
        if (statusParam.isNotEmpty()) {
            try {
                val value: Float
                if (isDpStatus) {
                    val dpDeviceStatus = getDpDeviceStatus(DpStatusCode.PH, port)
                    if (dpDeviceStatus?.typeValue == null) {
                        return ph
                    }
                    if ((dpDeviceStatus.typeValue?.size ?: 0) < 2) {
                        return ph
                    }
                    value = (dpDeviceStatus.typeValue!![1].toInt() and 0xFF).toFloat()
                    if (value == 255.0f) {
                        return ph
                    }
                } else {
                    if (!statusParam.contains("H=")) {
                        return ph
                    }
                    val s = statusParam.substring(statusParam.indexOf("H="), statusParam.length)
                        .replace("H=", "")
                    value = if (s.contains(',')) {
                        s.substring(0, s.indexOf(',')).toFloat()
                    } else {
                        s.toFloat()
                    }
                    if (value == 255.0f) {
                        return ph
                    }
                }
                ph = value
            } catch (_: Exception) {
            }
        }
        return ph
    }

    // A copy with the given constructor values changed, as the callers make it
    // (panel.copy(statusParam = state)); like a data class copy, the other fields start fresh.
    fun copy(
        ID: String = this.ID, name: String = this.name, desc: String? = this.desc, addr: Int = this.addr,
        port: Int = this.port, modelCode: Int = this.modelCode, model: String = this.model, pCode: Int = this.pCode,
        softVer: String? = this.softVer, statusParam: String = this.statusParam, statusTime: Long = this.statusTime
    ) = DevicePanel(ID, name, desc, addr, port, modelCode, model, pCode, softVer, statusParam, statusTime)

    // The id as the Kotlin callers read it (panel.id); the same value as ID.
    val id: String get() = ID

    /**
     * Builds a Room.IDBean from pCode. Main-device models get type 0 with the whole id. The four
     * multi-port models get type 2 with the part of id before '_', plus address and port. Every
     * other sub device gets type 1 with that part and the address, so id "M_5" gives mID "M".
     */
    val panelId: Room.IDBean get() {
        val bean = Room.IDBean()
        bean.type = if (ProductModel.isMainDeviceModel(pCode)) {
            0
        } else if (pCode != ProductModel.FIRST_MULTI_PORT_MODEL.pCode
            && pCode != ProductModel.SECOND_MULTI_PORT_MODEL.pCode
            && pCode != ProductModel.THIRD_MULTI_PORT_MODEL.pCode
            && pCode != ProductModel.FOURTH_MULTI_PORT_MODEL.pCode
        ) {
            1
        } else {
            2
        }
        when (bean.type) {
            0 -> bean.mID = id
            1 -> {
                bean.mID = id.split("_")[0]
                bean.addr = addr
            }
            2 -> {
                bean.mID = id.split("_")[0]
                bean.addr = addr
                bean.port = port
            }
        }
        return bean
    }

    /**
     * Raw value byte 2 of the RSSI entry for port 0 as a signed byte; 0 when it is missing or
     * isReturnDefault holds, and plain statuses always give 0.
     */
    val phy: Int get() {
        var phy: Byte = 0
        if (!isReturnDefault) {
            try {
                if (isDpStatus) {
                    val status = getDpDeviceStatus(DpStatusCode.RSSI)
                    if (status?.typeValue != null) {
                        if ((status.typeValue?.size ?: 0) >= 3) {
                            phy = status.typeValue!![2]
                        }
                    }
                }
            } catch (_: Exception) {
            }
        }
        return phy.toInt()
    }

    /**
     * Second signal value of port 2, for BLE devices only: byte 1 of the STA_RSSI2 entry as a
     * signed decimal string, so 0xC4 gives "-60". Other devices and missing data give "".
     */
    val port2Rssi2: String get() {
        var rssi = ""
        if (!isReturnDefault) {
            try {
                if (isBleDevice) {
                    val dpDeviceStatus = getDpDeviceStatus(DpStatusCode.STA_RSSI2, 2)
                    if (dpDeviceStatus?.typeValue != null) {
                        if ((dpDeviceStatus.typeValue?.size ?: 0) >= 2) {
                            rssi = dpDeviceStatus.typeValue!![1].toString()
                        }
                    }
                }
            } catch (_: Exception) {
            }
        }
        return rssi
    }

    /**
     * The port number as text for the four multi-port models, otherwise ""; these are the same
     * models to which panelId gives type 2.
     */
    fun getPortName(): String {
        if (pCode != ProductModel.FIRST_MULTI_PORT_MODEL.pCode
            && pCode != ProductModel.FOURTH_MULTI_PORT_MODEL.pCode
            && pCode != ProductModel.SECOND_MULTI_PORT_MODEL.pCode
            && pCode != ProductModel.THIRD_MULTI_PORT_MODEL.pCode
        ) {
            return ""
        }
        return port.toString()
    }

    /**
     * Power from field 3 of the second ';' group in tenths, so "125" gives 12.5. 65535 gives -1,
     * and a short group or a parse error gives 0.
     */
    val power: Float get() {
        if (!statusParam.isNullOrEmpty()) {
            try {
                val items = statusParam.split(";")[1].split(",")
                if (items.size > 3) {
                    val power = items[3].toInt()
                    if (power == 65535) {
                        return -1.0f
                    }
                    return power / 10.0f
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return 0.0f
    }

    /**
     * Total rainfall from the plain "R=" token only. The number before "(" is truncated to an
     * integer and divided by 10 for millimetres. When no home exists or lengthUnit is not 0, it is
     * divided by 10, 2.54 and 10 for inches, without rounding, so raw 254 gives 25.4 or 1.0.
     */
    fun getRainfall(): Float {
        var rainfall = 0.0f
        if (statusParam.isNotEmpty()) {
            try {
                if (statusParam.contains("R=")) {
                    var s = statusParam.substring(statusParam.indexOf("R="), statusParam.length)
                        .replace("R=", "")
                    if (s.contains(',')) {
                        s = s.substring(0, s.indexOf(','))
                    }
                    val value = if (s.contains('(')) {
                        s.substring(0, s.indexOf('(')).toFloat()
                    } else {
                        s.toFloat()
                    }
                    val home = Business.mHome
                    val metric = home != null && home.lengthUnit == 0
                    val raw = value.toInt().toFloat()
                    rainfall = (if (!metric) raw / 10.0f / 2.54f else raw) / 10.0f
                }
            } catch (_: Exception) {
            }
        }
        return rainfall
    }

    /**
     * Signal strength, 0 by default. BLE devices use the signed value byte 1 of the RSSI entry.
     * Main-device models use that entry in the DP layout, or field 2 of the first ';' group only
     * while isTakeOn. Other devices use the entry in the DP layout, or field 1 of the first group,
     * taking the part before '/'.
     */
    val rssi: Int get() {
        var rssi = 0
        if (!isReturnDefault) {
            try {
                if (isBleDevice) {
                    val status = getDpDeviceStatus(DpStatusCode.RSSI)
                    if (status?.typeValue != null) {
                        if ((status.typeValue?.size ?: 0) >= 2) {
                            rssi = status.typeValue!![1].toInt()
                        }
                    }
                } else if (ProductModel.isMainDeviceModel(pCode)) {
                    if (isDpStatus) {
                        val status = getDpDeviceStatus(DpStatusCode.RSSI)
                        if (status?.typeValue != null) {
                            if ((status.typeValue?.size ?: 0) >= 2) {
                                rssi = status.typeValue!![1].toInt()
                            }
                        }
                    } else {
                        val items = statusParam.split(";")[0].split(",")
                        if (items.size >= 3 && isTakeOn) {
                            rssi = items[2].toInt()
                        }
                    }
                } else if (isDpStatus) {
                    val status = getDpDeviceStatus(DpStatusCode.RSSI)
                    if (status?.typeValue != null) {
                        if ((status.typeValue?.size ?: 0) >= 2) {
                            rssi = status.typeValue!![1].toInt()
                        }
                    }
                } else {
                    val items = statusParam.split(";")[0].split(",")
                    if (items.size >= 2) {
                        // The field may hold "rssi/rssi2"
                        rssi = if (items[1].contains("/")) {
                            items[1].split("/")[0].toInt()
                        } else {
                            items[1].toInt()
                        }
                    }
                }
            } catch (_: Exception) {
            }
        }
        return rssi
    }

    /**
     * Second signal value as text, "" by default. BLE devices and non-main DP statuses read the
     * signed byte 1 of the STA_RSSI2 entry for port 0. Plain statuses of non-main devices read the
     * part after '/' in field 1 of the first group, so "1,-60/-72" gives "-72". Main-device models
     * that are not BLE always give "".
     */
    val rssi2: String get() {
        if (!isReturnDefault) {
            try {
                if (isBleDevice) {
                    val status = getDpDeviceStatus(DpStatusCode.STA_RSSI2)
                    if (status?.typeValue != null) {
                        if ((status.typeValue?.size ?: 0) >= 2) {
                            return status.typeValue!![1].toString()
                        }
                    }
                } else if (!ProductModel.isMainDeviceModel(pCode)) {
                    if (isDpStatus) {
                        val status = getDpDeviceStatus(DpStatusCode.STA_RSSI2)
                        if (status?.typeValue != null) {
                            if ((status.typeValue?.size ?: 0) >= 2) {
                                return status.typeValue!![1].toString()
                            }
                        }
                    } else {
                        val items = statusParam.split(";")[0].split(",")
                        if (items.size >= 2 && items[1].contains("/")) {
                            val parts = items[1].split("/")
                            if (parts.size >= 2) {
                                return parts[1].toInt().toString()
                            }
                        }
                    }
                }
            } catch (_: Exception) {
            }
        }
        return ""
    }

    /**
     * Field 1 of the second ';' group as an integer. It returns 255 when the status is empty, has
     * no second group, the group is short or the field is not a number.
     */
    fun getSensorDetectionValue(): Int {
        if (!statusParam.isNullOrEmpty()) {
            val items = statusParam.split(";").getOrNull(1)?.split(",") ?: return 255
            if (items.size >= 2) {
                try {
                    return items[1].toInt()
                } catch (e: Exception) {
                    e.printStackTrace()
                    return 255
                }
            }
        }
        return 255
    }

    /**
     * Rainfall of the week: bytes 1–2 of the WEEK_RAIN entry for this port, or the third bracketed
     * value after "R=". Millimetres are raw / 10 when a home exists with lengthUnit 0; otherwise
     * inches are rounded half-up to three decimals.
     */
    val sevenDayRainfall: Float get() {
        if (statusParam.isNotEmpty()) {
            try {
                val value: Float
                if (isDpStatus) {
                    val dpDeviceStatus = getDpDeviceStatus(DpStatusCode.WEEK_RAIN, port)
                    if (dpDeviceStatus?.typeValue == null) {
                        return 0.0f
                    }
                    if ((dpDeviceStatus.typeValue?.size ?: 0) < 3) {
                        return 0.0f
                    }
                    // 16-bit little-endian value, padded to 8 bytes to be read as a long
                    val bytes = ByteArray(2)
                    System.arraycopy(dpDeviceStatus.typeValue!!, 1, bytes, 0, 2)
                    val padded = ByteArray(8)
                    for (index in 0 until 8) {
                        padded[index] = 0
                    }
                    for (index in 0 until 2) {
                        if (index < 8) {
                            padded[index] = bytes[index]
                        }
                    }
                    val buffer = ByteBuffer.wrap(padded)
                    buffer.order(ByteOrder.LITTLE_ENDIAN)
                    value = buffer.long.toFloat()
                    val home = Business.mHome
                    if (!(home != null && home.lengthUnit == 0)) {
                        return BigDecimal(value / 10.0f / 2.54f / 10.0).setScale(3, 4).toFloat()
                    }
                } else {
                    if (!statusParam.contains("R=")) {
                        return 0.0f
                    }
                    var s = statusParam.substring(statusParam.indexOf("R="), statusParam.length)
                        .replace("R=", "")
                    if (s.contains(',')) {
                        s = s.substring(0, s.indexOf(','))
                    }
                    if (!s.contains('(')) {
                        return 0.0f
                    }
                    val inner = s.substring(s.indexOf('(') + 1, s.indexOf(')'))
                    val parts = inner.split("/")
                    if (parts.size <= 2) {
                        return 0.0f
                    }
                    val home = Business.mHome
                    if (!(home != null && home.lengthUnit == 0)) {
                        return BigDecimal(parts[2].toInt() / 10.0f / 2.54f / 10.0).setScale(3, 4).toFloat()
                    }
                    value = parts[2].toInt().toFloat()
                }
                return value / 10.0f
            } catch (_: Exception) {
            }
        }
        return 0.0f
    }

    /**
     * Temperature in the device's unit, without Celsius conversion. It is decoded and
     * sentinel-checked like displayTemperature and then divided by 10, so raw 720 gives 72.0
     * whatever temperatureUnit says.
     */
    val temperatureF: Float get() {
        if (!isReturnDefault) {
            try {
                var value: Float
                if (isDpStatus) {
                    val dpDeviceStatus = getDpDeviceStatus(DpStatusCode.TEM, 0)
                    if (dpDeviceStatus?.typeValue == null) {
                        return 5000.0f
                    }
                    if ((dpDeviceStatus.typeValue?.size ?: 0) < 3) {
                        return 5000.0f
                    }
                    // 16-bit little-endian value, padded to 8 bytes to be read as a long
                    val bytes = ByteArray(2)
                    System.arraycopy(dpDeviceStatus.typeValue!!, 1, bytes, 0, 2)
                    val padded = ByteArray(8)
                    for (index in 0 until 8) {
                        padded[index] = 0
                    }
                    for (index in 0 until 2) {
                        if (index < 8) {
                            padded[index] = bytes[index]
                        }
                    }
                    val buffer = ByteBuffer.wrap(padded)
                    buffer.order(ByteOrder.LITTLE_ENDIAN)
                    value = buffer.long.toFloat()
                    if (value > 32767.0f) {
                        value -= 65536
                    }
                    // Sentinel values are passed through unscaled
                    if (value == 32767.0f || value == -32768.0f) {
                        return value
                    }
                    if (value == 32766.0f) {
                        return 5000.0f
                    }
                } else {
                    val items = statusParam.split(";")[1].split(",")
                    if (items.isEmpty()) {
                        return 5000.0f
                    }
                    var s = items[0]
                    if (s.contains('(')) {
                        s = s.substring(0, s.indexOf('('))
                    }
                    if (s.toFloat() == 32767.0f || s.toFloat() == -32768.0f) {
                        return s.toFloat()
                    }
                    if (s.toFloat() == 32766.0f) {
                        return 5000.0f
                    }
                    value = s.toFloat()
                }
                return value / 10
            } catch (_: Exception) {
            }
        }
        return 5000.0f
    }

    /**
     * Temperature trend, 0 by default. The DP layout takes bits 0–1 of the TREND byte for port 0;
     * the plain layout takes the third bracketed value of field 0, so "720(800/650/1)" gives 1.
     */
    val temperatureTrend: Int get() {
        if (statusParam.isEmpty()) {
            return 0
        }
        try {
            val s = if (isDpStatus) {
                val dpDeviceStatus = getDpDeviceStatus(DpStatusCode.TREND, 0)
                if (dpDeviceStatus != null && dpDeviceStatus.typeValue != null && (dpDeviceStatus.typeValue?.size ?: 0) >= 2) {
                    (dpDeviceStatus.typeValue!![1].toInt() and 3)
                } else {
                    0
                }
            } else {
                val split = statusParam.split(";")
                val split2 = split[1].split(",")
                if (split2.isNotEmpty()) {
                    val s1 = split2[0]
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
        return 0
    }

    /**
     * Today's energy from field 5 of the second ';' group divided by 100 without truncation, so
     * "1234" gives 12.34. Unlike the monthly figures, raw 1 gives 0.01.
     */
    fun getTodayKWh(): Float {
        if (statusParam.isEmpty()) {
            return 0f
        }
        return try {
            val split = statusParam.split(";")[1].split(",")

            if (split.size > 5) {
                split[5].toFloat() / 100.0f
            } else {
                0F
            }
        } catch (e: Exception) {
            e.printStackTrace()
            0F
        }
    }

    /**
     * Today's rate from field 6 of the second group divided by 100; raw 0 and 1 both give 0.
     */
    fun getTodayPowerRate(): Float {
        if (statusParam.isEmpty()) {
            return 0f
        }
        try {
            val split = statusParam.split(";")[1].split(",")

            if (split.size > 6) {
                val intD = split[6].toFloat()
                return if (intD == 1.0f || intD == 0.0f) 0F else intD / 100.0f
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return 0F
    }

    /**
     * Water used today, from the TOTAL_TODAY entry for this port in the DP layout or from field 6
     * of the second ';' group. 0xFFFFFFFF gives -1. Otherwise litres are raw / 10 when the home's
     * volumeUnit is 0. Any other case, including a null home, gives gallons at 0.2642 per litre,
     * rounded to two decimals below 10 and to one decimal from 10 on.
     */
    val todayWaterUsage: Float get() {
        if (statusParam.isEmpty()) {
            return 0f
        }
        try {
            if (isDpStatus) {
                val statusCode = getDpDeviceStatus(DpStatusCode.TOTAL_TODAY, port)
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
                    // 0xFFFFFFFF is the unsigned reading of four 0xFF value bytes padded with
                    // zeros.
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
                if (split.size > 6) {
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

    /**
     * Total energy from field 4 of the second group divided by 100, with no truncation and no 0/1
     * rule.
     */
    fun getTotalKWh(): Float {
        if (statusParam.isEmpty()) {
            return 0f
        }
        return try {
            val split = statusParam.split(";")[1].split(",")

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

    /**
     * Total rainfall from the TOTAL_RAIN entry for this port, or from the integer before "(" after
     * "R=". Millimetres (raw / 10) are returned when the home's lengthUnit is 0; otherwise inches
     * are rounded half-up to three decimals. An empty number, missing data or a parse error give
     * 0.
     */
    val totalRainFall: Float get() {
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
                return if (Business.mHome?.lengthUnit == 0) {
                    rain.toFloat() / 10F
                } else {
                    BigDecimal(rain / 10F / 2.54F / 10.0).setScale(3, BigDecimal.ROUND_HALF_UP).toFloat()
                }
            } else {
                if (!statusParam.contains("R=")) {
                    0F
                } else {
                    val v0 = statusParam.indexOf("R=")
                    val substring = statusParam.substring(v0, statusParam.length)
                    var substring2 = substring.replace("R=", "")
                    if (substring2.contains(',')) {
                        substring2 = substring2.substring(0, substring2.indexOf(','))
                    }
                    if (substring2.contains('(')) {
                        substring2 = substring2.substring(0, substring2.indexOf('('))
                    }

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

    /**
     * Usage since the last reset, from field 8 of the second group, with the same -1 marker and
     * litre and gallon rule as todayWaterUsage.
     */
    fun getTotalResetUsage(): Float {
        if (statusParam.isEmpty()) {
            return 0f
        }
        try {
            val split = statusParam.split(";")[1].split(",")
            if (split.size > 8) {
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

    /**
     * Total water used, from the WATER_TOTAL entry for this port or from field 7 of the second
     * group, with the same -1 marker and litre and gallon rule as todayWaterUsage.
     */
    val totalWaterUsage: Float get() {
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

    /**
     * Voltage from field 1 of the second group in tenths, so "2301" gives 230.1. 65535 gives -1,
     * and raw 0 and 1 give 0.
     */
    fun getVoltage(): Float {
        if (statusParam.isEmpty()) {
            return 0f
        }
        try {
            val split = statusParam.split(";")
            val split2 = split[1].split(",")

            if (split2.size > 1) {
                val intD = split2[1].toInt()
                return if (intD == 65535) -1f else (if (intD == 0 || intD == 1) 0F else intD / 10.0f)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return 0f
        }
        return 0F
    }

    /**
     * Flow rate from the V_FLOW entry for this port or from field 1 of the second group. Raw 0 and
     * 1 give 0. Otherwise litres are the integer raw value / 10 when volumeUnit is 0, and gallons
     * multiply by 0.2642 and round half-up to one decimal, so raw 125 gives 12.5 or 3.3.
     */
    val waterRealSpeed: Float get() {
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

    /**
     * Time of the last water-state event as a T4Date, or an empty T4Date when unknown. The DP
     * layout passes value bytes 1–4 of the EVENT_TIME entry, read little-endian, to
     * T4Date.getT4DateByParam. The plain layout reads field 0 of the second group as hex with its
     * four bytes reversed.
     */
    val waterStateTime: T4Date get() {
        if (statusParam.isEmpty()) {
            return T4Date()
        }
        try {
            if (isDpStatus) {
                val statusCode = getDpDeviceStatus(DpStatusCode.EVENT_TIME, port)
                return if (statusCode != null && statusCode.typeValue != null && (statusCode.typeValue?.size ?: 0) >= 5) {
                    val fromBE = ByteArray(4)
                    System.arraycopy(statusCode.typeValue!!, 1, fromBE, 0, 4)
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
                // Byte reversal example: "78563412" parses to 0x78563412 and becomes 0x12345678
                // before it is handed to T4Date.
                val split2 = statusParam.split(";")[1].split(",")
                if (split2.isNotEmpty()) {
                    val split1 = split2[0]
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

    /**
     * True when the V_FLOW entry or field 1 of the second group is non-zero. Raw 1 therefore
     * counts as on here, although waterRealSpeed reports it as 0.
     */
    val waterSwitch: Boolean get() {
        if (statusParam.isEmpty()) {
            return false
        }
        try {
            return if (isDpStatus) {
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

    /**
     * Returns 0 for address 0 and 1 otherwise, matching TYPE_MAIN and TYPE_SUB.
     */
    val deviceType: Int get() {
        if (addr == 0) return 0
        return 1
    }
    /** 在首页需要显示名字，与关联位置名拼接
     *
     */
    val homeDisplayName: String get() {
        // Appends the link label with no separator, so a panel named "Sensor" that is second in
        // its station's list reads "Sensor#2".
        return getDisplayName(false) + linkedPositionName
    }

    /** 实时读取，确认是否为 水浸状态：不保存已读取过的值，直接判断
     */
    val isWaterLeak: Boolean get() {
        // DP layout: bit 0 of byte 0 of the ALARM entry for this port, so 0x01 or 0x03 mean a
        // leak. Plain layout: field 1 of the second ';' group for LEAK_DETECTOR, or field 2 for
        // other products, must equal 1. Any parse error gives false.
        if (isReturnDefault) return false
        return try {
            if (isDpStatus) {
                val getStatus = getDpDeviceStatus(DpStatusCode.ALARM, port)
                getStatus?.typeValue?.let {
                    if (it.isEmpty()) return false
                    if ((it[0].toInt() and 1) == 1) return true
                } ?: return false
                false
            } else {
                if (pCode == ProductModel.LEAK_DETECTOR.pCode) {
                    val list = statusParam.split(";")[1].split(",")
                    if (list.size >= 2 && list[1].toInt() == 1) {
                        return true
                    }
                } else {
                    val list = statusParam.split(";")[1].split(",")
                    if (list.size >= 3 && list[2].toInt() == 1) {
                        return true
                    }
                }
                false
            }
        } catch (e: Exception) {
            false
        }
    }

    /** 实时读取，确认是否缺水状态：不保存已读取过的值，直接判断，
     */
    val isWaterShortage: Boolean get() {
        // DP layout: bit 1 of byte 0 of the ALARM entry, so 0x02 or 0x03 mean shortage. Plain
        // layout: LEGACY_ALARM_MODULE uses field 5 of the second group when it is non-empty and
        // field 2 otherwise, while other models use field 5 only.
        if (isReturnDefault) return false
        return try {
            if (isDpStatus) {
                val getStatus = getDpDeviceStatus(DpStatusCode.ALARM, port)
                getStatus?.typeValue?.let {
                    if (it.isEmpty()) return false
                    if (((it[0].toInt() shr 1) and 1) == 1) return true
                } ?: return false
                false
            } else {
                val list = statusParam.split(";")[1].split(",")
                if (modelCode == ProductModel.LEGACY_ALARM_MODULE.modelCode) {
                    // 第6位有值时以第6位为准，否则读取第3位
                    if (if (list.size >= 6 && list[5].isNotEmpty()) list[5].toInt() == 1
                        else list.size >= 3 && list[2].toInt() == 1
                    ) return true
                } else {
                    if (list.size >= 6 && list[5].isNotEmpty() && list[5].toInt() == 1) {
                        return true
                    }
                }

                false
            }
        } catch (e: Exception) {
            false
        }
    }

    /** 单个模式的剩余时间
     *
     */
    val workDuration: Int get() {
        // Duration of the current mode, -1 when unknown. The DP layout reads the DURATION entry
        // for this port, the one currentWaterDuration reads, as a little-endian number of typeLen
        // bytes truncated to Int. The plain layout reads field 4 of the second group.
        // irrigationEndTime uses the result as the upper bound of the remaining time.
        if (isReturnDefault) return -1
        try {
            if (isDpStatus) {
                val getStatus = getDpDeviceStatus(DpStatusCode.DURATION, port)
                if (getStatus?.typeValue != null && getStatus.typeLen > 0) {
                    val typeLen = getStatus.typeLen
                    val byteArray = ByteArray(typeLen)
                    System.arraycopy(getStatus.typeValue!!, 1, byteArray, 0, typeLen)
                    // 小端序，不足8字节补0后按Long读取
                    val longBytes = ByteArray(if (typeLen >= 8) typeLen else 8)
                    for (i in 0 until typeLen) {
                        if (i < longBytes.size) longBytes[i] = byteArray[i]
                    }
                    val buffer = ByteBuffer.wrap(longBytes)
                    buffer.order(ByteOrder.LITTLE_ENDIAN)
                    return buffer.long.toInt()
                }
            } else {
                val list = statusParam.split(";")[1].split(",")
                if (list.size >= 5) {
                    return list[4].toInt()
                } else return -1
            }
        } catch (e: Exception) {
        }
        return -1
    }

    /** 获取系统工作模式
     *
     */
    val workMode: Int get() {
        // Work mode as the low nibble of the work-state byte: value byte 1 of the WK_STATE entry
        // for this port, or field 0 of the second group. Field "33" (0x21) gives 1, while
        // getCtrlMode takes the high nibble, 2. It returns 0 when isReturnDefault holds or nothing
        // can be read.
        if (isReturnDefault) return 0
        return try {
            if (isDpStatus) {
                return getDpDeviceStatus(DpStatusCode.WK_STATE, port)?.typeValue?.let {
                    if (it.size < 2) return 0
                    (it[1].toInt()) and 0x0F
                } ?: 0
            } else {
                val arrayValue = statusParam.split(";")[1].split(",")
                if (arrayValue.isNotEmpty()) {
                    return arrayValue[0].toInt() and 0x0F
                }
                0
            }
        } catch (e: Exception) {
            0
        }
    }

    /**
     * 是否激活的设备
     */
    val isTakeOn: Boolean get() {
        // Whether the device counts as taken on. modelCode 0 is always true, and an empty status
        // is false. BLE devices need checkDeviceSame to pass, which can clear a replaced device's
        // status as a side effect, and need a '#' in the status. For BLE devices and DP statuses,
        // the first character must be a digit above 0. Plain statuses need field 0 of the first
        // group to be exactly "1". A parse error gives false.
        if (modelCode == 0) return true
        if (statusParam.isEmpty()) return false
        try {
            if (isBleDevice) {
                if (!checkDeviceSame() || statusParam.indexOf("#") == -1) return false
                if (statusParam.substring(0, 1).toInt() > 0) {
                    return true
                }
                return false
            } else {
                if (isDpStatus) {
                    if (statusParam.substring(0, 1).toInt() > 0) return true
                    return false
                } else {
                    val status = statusParam.split(";")[0].split(",")
                    return if (status.isNotEmpty()) status[0] == "1" else false
                }
            }

        } catch (e: java.lang.Exception) {
            return false
        }
    }

    /**
     * The DP layout is recognised only by a '#' at index 2, so "11#0A0B" qualifies while "1#..."
     * or a '#' further along does not.
     */
    val isDpStatus: Boolean get() {
        return statusParam.indexOf("#") == 2
    }

    val isBleDevice: Boolean get() {
        return Business.isBleDevice(pCode, modelCode)
    }

    /**
     * 返回默认值，缺省参数全为0，没有关联链路不用解析
     */
    val isReturnDefault: Boolean get() {
        // Most readings check this, or statusParam.isEmpty(), before parsing, and return their
        // default when it holds.
        return modelCode == 0 || statusParam.length == 0
    }

    // 按位解析各分区的检测状态
    fun is406ZoneNotDetected(): ArrayList<Boolean> {
        // Four zone flags, all true by default. Bit i of value byte 1 of the TS_DET entry for port
        // 0 sets flag i, so 0x05 gives true, false, true, false.
        val truths = Array<Boolean>(4, { _ -> true })
        val ins = ArrayList<Boolean>().apply {
            addAll(truths)
        }
        getDpDeviceStatus(DpStatusCode.TS_DET, 0)?.let { state ->
            state.typeValue?.let {
                if (it.size > 1) {
                    try {
                        val value = it[1]
                        for (i in 0 until ins.size) {
                            // Infix shr and and bind tighter than ==, so this is ((value shr i)
                            // and 1) == 1.
                            ins[i] = (value.toInt() shr i) and 1 == 1
                        }
                    } catch (e: Exception) {
                    }
                }
            }
        }
        return ins
    }

    fun is801ZoneNotDetected(): ArrayList<Boolean> {
        // Eight zone flags, all true by default. The DP layout uses bits 0–7 of value byte 1 of
        // the TS_DET entry, and the plain layout uses the decimal field 1 of the first ';' group,
        // so "1,5" gives true, false, true and then five false.
        val truths = Array<Boolean>(8, { _ -> true })
        val ins = ArrayList<Boolean>().apply {
            addAll(truths)
        }
        if (statusParam.isNotEmpty())
            try {
                if (isDpStatus) {
                    getDpDeviceStatus(DpStatusCode.TS_DET, 0)?.let { state ->
                        state.typeValue?.let {
                            if (it.size > 1) {
                                val value = it[1]
                                for (i in 0 until ins.size) {
                                    ins[i] = (value.toInt() shr i) and 1 == 1
                                }
                            }
                        }
                    }
                } else {
                    val status = statusParam.split(";")
                    if (status.isNotEmpty()) {
                        val list = status[0].split(",")
                        if (list.size > 1) {
                            val value = list[1].toInt()
                            for (i in 0 until 8) {
                                ins[i] = value shr i and 1 == 1
                            }
                        }
                    }
                }
            } catch (e: Exception) {
            }
        return ins
    }

    /**
     * Watering when the low nibble of the work state is non-zero: value byte 1 of the WK_STATE
     * entry for this port, or field 1 of the second ';' group. It is false for an empty status,
     * short data or a parse error.
     */
    fun is801watering(): Boolean {
        if (statusParam.isNotEmpty())
            try {
                if (isDpStatus) {
                    getDpDeviceStatus(DpStatusCode.WK_STATE, port)?.let {
                        val value = it?.typeValue
                        if (value != null && value.size >= 2) {

                            return (it.typeValue!![1].toInt() and 0x0F) > 0
                        }
                    }
                } else {
                    statusParam.split(";").let {
                        if (it.size > 1) {
                            val list = it[1].split(",")
                            if (list.size > 1) {
                                val value = list[1].toInt()
                                // Infix and binds tighter than >, so this is (value and 0x0F) > 0.
                                return value and 0x0F > 0
                            }
                        }
                    }
                }
            } catch (e: Exception) {
            }

        return false
    }

    /** 判断设备连接类型
     */
    val isConnType: Int get() {
        // For BLE devices whose sub device is unchanged and whose status contains a '#', the
        // connection type is the first status character as a digit, for example 2 for "21#...".
        // Other devices with a status give 0.
        if ((modelCode != 0) && statusParam.isNotEmpty()) {
            return try {
                if (isBleDevice && checkDeviceSame() && statusParam.indexOf("#") != -1) {
                    statusParam.substring(0, 1).toInt()
                } else 0
            } catch (e: java.lang.Exception) {
                0
            }
        }
        // modelCode 0 gives 1; an empty status with a non-zero modelCode gives 0.
        return if (modelCode == 0) 1 else 0
    }
}
