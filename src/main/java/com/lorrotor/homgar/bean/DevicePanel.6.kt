package com.lorrotor.homgar.bean

import android.os.Parcelable
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.constant.ProductModel
import java.math.BigDecimal
import java.nio.ByteBuffer
import java.nio.ByteOrder

class DevicePanel : Parcelable {

    fun getOtherPortTemperature(i: Int): Float {
        // 5000 is returned whenever no reading can be produced, including on any parse failure.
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
                            // Only the two low bytes of the little-endian long are filled, so the
                            // raw value is 0..65535. Above 32767 it is treated as signed 16-bit,
                            // so bytes 0x9C,0xFF read 65436 and become -100.
                            var value = buffer.long.toFloat()
                            if (value > 32767.0f) {
                                value -= 65536
                            }
                            // 32767 and -32768 are returned as read, with no scaling or unit
                            // conversion. 32766 leaves the 5000 default in place.
                            if (value != 32767.0f && value != -32768.0f) {
                                if (value != 32766.0f) {
                                    val home = Business.mHome
                                    // Raw value is in tenths. With temperatureUnit 1, 770 gives
                                    // 77.0. Otherwise, including when there is no home, it gives
                                    // (77.0 - 32) / 1.8 = 25.0.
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

    fun getPHValue(): Float {
        // 5000 is the no-reading result. Both forms require a non-empty statusParam.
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
                    // Byte masked to 0..255. 255 marks no reading and keeps the 5000 default. The
                    // value is returned unscaled.
                    value = (dpDeviceStatus.typeValue!![1].toInt() and 0xFF).toFloat()
                    if (value == 255.0f) {
                        return ph
                    }
                } else {
                    if (!statusParam.contains("H=")) {
                        return ph
                    }
                    // The first "H=" anywhere in the string is used, and every later "H=" is
                    // removed. The number ends at the next comma.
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

    fun getPanelId(): Room.IDBean {
        val bean = Room.IDBean()
        // Main devices use the full id. The four multi-port models become type 2 and also carry
        // the port. Every other model is type 1.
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
                // Keeps the text before the first "_", so "abc_3" gives "abc". An id without "_"
                // is kept whole.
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

    fun getPhy(): Int {
        var phy: Byte = 0
        if (!isReturnDefault) {
            try {
                if (isDpStatus) {
                    val status = getDpDeviceStatus(DpStatusCode.RSSI)
                    if (status?.typeValue != null) {
                        if ((status.typeValue?.size ?: 0) >= 3) {
                            // Third byte, kept signed, so 0xC4 gives -60. Stays 0 when absent.
                            phy = status.typeValue!![2]
                        }
                    }
                }
            } catch (_: Exception) {
            }
        }
        return phy.toInt()
    }

    fun getPort2Rssi2(): String {
        var rssi = ""
        if (!isReturnDefault) {
            try {
                if (isBleDevice) {
                    // Only BLE devices report this, and only for port 2. Otherwise "".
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

    fun getPortName(): String {
        if (pCode != ProductModel.FIRST_MULTI_PORT_MODEL.pCode
            && pCode != ProductModel.FOURTH_MULTI_PORT_MODEL.pCode
            && pCode != ProductModel.SECOND_MULTI_PORT_MODEL.pCode
            && pCode != ProductModel.THIRD_MULTI_PORT_MODEL.pCode
        ) {
            // Only the four multi-port models have a port name.
            return ""
        }
        return port.toString()
    }

    fun getPower(): Float {
        if (!statusParam.isNullOrEmpty()) {
            try {
                // Fourth comma field of the second ";" segment, in tenths: "x;a,b,c,125" gives
                // 12.5. 65535 gives -1. A missing segment throws and falls back to 0.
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
                    // Any fraction is dropped before scaling. Metric: "R=123(...)" gives 12.3.
                    // Otherwise, including when there is no home: 123 / 10 / 2.54 / 10 = 0.484.
                    val raw = value.toInt().toFloat()
                    rainfall = (if (!metric) raw / 10.0f / 2.54f else raw) / 10.0f
                }
            } catch (_: Exception) {
            }
        }
        return rainfall
    }

    fun getRssi(): Int {
        var rssi = 0
        if (!isReturnDefault) {
            try {
                if (isBleDevice) {
                    val status = getDpDeviceStatus(DpStatusCode.RSSI)
                    if (status?.typeValue != null) {
                        if ((status.typeValue?.size ?: 0) >= 2) {
                            // Second byte read as a signed byte. Any parse failure leaves 0.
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
                        // Main devices in text form report the third field, and only while
                        // isTakeOn() holds. Otherwise 0.
                        if (items.size >= 3 && isTakeOn()) {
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

    fun getRssi2(): String {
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
                                // Round-tripping through toInt normalises the text, so "007"
                                // becomes "7". Non-numeric text throws and yields "".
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

    fun getSensorDetectionValue(): Int {
        if (!statusParam.isNullOrEmpty()) {
            val items = statusParam.split(";")[1].split(",")
            if (items.size >= 2) {
                try {
                    return items[1].toInt()
                } catch (e: Exception) {
                    e.printStackTrace()
                    // 255 is returned whenever the field is missing or not an integer.
                    return 255
                }
            }
        }
        return 255
    }

    fun getSevenDayRainfall(): Float {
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
                    // No signed correction here, so the raw value covers 0..65535.
                    value = buffer.long.toFloat()
                    val home = Business.mHome
                    if (!(home != null && home.lengthUnit == 0)) {
                        // Non-metric, including when there is no home: 500 / 10 / 2.54 / 10 =
                        // 1.9685, rounded half-up (mode 4) to 3 decimals, gives 1.969. Metric
                        // gives 500 / 10 = 50.0.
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
                    // Takes the third "/" field inside the parentheses, so "R=12(a/b/345)" yields
                    // 345. Fewer than three fields gives 0.
                    val inner = s.substring(s.indexOf('(') + 1, s.indexOf(')'))
                    val parts = inner.split("/")
                    if (parts.size <= 2) {
                        return 0.0f
                    }
                    val home = Business.mHome
                    if (!(home != null && home.lengthUnit == 0)) {
                        // Same inch conversion and 3-decimal half-up rounding as the binary
                        // branch.
                        return BigDecimal(parts[2].toInt() / 10.0f / 2.54f / 10.0).setScale(3, 4).toFloat()
                    }
                    value = parts[2].toInt().toFloat()
                }
                // Metric path: tenths, so 345 gives 34.5.
                return value / 10.0f
            } catch (_: Exception) {
            }
        }
        return 0.0f
    }

    fun getTemperatureF(): Float {
        if (!isReturnDefault) {
            try {
                var value: Float
                if (isDpStatus) {
                    // Always reads port 0. No unit conversion is applied: 770 gives 77.0.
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
                        // Drops any "(...)" suffix from the first field of the second segment
                        // before parsing.
                        s = s.substring(0, s.indexOf('('))
                    }
                    // Text form follows the same sentinels: 32767 and -32768 are returned raw, and
                    // 32766 yields 5000.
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
}
