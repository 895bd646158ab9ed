/*
 * Holds one pump's run settings, converts them to and from an 18-hex-character payload, and passes
 * them between Android components as a Parcelable. Encoding writes nine bytes in this order:
 * duration as two byte-swapped bytes, soil device, humidity threshold with the rain-break flag in
 * bit 7, the rain-delay date as four byte-reversed bytes, and water-shortage detection. The
 * companion decoders read the same offsets back. For the HWS pool pump model, and for models whose
 * panelId matches the HWS pro panel model code, the payload is wrapped in or unwrapped from a
 * DpCodec map keyed by the port's dp id.
 */
package com.lorrotor.homgar.bean

import android.os.Parcel
import android.os.Parcelable
import com.lorrotor.homgar.constant.ProductModel
import com.lorrotor.homgar.utils.GlobalModelUtils
import app.text.DpCodec
import text.StringKey
import app.text.TextManager

/**
 * Duration is counted in seconds, as durationParam splits it into hours, minutes and seconds.
 * Every field is mutable, so one instance can be edited and then encoded again.
 */
data class PumpParam(
    var duration: Int = 30,
    var soilDevice: Int = 0,
    var breakHumidityValue: Int = 0,
    var isRainBreak: Boolean = false,
    var rainDelayDate: T4Date = T4Date(),
    var waterShortageDetection: Int = 0,
) : Parcelable {
    /**
     * Builds localized text such as 3725 → "1" + hour label, "2" + minute label, "5" + second
     * label. Parts that are zero or below are skipped, and when nothing remains, as for 0, the
     * result is "0" + second label.
     */
    val durationParam: String
        get() {
            val hour = duration / 60 / 60
            val minute = duration / 60 % 60
            val second = duration % 60
            val sb = StringBuilder()
            if (hour > 0) {
                sb.append(hour).append(TextManager.getString(StringKey.TIME_HOUR_S))
            }
            sb.append(if (minute > 0) minute.toString() + TextManager.getString(StringKey.TIME_MINUTE_S) else "")
            sb.append(if (second > 0) second.toString() + TextManager.getString(StringKey.TIME_SECOND_S) else "")
            var result = sb.toString()
            if (result.isEmpty()) {
                result = "0" + TextManager.getString(StringKey.TIME_SECOND_S)
            }
            return result
        }

    /**
     * Writes the fields in the same order that createFromParcel reads them, so changing one side
     * alone shifts every later value.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(this.duration)
        parcel.writeInt(this.soilDevice)
        parcel.writeInt(this.breakHumidityValue)
        parcel.writeInt(if (this.isRainBreak) 1 else 0)
        parcel.writeParcelable(this.rainDelayDate, flags)
        parcel.writeInt(this.waterShortageDetection)
    }

    override fun describeContents(): Int = 0

    fun getParam(): String {
        // Swaps the two low bytes so the low byte goes first: 300 (0x012C) becomes 0x2C01, written
        // "2c01". The mask keeps the result within 16 bits.
        val realDuration = ((duration shl 8) or (duration shr 8)) and 0xffff
        val realSoilDevice = soilDevice
        var realBreakHumidityValue = breakHumidityValue
        // Bit 7 of the humidity byte carries the rain-break flag, so 40 with rain break becomes
        // 0xA8. The threshold must stay within 0..127 to decode unchanged.
        if (isRainBreak) {
            realBreakHumidityValue = realBreakHumidityValue or 0x80
        }
        val realRainDelayDate = rainDelayDate.getParamByDate()
        var s = ""

        s += transStr(realDuration.toString(16), 2)

        s += transStr(realSoilDevice.toString(16), 1)

        s += transStr(realBreakHumidityValue.toString(16), 1)

        // Reverses the four bytes of the date value so its lowest byte comes first: 0x11223344
        // becomes "44332211".
        s += transStr(
            (((realRainDelayDate and 0xffL) shl 24 or (realRainDelayDate shr 24) or (realRainDelayDate shr 16 and 0xff shl 8) or (realRainDelayDate shr 8 and 0xff shl 16)) and 0xffffffffL).toString(
                16
            ), 4
        )
        s += transStr(waterShortageDetection.toString(16), 1)

        return s
    }

    // Left-pads the hex string with zeros to length * 2 characters
    private fun transStr(str: String, length: Int): String {
        var result = str
        // A string that is already this length or longer is returned as is and never cut, so an
        // oversized value makes the payload longer than 18 characters.
        if (str.length != length * 2) {
            val len = length * 2 - str.length
            var t = ""
            for (i in 0 until len) {
                t += "0"
            }
            result = "${t}$result"
        }
        return result
    }

    /**
     * Encodes the same payload as getParam. For the HWS models it returns DpCodec's encoding of a
     * map from the dp id, which findDpModel finds for this model, 16 and the port, to that
     * payload. Other models get the bare payload.
     */
    fun getPumpParamByPort(port: Int, modelCode: Int): String {
        val realDuration = ((duration shl 8) or (duration shr 8)) and 0xffff
        val realSoilDevice = soilDevice
        var realBreakHumidityValue = breakHumidityValue
        if (isRainBreak) {
            realBreakHumidityValue = realBreakHumidityValue or 0x80
        }
        val realRainDelayDate = rainDelayDate.getParamByDate()
        var param = ""
        param += transStr(realDuration.toString(16), 2)
        param += transStr(realSoilDevice.toString(16), 1)
        param += transStr(realBreakHumidityValue.toString(16), 1)
        param += transStr(
            (((realRainDelayDate and 0xffL) shl 24 or (realRainDelayDate shr 24) or (realRainDelayDate shr 16 and 0xff shl 8) or (realRainDelayDate shr 8 and 0xff shl 16)) and 0xffffffffL).toString(
                16
            ), 4
        )
        param += transStr(waterShortageDetection.toString(16), 1)
        val childDp =
            GlobalModelUtils.findModelByModelCode(modelCode)
        if (modelCode == ProductModel.PoolPump_HWS.modelCode || childDp?.panelId == ProductModel.AC_PANEL_PRO_HWS.modelCode.toString()) {
            // hws子设备
            DpCodec.findDpModel(
                modelCode,
                16,
                port
            )?.let {
                return DpCodec.buildDpParams(modelCode, hashMapOf(it.dpId.toString() to param), 0)
            }
            // When the port has no dp model, an empty string is returned instead of the bare
            // payload.
            return ""
        }
        return param
    }


    /**
     * Compares all six fields, with rainDelayDate compared by its own equals, matching the fields
     * that hashCode combines.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PumpParam) return false

        if (duration != other.duration) return false
        if (soilDevice != other.soilDevice) return false
        if (breakHumidityValue != other.breakHumidityValue) return false
        if (isRainBreak != other.isRainBreak) return false
        if (rainDelayDate != other.rainDelayDate) return false
        if (waterShortageDetection != other.waterShortageDetection) return false

        return true
    }

    override fun hashCode(): Int {
        var result = duration
        result = 31 * result + soilDevice
        result = 31 * result + breakHumidityValue
        result = 31 * result + (if (isRainBreak) 1 else 0)
        result = 31 * result + rainDelayDate.hashCode()
        result = 31 * result + waterShortageDetection
        return result
    }

    override fun toString(): String {
        return "PumpParam(duration=$duration, soilDevice=$soilDevice, breakHumidityValue=$breakHumidityValue, isRainBreak=$isRainBreak, rainDelayDate=$rainDelayDate, waterShortageDetection=$waterShortageDetection)"
    }

    /**
     * Maps stored codes to a signed display value: 0 stays 0, 1..10 become -10..-1 (3 → -8), and
     * any other code loses 10, so 11..20 become 1..10.
     */
    val waterShortageDetectionDisplay: Int get() {
        return when (waterShortageDetection) {
            0 -> {
                0
            }

            in 1..10 -> {
                (waterShortageDetection - 11)
            }

            else -> {
                (waterShortageDetection - 10)
            }
        }
    }

    /**
     * Inverse of waterShortageDetectionDisplay: -10..-1 are stored as 1..10 and 1..10 as 11..20,
     * so -1 → 10 → -1 round-trips. A display outside -10..10 leaves the stored value unchanged.
     */
    fun setWaterShortageDetectionDisplay(display: Int) {
        when (display) {
            0 -> waterShortageDetection = 0
            in -10..-1 -> {
                waterShortageDetection = display + 11 // -1 --.> 10
            }

            in 1..10 -> {
                waterShortageDetection = display + 10 // 1 --.> 11
            }

        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PumpParam> = object : Parcelable.Creator<PumpParam> {
            override fun createFromParcel(parcel: Parcel): PumpParam {
                // The date read from the parcel is forced non-null, so a parcel without one
                // throws.
                return PumpParam(
                    duration = parcel.readInt(),
                    soilDevice = parcel.readInt(),
                    breakHumidityValue = parcel.readInt(),
                    isRainBreak = parcel.readInt() != 0,
                    rainDelayDate = parcel.readParcelable(PumpParam::class.java.classLoader)!!,
                    waterShortageDetection = parcel.readInt()
                )
            }

            override fun newArray(size: Int): Array<PumpParam?> = arrayOfNulls(size)
        }

        /**
         * Decodes a getParam payload. It needs at least 18 characters, reads only the first 18,
         * and returns null if any field is not valid hex.
         */
        fun getPumpParam(param: String): PumpParam? {
            if (param.length < 18) return null
            try {
                val d = param.substring(0, 4)
                val duration = d.toInt(16)
                // Undoes the byte swap: "2c01" becomes 300.
                val realDuration = ((duration shl 8) or (duration shr 8)) and 0xffff

                val soilDevice = param.substring(4, 6).toInt(16)

                val humidityData = param.substring(6, 8).toInt(16)
                // The low seven bits give the threshold and bit 7 gives the rain-break flag, so
                // 0xA8 → 40 with rain break.
                val humidityBreakVal = humidityData and 0x7f
                val isRainFall = humidityData shr 7 == 1

                val rainFallParam = param.substring(8, 16).toLong(16)
                val reversalRain =
                    (rainFallParam shr 24 or (rainFallParam shl 24) or (rainFallParam and 0xff0000 shr 8) or (rainFallParam and 0x00ff00 shl 8)) and 0xffffffffL

                val rainFall = T4Date.getT4DateByParam(reversalRain)
                val waterShortageDetection = param.substring(16, 18).toInt(16)

                return PumpParam(
                    realDuration,
                    soilDevice,
                    humidityBreakVal,
                    isRainFall,
                    rainFall,
                    waterShortageDetection
                )
            } catch (e: NumberFormatException) {
            }
            return null
        }

        fun getPumpPortParam(param: String, modelCode: Int, port: Int): PumpParam? {
            // Relies on the no-argument constructor that Kotlin generates when every constructor
            // parameter has a default. Each field is then filled in as it is decoded.
            val instance = PumpParam::class.java.newInstance()
            if (param.length < 18) return null
            try {
                val model = GlobalModelUtils.findModelByModelCode(modelCode)
                var tempParam: String = param
                // For HWS models, the earlier length check applies to the still-wrapped string.
                // The value under the port's dp id is then used, or the whole string when that key
                // is absent. A missing dp model, or an extracted value under 18 characters, gives
                // null.
                if (modelCode == ProductModel.PoolPump_HWS.modelCode || model?.panelId == ProductModel.AC_PANEL_PRO_HWS.modelCode.toString()) {
                    DpCodec.findDpModel(modelCode, 16, port)?.let {
                        tempParam = DpCodec.parseParams(param)[it.dpId.toString()] as String? ?: param
                        if (tempParam.length < 18) return null
                    } ?: return null
                }
                val d = tempParam.substring(0, 4)
                val duration = d.toInt(16)
                val realDuration = ((duration shl 8) or (duration shr 8)) and 0xffff

                instance.duration = realDuration

                val soilDevice = tempParam.substring(4, 6).toInt(16)
                instance.soilDevice = soilDevice

                val humidityData = tempParam.substring(6, 8).toInt(16)
                val humidityBreakVal = humidityData and 0x7f

                instance.breakHumidityValue = humidityBreakVal
                val isRainFall = humidityData shr 7 == 1

                instance.isRainBreak = isRainFall

                val rainFallParam = tempParam.substring(8, 16).toLong(16)
                val reversalRain =
                    (rainFallParam shr 24 or (rainFallParam shl 24) or (rainFallParam and 0xff0000 shr 8) or (rainFallParam and 0x00ff00 shl 8)) and 0xffffffffL

                val rainFall = T4Date.getT4DateByParam(reversalRain)
                instance.rainDelayDate = rainFall
                val waterShortageDetection = tempParam.substring(16, 18).toInt(16)

                instance.waterShortageDetection = waterShortageDetection
                return instance

            } catch (e: NumberFormatException) {
            }
            // Reached only after a NumberFormatException, and the partly filled instance is
            // discarded.
            return null
        }
    }
}
