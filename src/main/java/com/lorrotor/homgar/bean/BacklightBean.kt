/*
 * Holds a backlight schedule (on flag, night and day levels, night start and night end times) and
 * converts it to and from an eight-character hex parameter string. Encoding packs the fields into
 * one 32-bit word, with bit 0 as the on flag and fixed-width fields above it, and writes its four
 * bytes in reversed order. getBacklightByParam undoes both steps, so a string from param decodes
 * back to an equal bean when every field fits its width. The two time getters render the stored
 * hours and minutes for display, and the Parcelable methods copy the same seven fields in one
 * fixed order.
 */
package com.lorrotor.homgar.bean

import android.os.Parcel
import android.os.Parcelable
import text.StringKey
import app.text.TextManager
import com.lorrotor.homgar.api.Business

data class BacklightBean(
    var isTakeOn: Boolean = false,
    var nightLevel: Int = 0,
    var dayLevel: Int = 0,
    // 夜晚开始时间 小时 和 分钟
    var nightMinute: Int = 0,
    var nightHour: Int = 0,
    // 夜晚结束时间 小时 和 分钟
    var dayMinute: Int = 0,
    // 白天开始时间 小时
    var dayHour: Int = 0,
) : Parcelable {

    /**
     * Formats the night start from nightHour and nightMinute. With regular set it uses a 12-hour
     * clock with a morning or afternoon label from TextManager; otherwise it gives a zero-padded
     * 24-hour HH:mm, such as 07:05 for hour 7 and minute 5.
     */
    fun getNightStartTime(regular: Boolean): String {
        return if (regular) {
            // The language setting only decides whether the label goes before or after the time;
            // both branches produce the same digits.
            if (Business.languageBean.isApmStart) {
                val day = if (nightHour < 12) TextManager.getText(StringKey.DAY_MORNING) else TextManager.getText(StringKey.DAY_AFTERNOON)
                // 12-hour clock: 0 and 12 show as "12"
                val time = when {
                    nightHour == 0 -> "12"
                    // Hours map as 9 to 09, 11 to 11, 15 to 03 and 22 to 10. Any hour below 12
                    // gets the morning label, and 12 and above get the afternoon one.
                    nightHour in 10..11 -> nightHour.toString()
                    nightHour < 12 -> "0$nightHour"
                    nightHour == 12 -> "12"
                    nightHour - 12 < 10 -> "0${nightHour - 12}"
                    else -> (nightHour - 12).toString()
                }
                "$day " + time + if (nightMinute < 10) ":0$nightMinute" else ":$nightMinute"
            } else {
                val time = when {
                    nightHour == 0 -> "12"
                    nightHour in 10..11 -> nightHour.toString()
                    nightHour < 12 -> "0$nightHour"
                    nightHour == 12 -> "12"
                    nightHour - 12 < 10 -> "0${nightHour - 12}"
                    else -> (nightHour - 12).toString()
                }
                time + (if (nightMinute < 10) ":0$nightMinute" else ":$nightMinute") +
                    ' ' + (if (nightHour < 12) TextManager.getText(StringKey.DAY_MORNING) else TextManager.getText(StringKey.DAY_AFTERNOON))
            }
        } else {
            (if (nightHour < 10) "0$nightHour" else nightHour.toString()) + if (nightMinute < 10) ":0$nightMinute" else ":$nightMinute"
        }
    }

    /**
     * Uses the same formatting as getNightStartTime but reads dayHour and dayMinute, the fields
     * that hold the end of the night period.
     */
    fun getNightEndTime(regular: Boolean): String {
        return if (regular) {
            if (Business.languageBean.isApmStart) {
                val day = if (dayHour < 12) TextManager.getText(StringKey.DAY_MORNING) else TextManager.getText(StringKey.DAY_AFTERNOON)
                // 12-hour clock: 0 and 12 show as "12"
                val time = when {
                    dayHour == 0 -> "12"
                    dayHour in 10..11 -> dayHour.toString()
                    dayHour < 12 -> "0$dayHour"
                    dayHour == 12 -> "12"
                    dayHour - 12 < 10 -> "0${dayHour - 12}"
                    else -> (dayHour - 12).toString()
                }
                "$day " + time + if (dayMinute < 10) ":0$dayMinute" else ":$dayMinute"
            } else {
                val time = when {
                    dayHour == 0 -> "12"
                    dayHour in 10..11 -> dayHour.toString()
                    dayHour < 12 -> "0$dayHour"
                    dayHour == 12 -> "12"
                    dayHour - 12 < 10 -> "0${dayHour - 12}"
                    else -> (dayHour - 12).toString()
                }
                time + (if (dayMinute < 10) ":0$dayMinute" else ":$dayMinute") +
                    ' ' + (if (dayHour < 12) TextManager.getText(StringKey.DAY_MORNING) else TextManager.getText(StringKey.DAY_AFTERNOON))
            }
        } else {
            (if (dayHour < 10) "0$dayHour" else dayHour.toString()) + if (dayMinute < 10) ":0$dayMinute" else ":$dayMinute"
        }
    }

    override fun toString(): String {
        return "BacklightBean(isTakeOn=$isTakeOn, nightLevel=$nightLevel, dayLevel=$dayLevel, nightMinute=$nightMinute, nightHour=$nightHour, dayMinute=$dayMinute, dayHour=$dayHour)"
    }

    /**
     * Recomputed from the current fields on every read, so it reflects any edits made since the
     * last read.
     */
    val param: String get() {
        return getParamByBacklight(this)
    }

    /**
     * Compares all seven fields, in the same order that hashCode folds them in.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is BacklightBean) return false

        if (isTakeOn != other.isTakeOn) return false
        if (nightLevel != other.nightLevel) return false
        if (dayLevel != other.dayLevel) return false
        if (nightMinute != other.nightMinute) return false
        if (nightHour != other.nightHour) return false
        if (dayMinute != other.dayMinute) return false
        if (dayHour != other.dayHour) return false

        return true
    }

    override fun hashCode(): Int {
        var result = if (isTakeOn) 1 else 0
        result = 31 * result + nightLevel
        result = 31 * result + dayLevel
        result = 31 * result + nightMinute
        result = 31 * result + nightHour
        result = 31 * result + dayMinute
        result = 31 * result + dayHour
        return result
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Writes the flag as 1 or 0, then the six Ints. Creator reads them back in exactly this order,
     * so reordering or adding a field means changing both places.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(if (isTakeOn) 1 else 0)
        parcel.writeInt(nightLevel)
        parcel.writeInt(dayLevel)
        parcel.writeInt(nightMinute)
        parcel.writeInt(nightHour)
        parcel.writeInt(dayMinute)
        parcel.writeInt(dayHour)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<BacklightBean> = Creator()

        /**
         * Returns null unless the input is exactly eight characters, and also when a non-hex
         * character throws NumberFormatException. Example: 03000b00 parses to 0x03000B00, and the
         * byte reversal gives 0x000B0003. Decoding then yields isTakeOn true, nightLevel 1 and
         * nightHour 22, with every other field 0.
         */
        fun getBacklightByParam(param: String): BacklightBean? {
            return if (param.length != 8) {
                null
            } else {
                try {
                    val parsed = param.toLong(16)
                    // reverse the byte order of the 32-bit value
                    val value = ((((parsed shr 8) and 0xFFL) shl 16) or ((parsed and 0xFFL) shl 24) or
                        (((parsed shr 16) and 0xFFL) shl 8) or (parsed shr 24)) and 0xFFFFFFFFL
                    // Each field is masked to its width (4 bits for levels, 6 for minutes, 5 for
                    // hours), so decoded values stay within 0..15, 0..63 and 0..31, and bit 31 is
                    // never read.
                    BacklightBean().apply {
                        isTakeOn = value and 0x01L == 0x01L
                        nightLevel = ((value shr 1) and 0xFL).toInt()
                        dayLevel = ((value shr 5) and 0xFL).toInt()
                        nightMinute = ((value shr 9) and 0x3FL).toInt()
                        nightHour = ((value shr 15) and 0x1FL).toInt()
                        dayMinute = ((value shr 20) and 0x3FL).toInt()
                        dayHour = ((value shr 26) and 0x1FL).toInt()
                    }
                } catch (e: NumberFormatException) {
                    e.printStackTrace()
                    null
                }
            }
        }

        /**
         * Each field must stay within the bit range noted beside it. The fields are added rather
         * than masked, so a larger value would spill into the next field.
         */
        fun getParamByBacklight(backlightBean: BacklightBean): String {
            val takeOn = if (backlightBean.isTakeOn) 1L else 0L
            val nightLevel = backlightBean.nightLevel shl 1    // bit1-4,0-15
            val dayLevel = backlightBean.dayLevel shl 5    // bit5-8,0-15
            val nightMinute = backlightBean.nightMinute shl 9   // bit9-14, 0-59
            val nightHour = backlightBean.nightHour shl 15   // bit15-19, 0-23
            val dayMinute = backlightBean.dayMinute shl 20   // bit20-25, 0-59
            val dayHour = backlightBean.dayHour shl 26     // bit26-30,0-23

            // Adding the Long flag to the Int fields makes the sum a Long. dayHour shifted by 26
            // still fits in a positive Int for any value up to 31.
            val result = takeOn + nightLevel + dayLevel + nightMinute + nightHour + dayMinute + dayHour
            // reverse the byte order of the 32-bit value
            var hexStr = (((((result shr 8) and 0xFFL) shl 16) or ((result and 0xFFL) shl 24) or
                (((result shr 16) and 0xFFL) shl 8) or (result shr 24)) and 0xFFFFFFFFL).toString(16)
            // toString(16) drops leading zeros and writes lowercase. A bean with only the flag and
            // nightLevel 1 gives 3000000, which is padded here to 03000000.
            hexStr = transStr(hexStr, 4)

            return hexStr
        }

        /**
         * Left-pads with zeros to reqBytesCount * 2 characters. A string that is already that long
         * or longer comes back unchanged, because the padding loop then runs zero times.
         */
        private fun transStr(str: String, reqBytesCount: Int): String {
            if (str.length != reqBytesCount * 2) {
                val len = reqBytesCount * 2 - str.length
                var newString = ""
                for (i in 0 until len) {
                    newString += '0'
                }
                newString += str
                return newString
            }
            return str
        }
    }

    class Creator : Parcelable.Creator<BacklightBean> {
        override fun createFromParcel(parcel: Parcel): BacklightBean {
            // The argument order follows the constructor and matches the write order in
            // writeToParcel; a nonzero first Int becomes true.
            return BacklightBean(
                parcel.readInt() != 0,
                parcel.readInt(),
                parcel.readInt(),
                parcel.readInt(),
                parcel.readInt(),
                parcel.readInt(),
                parcel.readInt()
            )
        }

        override fun newArray(size: Int): Array<BacklightBean?> {
            return arrayOfNulls(size)
        }
    }
}
