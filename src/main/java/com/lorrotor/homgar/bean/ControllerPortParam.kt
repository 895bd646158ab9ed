/*
 * Holds one controller port's watering settings and converts them to and from a 14-byte hex block
 * of 28 characters. The encoders byte-swap the three 16-bit timings, reverse the four date bytes
 * and store the two factors as unsigned bytes. The companion parsers undo those steps and fill in
 * default factors when only the first 12 bytes (24 characters) are present. For BLE models the
 * block is placed into, or taken out of, a DP parameter map under the dpId that DpCodec finds for
 * the port. The class also formats the timings as localized text and is Parcelable, and Creator
 * must read fields in the order writeToParcel writes them.
 */
package com.lorrotor.homgar.bean

import android.os.Parcel
import android.os.Parcelable
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.constant.ProductModel
import app.text.DpCodec
import text.StringKey
import app.text.TextManager

/**
 * Defaults are 600 s duration, 10 s mist time, 30 s mist interval and a pressure factor of -41.
 * The parsers restore the same 0 and -41 factors when the input stops after 24 characters.
 */
data class ControllerPortParam(
    var duration: Int = 600,            //秒
    var mistTime: Int = 10,            //秒
    var mistInterval: Int = 30,            //秒
    var soilDevice: Int = 0,            //关联设备
    var breakHumidityValue: Int = 0,   //低7位
    var isRainBreak: Boolean = false,      //是否启动
    var rainDelayDate: T4Date = T4Date(),  //日期
    var correctionFactor: Int = 0,   //有符号单字节
    var pressureFactor: Int = -41,     //默认 -41，有符号单字节
    var device: SubDevice? = null,
    var modelCode: Int? = null
) : Parcelable {

    // 左侧补0，补足 int 个字节的十六进制长度
    private fun transStr(str: String, int: Int): String {
        // Left-pads a hex string with '0' up to int bytes. For example, "258" with int 2 becomes
        // "0258". A string already int*2 characters or longer gets an empty loop range and is
        // returned unchanged.
        var str2 = str
        if (str.length != int * 2) {
            var str3 = ""
            for (i in 0 until int * 2 - str.length) {
                str3 += '0'
            }
            str2 = str3 + str
        }
        return str2
    }

    val paramByPort: String get() {
        // 高低字节互换
        val duration = ((this.duration shl 8) or (this.duration shr 8)) and 0xFFFF
        val mistTime = ((this.mistTime shl 8) or (this.mistTime shr 8)) and 0xFFFF
        val mistInterval = ((this.mistInterval shl 8) or (this.mistInterval shr 8)) and 0xFFFF
        // Bit 7 of this byte carries the rain-break flag. The parsers read the humidity value back
        // from the low 7 bits only.
        val breakHumidity = if (this.isRainBreak) {
            this.breakHumidityValue or 128
        } else {
            this.breakHumidityValue
        }
        // Adding 256 turns a negative factor into its two's-complement byte, so -41 becomes 215
        // (0xd7). Values from -128 to 127 fit in one byte.
        val correction = if (this.correctionFactor < 0) {
            this.correctionFactor + 256
        } else {
            this.correctionFactor
        }
        val pressure = if (this.pressureFactor < 0) {
            this.pressureFactor + 256
        } else {
            this.pressureFactor
        }
        // The 32-bit date value has its byte order reversed before output. For example, 0x11223344
        // becomes 0x44332211.
        val paramByDate = this.rainDelayDate.getParamByDate()
        // 四字节倒序
        val date = ((((paramByDate shr 8) and 0xFFL) shl 16) or ((paramByDate and 0xFFL) shl 24) or (((paramByDate shr 16) and 0xFFL) shl 8) or (paramByDate shr 24)) and 0xFFFFFFFFL

        // The fields are concatenated as lowercase hex: 2+2+2+1+1+4+1+1 = 14 bytes. The parsers
        // read them back at the same character offsets 0, 4, 8, 12, 14, 16, 24 and 26.
        var a = ""
        a += transStr(duration.toString(16), 2)
        a += transStr(mistTime.toString(16), 2)
        a += transStr(mistInterval.toString(16), 2)
        a += transStr(soilDevice.toString(16), 1)
        a += transStr(breakHumidity.toString(16), 1)
        a += transStr(date.toString(16), 4)
        a += transStr(correction.toString(16), 1)
        a += transStr(pressure.toString(16), 1)
        return a
    }

    /**
     * Builds the same 28-character block as paramByPort, then decides how to wrap it based on the
     * attached device.
     */
    fun getBleParamByPort(port: Int): String {
        val duration = ((this.duration shl 8) or (this.duration shr 8)) and 0xFFFF
        val mistTime = ((this.mistTime shl 8) or (this.mistTime shr 8)) and 0xFFFF
        val mistInterval = ((this.mistInterval shl 8) or (this.mistInterval shr 8)) and 0xFFFF
        val breakHumidity = if (this.isRainBreak) {
            this.breakHumidityValue or 128
        } else {
            this.breakHumidityValue
        }
        val correction = if (this.correctionFactor < 0) {
            this.correctionFactor + 256
        } else {
            this.correctionFactor
        }
        val pressure = if (this.pressureFactor < 0) {
            this.pressureFactor + 256
        } else {
            this.pressureFactor
        }
        val paramByDate = this.rainDelayDate.getParamByDate()
        val date = ((((paramByDate shr 8) and 0xFFL) shl 16) or ((paramByDate and 0xFFL) shl 24) or (((paramByDate shr 16) and 0xFFL) shl 8) or (paramByDate shr 24)) and 0xFFFFFFFFL

        var a = ""
        a += transStr(duration.toString(16), 2)
        a += transStr(mistTime.toString(16), 2)
        a += transStr(mistInterval.toString(16), 2)
        a += transStr(soilDevice.toString(16), 1)
        a += transStr(breakHumidity.toString(16), 1)
        a += transStr(date.toString(16), 4)
        a += transStr(correction.toString(16), 1)
        a += transStr(pressure.toString(16), 1)

        // With no device, or a non-BLE device, the raw block is returned. A BLE controller merges
        // the block into its current DP map under the port's dpId and rebuilds the full DP string.
        // Any other BLE pcode, or a port with no DP model, yields an empty string.
        val sub = this.device
        if (sub != null && Business.isBleDevice(sub.pcode, sub.modelCode)) {
            val pcode = sub.pcode
            if (pcode == ProductModel.BLE_CONTROLLER.pCode || pcode == ProductModel.BLE_CONTROLLER_V2.pCode || pcode == ProductModel.BLE_CONTROLLER_V3.pCode) {
                val dpModel = DpCodec.findDpModel(sub.modelCode, 0x0f, port)
                if (dpModel != null) {
                    val params = DpCodec.parseParams(sub.param)
                    params[dpModel.dpId.toString()] = a
                    return DpCodec.buildDpParams(sub.modelCode, params, 0)
                }
            }
            return ""
        }
        return a
    }

    /**
     * Same block as paramByPort, wrapped according to modelCode instead of an attached device.
     */
    fun getDpParamByPort(port: Int): String {
        val duration = ((this.duration shl 8) or (this.duration shr 8)) and 0xFFFF
        val mistTime = ((this.mistTime shl 8) or (this.mistTime shr 8)) and 0xFFFF
        val mistInterval = ((this.mistInterval shl 8) or (this.mistInterval shr 8)) and 0xFFFF
        val breakHumidity = if (this.isRainBreak) {
            this.breakHumidityValue or 128
        } else {
            this.breakHumidityValue
        }
        val correction = if (this.correctionFactor < 0) {
            this.correctionFactor + 256
        } else {
            this.correctionFactor
        }
        val pressure = if (this.pressureFactor < 0) {
            this.pressureFactor + 256
        } else {
            this.pressureFactor
        }
        val paramByDate = this.rainDelayDate.getParamByDate()
        val date = ((((paramByDate shr 8) and 0xFFL) shl 16) or ((paramByDate and 0xFFL) shl 24) or (((paramByDate shr 16) and 0xFFL) shl 8) or (paramByDate shr 24)) and 0xFFFFFFFFL

        var a = ""
        a += transStr(duration.toString(16), 2)
        a += transStr(mistTime.toString(16), 2)
        a += transStr(mistInterval.toString(16), 2)
        a += transStr(soilDevice.toString(16), 1)
        a += transStr(breakHumidity.toString(16), 1)
        a += transStr(date.toString(16), 4)
        a += transStr(correction.toString(16), 1)
        a += transStr(pressure.toString(16), 1)

        // A null modelCode or a non-BLE model returns the bare block. A BLE model returns just the
        // single pair "dpId=block", not merged with other DPs. A port with no DP model gives an
        // empty string.
        val modelCode = this.modelCode ?: return a
        return if (Business.isBleDevice(0, modelCode)) {
            val dpModel = DpCodec.findDpModel(modelCode, 0x0f, port) ?: return ""
            "${dpModel.dpId}=$a"
        } else {
            a
        }
    }

    val durationParam: String get() {
        // Whole minutes and hours are shown and leftover seconds are dropped. For example, 3900 s
        // gives hour 1 and minute 65 % 60 = 5. Any duration under 60 s falls back to "0" plus the
        // minute unit.
        val minute = (this.duration / 60) % 60
        val hour = (this.duration / 60) / 60
        var a = ""
        a += if (hour > 0) "$hour${TextManager.getString(StringKey.TIME_HOUR_S)}" else ""
        a += if (minute > 0) "$minute${TextManager.getString(StringKey.TIME_MINUTE_S)}" else ""
        if (a.isEmpty()) a = "0${TextManager.getString(StringKey.TIME_MINUTE_S)}"

        return a
    }

    val mistModeParam: String get() {
        // Minutes and seconds for the mist on-time, for example 75 s becomes 1 minute and 15
        // seconds. A zero on-time prints "0" plus the seconds unit.
        val minute = this.mistTime / 60
        val second = this.mistTime % 60
        var substring2 = ""
        substring2 += if (minute > 0) "$minute${TextManager.getString(StringKey.TIME_MINUTE_S)}" else ""
        substring2 += if (second > 0) "$second${TextManager.getString(StringKey.TIME_SECOND_S)}" else ""
        if (substring2.isEmpty()) substring2 = "0${TextManager.getString(StringKey.TIME_SECOND_S)}"

        val minute2 = this.mistInterval / 60
        val second2 = this.mistInterval % 60
        // The interval part always starts with ", ". If nothing follows it, the interval was 0,
        // and "0" plus the seconds unit is used.
        var substring4 = ", "
        substring4 += if (minute2 > 0) "$minute2${TextManager.getString(StringKey.TIME_MINUTE_S)}" else ""
        substring4 += if (second2 > 0) "$second2${TextManager.getString(StringKey.TIME_SECOND_S)}" else ""
        if (substring4 == ", ") substring4 = ", 0${TextManager.getString(StringKey.TIME_SECOND_S)}"

        return substring2 + substring4
    }


    override fun describeContents(): Int {
        return 0
    }

    /**
     * The write order here must match the argument order Creator reads.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(duration)
        parcel.writeInt(mistTime)
        parcel.writeInt(mistInterval)
        parcel.writeInt(soilDevice)
        parcel.writeInt(breakHumidityValue)
        parcel.writeInt(if (isRainBreak) 1 else 0)
        parcel.writeParcelable(rainDelayDate, flags)
        parcel.writeInt(correctionFactor)
        parcel.writeInt(pressureFactor)
        parcel.writeParcelable(device, flags)
        // The nullable modelCode is written as a presence flag, 0 or 1, followed by the value only
        // when the flag is 1.
        val modelCode = this.modelCode
        if (modelCode == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(modelCode)
        }
    }

    class Creator : Parcelable.Creator<ControllerPortParam> {
        override fun createFromParcel(parcel: Parcel): ControllerPortParam {
            // Arguments follow the constructor's parameter order, which matches the write order in
            // writeToParcel. The last argument reads the flag first and then the value only if the
            // flag is nonzero.
            return ControllerPortParam(
                parcel.readInt(),
                parcel.readInt(),
                parcel.readInt(),
                parcel.readInt(),
                parcel.readInt(),
                parcel.readInt() != 0,
                parcel.readParcelable<T4Date>(ControllerPortParam::class.java.classLoader)!!,
                parcel.readInt(),
                parcel.readInt(),
                parcel.readParcelable(ControllerPortParam::class.java.classLoader),
                if (parcel.readInt() == 0) null else parcel.readInt()
            )
        }

        override fun newArray(size: Int): Array<ControllerPortParam?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ControllerPortParam> = Creator()

        /**
         * Parses a block read from subDevice, either raw or from a BLE controller's DP map, and
         * returns null for short, mismatched or non-hex input.
         */
        fun getBlePortParam(param: String, subDevice: SubDevice, port: Int): ControllerPortParam? {
            // newInstance relies on the no-argument constructor that Kotlin generates because
            // every constructor parameter has a default.
            val portParam = ControllerPortParam::class.java.newInstance()
            if (param.length < 24) {
                return null
            }

            try {
                portParam.device = subDevice
                var value: String? = param

                if (Business.isBleDevice(subDevice.pcode, subDevice.modelCode)) {
                    // For BLE devices only the three controller pcodes are accepted. A port
                    // without a DP model returns null. If the port's entry is missing from the
                    // map, the whole param string is parsed as a raw block. A present entry
                    // shorter than 24 characters is rejected.
                    if (subDevice.pcode != ProductModel.BLE_CONTROLLER.pCode && subDevice.pcode != ProductModel.BLE_CONTROLLER_V2.pCode && subDevice.pcode != ProductModel.BLE_CONTROLLER_V3.pCode) return null

                    val dpModel = DpCodec.findDpModel(subDevice.modelCode, 0x0f, port) ?: return null
                    val params = DpCodec.parseParams(param)
                    value = params.get(dpModel.dpId.toString())
                    if (value != null && value.length < 24) return null
                    if (value == null) value = param
                }

                // 高低字节互换
                val duration = value!!.substring(0, 4).toInt(16)
                // This reverses the encoder's swap. For example, "5802" parses to 0x5802, and
                // swapping it back gives 0x0258, which is 600.
                portParam.duration = ((duration shl 8) or (duration shr 8)) and 0xFFFF
                val mistTime = value.substring(4, 8).toInt(16)
                portParam.mistTime = ((mistTime shl 8) or (mistTime shr 8)) and 0xFFFF
                val mistInterval = value.substring(8, 12).toInt(16)
                portParam.mistInterval = ((mistInterval shl 8) or (mistInterval shr 8)) and 0xFFFF
                portParam.soilDevice = value.substring(12, 14).toInt(16)
                val breakHumidity = value.substring(14, 16).toInt(16)
                // For example, the byte 0x9e (158) gives a humidity value of 158 & 127 = 30 with
                // rain break on.
                portParam.breakHumidityValue = breakHumidity and 127
                portParam.isRainBreak = (breakHumidity shr 7) == 1
                val date = value.substring(16, 24).toLong(16)
                // 四字节倒序
                val add = (((date shr 8) and 0xFFL) shl 16) or ((date and 0xFFL) shl 24) or (((date shr 16) and 0xFFL) shl 8) or (date shr 24)
                portParam.rainDelayDate = T4Date.getT4DateByParam(add and 0xFFFFFFFFL)
                // The two factor bytes are optional. A block of 24 to 27 characters keeps the
                // defaults 0 and -41 instead.
                if (value.length >= 28) {
                    val correction = value.substring(24, 26).toInt(16)
                    // Bytes above 127 are mapped back to negative values, so 0xd7 = 215 becomes
                    // -41.
                    portParam.correctionFactor = if (correction > 127) correction - 256 else correction
                    val pressure = value.substring(26, 28).toInt(16)
                    portParam.pressureFactor = if (pressure > 127) pressure - 256 else pressure
                } else {
                    portParam.correctionFactor = 0
                    portParam.pressureFactor = -41
                }
                return portParam
            } catch (e: NumberFormatException) {
                return null
            }
        }

        /**
         *  解析dp参数
         *
         */
        fun getDpParam(param: String, modelCode: Int, port: Int): ControllerPortParam? {
            // Same parsing as getBlePortParam, but keyed on modelCode alone. There is no pcode
            // check, and the result stores modelCode rather than a device.
            val portParam = ControllerPortParam::class.java.newInstance()
            if (param.length < 24) {
                return null
            }
            try {
                portParam.modelCode = modelCode
                var value: String? = param
                if (Business.isBleDevice(0, modelCode)) {

                    val dpModel = DpCodec.findDpModel(modelCode, 0x0f, port) ?: return null
                    val params = DpCodec.parseParams(param)
                    value = params.get(dpModel.dpId.toString())
                    if (value != null && value.length < 24) return null
                    if (value == null) value = param

                }

                val duration = value!!.substring(0, 4).toInt(16)
                portParam.duration = ((duration shl 8) or (duration shr 8)) and 0xFFFF
                val mistTime = value.substring(4, 8).toInt(16)
                portParam.mistTime = ((mistTime shl 8) or (mistTime shr 8)) and 0xFFFF
                val mistInterval = value.substring(8, 12).toInt(16)
                portParam.mistInterval = ((mistInterval shl 8) or (mistInterval shr 8)) and 0xFFFF
                portParam.soilDevice = value.substring(12, 14).toInt(16)
                val breakHumidity = value.substring(14, 16).toInt(16)
                portParam.breakHumidityValue = breakHumidity and 127
                portParam.isRainBreak = (breakHumidity shr 7) == 1
                val date = value.substring(16, 24).toLong(16)
                val add = (((date shr 8) and 0xFFL) shl 16) or ((date and 0xFFL) shl 24) or (((date shr 16) and 0xFFL) shl 8) or (date shr 24)
                portParam.rainDelayDate = T4Date.getT4DateByParam(add and 0xFFFFFFFFL)
                if (value.length >= 28) {
                    val correction = value.substring(24, 26).toInt(16)
                    portParam.correctionFactor = if (correction > 127) correction - 256 else correction
                    val pressure = value.substring(26, 28).toInt(16)
                    portParam.pressureFactor = if (pressure > 127) pressure - 256 else pressure
                } else {
                    portParam.correctionFactor = 0
                    portParam.pressureFactor = -41
                }
                return portParam
            } catch (e: NumberFormatException) {
                return null
            }
        }

        /**
         * Parses a raw block with no DP lookup, applying the same field offsets, swaps and
         * defaults as the other parsers.
         */
        fun getPortParam(param: String): ControllerPortParam? {
            val portParam = ControllerPortParam::class.java.newInstance()
            if (param.length < 24) return null
            try {
                val duration = param.substring(0, 4).toInt(16)
                portParam.duration = ((duration shl 8) or (duration shr 8)) and 0xFFFF
                val mistTime = param.substring(4, 8).toInt(16)
                portParam.mistTime = ((mistTime shl 8) or (mistTime shr 8)) and 0xFFFF
                val mistInterval = param.substring(8, 12).toInt(16)
                portParam.mistInterval = ((mistInterval shl 8) or (mistInterval shr 8)) and 0xFFFF
                portParam.soilDevice = param.substring(12, 14).toInt(16)
                val breakHumidity = param.substring(14, 16).toInt(16)
                portParam.breakHumidityValue = breakHumidity and 127
                portParam.isRainBreak = (breakHumidity shr 7) == 1
                val date = param.substring(16, 24).toLong(16)
                // The same four-byte reversal as in the other parsers, with the terms in a
                // different order. For example, 0x44332211 gives back 0x11223344.
                val add = (((date shr 16) and 255L) shl 8) or (((date shr 8) and 255L) shl 16) or ((date and 255L) shl 24) or (date shr 24)
                portParam.rainDelayDate = T4Date.getT4DateByParam(add and 0xFFFFFFFFL)
                if (param.length >= 28) {
                    val correction = param.substring(24, 26).toInt(16)
                    portParam.correctionFactor = if (correction > 127) correction - 256 else correction
                    val pressure = param.substring(26, 28).toInt(16)
                    portParam.pressureFactor = if (pressure > 127) pressure - 256 else pressure
                } else {
                    portParam.correctionFactor = 0
                    portParam.pressureFactor = -41
                }
                return portParam
            } catch (e: NumberFormatException) {
                return null
            }
        }
    }
}
