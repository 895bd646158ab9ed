/*
 * Decodes and encodes one tariff tier as twelve hex characters: a three-byte charge in
 * ten-thousandths and a three-byte packed start and end time, both stored low byte first.
 * getTariffItemByParam and toParam use the same bit layout, and tariff exposes the charge rounded
 * to four decimal places. getStartTime and getEndTime format the times for display in 24-hour or
 * 12-hour style, with localized morning and afternoon labels.
 */
package com.lorrotor.homgar.bean

import android.os.Parcelable
import extensions.getStackTraceString
import kotlinx.parcelize.Parcelize
import app.text.Logger
import text.StringKey
import app.text.TextManager
import java.math.BigDecimal
import java.math.RoundingMode

@Parcelize
data class TariffItemBean(private var charge: Float = 0F, var startHour: Int = 0, var startMinute: Int = 0, var endHour: Int = 0, var endMinute: Int = 0): Parcelable {

    private val TAG = "TariffItemBean"

    companion object {
        /**
         * Returns null on short input or non-hex text; any characters beyond the first twelve are
         * ignored.
         */
        fun getTariffItemByParam(param: String): TariffItemBean? {
            val tariffItem = TariffItemBean()
            if (param.length < PARAM_LENGTH) {
                return null
            }
            try {
                val str1 = param.substring(0, CHARGE_PARAM_LENGTH)
                val charge = str1.toInt(16)
                // For example, "881300" reverses to 0x001388 = 5000, which is stored as 0.5.
                tariffItem.charge = BigDecimal.valueOf((((charge and 0xff00) or ((charge shr 16) or (charge shl 16))) and 0xFFFFFF).toDouble() / 10000).setScale(PRECISION, RoundingMode.HALF_UP).toFloat()
                val str2 = param.substring(CHARGE_PARAM_LENGTH, CHARGE_PARAM_LENGTH + TIME_PARAM_LENGTH)
                val time = str2.toInt(16)
                // Packed bits: 0-5 hold the start minute, 6-10 the start hour, 11-16 the end
                // minute and 17-21 the end hour.
                val fullTime = ((time and 0xFF00) or ((time shr 16) or (time shl 16))) and 0xFFFFFF
                tariffItem.startMinute = fullTime and 0x3F
                tariffItem.startHour = (fullTime shr 6) and 0x1F
                tariffItem.endMinute = (fullTime shr 11) and 0x3F
                tariffItem.endHour = (fullTime shr 17) and 0x1F
                return tariffItem
            } catch (exception: NumberFormatException) {
                Logger.logError("TariffItemBean", exception.getStackTraceString())
                return null
            }
        }

        private const val CHARGE_PARAM_LENGTH = 6
        private const val TIME_PARAM_LENGTH = 6
        const val PARAM_LENGTH = CHARGE_PARAM_LENGTH + TIME_PARAM_LENGTH
        const val PRECISION = 4
    }

    /**
     * The getter rounds the stored charge half-up to PRECISION digits, while the setter stores the
     * value as given, so toParam still truncates it.
     */
    var tariff: Float
        get() = BigDecimal(charge.toDouble()).setScale(PRECISION, RoundingMode.HALF_UP).toFloat()
        set(value) { charge = value }

    /**
     * In 12-hour mode the label plus a space is chosen first, then compared to pick the hour rule:
     * 0 shows as 12 in the morning, 12 stays 12 in the afternoon, and 13 to 23 lose 12. For
     * example, 17:05 becomes the afternoon label followed by "05:05".
     */
    fun getEndTime(is12Hour: Boolean): String {
        var time = ""
        if (!is12Hour) {
            time += if (endHour < 10) "0$endHour" else endHour.toString()
        } else {
            time += if (endHour < 12) "${TextManager.getString(StringKey.DAY_MORNING)} " else "${TextManager.getString(StringKey.DAY_AFTERNOON)} "
            // 12-hour clock: midnight and noon are shown as 12
            time += if (time == TextManager.getString(StringKey.DAY_MORNING) + " ") {
                if (endHour == 0) "12" else if (endHour >= 10) endHour.toString() else "0$endHour"
            } else {
                if (endHour == 12) "12" else {
                    val hour = endHour - 12
                    if (hour < 10) "0$hour" else hour.toString()
                }
            }
        }
        // Minutes always get two digits.
        return time + (if (endMinute < 10) ":0$endMinute" else ":$endMinute")
    }

    /**
     * Applies the same formatting as getEndTime to startHour and startMinute.
     */
    fun getStartTime(is12Hour: Boolean): String {
        var time = ""
        if (!is12Hour) {
            time += if (startHour < 10) "0$startHour" else startHour.toString()
        } else {
            time += if (startHour < 12) "${TextManager.getString(StringKey.DAY_MORNING)} " else "${TextManager.getString(StringKey.DAY_AFTERNOON)} "
            // 12-hour clock: midnight and noon are shown as 12
            time += if (time == TextManager.getString(StringKey.DAY_MORNING) + " ") {
                if (startHour == 0) "12" else if (startHour >= 10) startHour.toString() else "0$startHour"
            } else {
                if (startHour == 12) "12" else {
                    val hour = startHour - 12
                    if (hour < 10) "0$hour" else hour.toString()
                }
            }
        }
        return time + (if (startMinute < 10) ":0$startMinute" else ":$startMinute")
    }

    /**
     * Left-pads with zeros to standNum bytes of hex.
     */
    private fun String.transStr(standNum: Int): String {
        return if (length == standNum * 2) this else {
            val sb = StringBuilder()
            for (index in 0 until standNum * 2 - length) {
                sb.append('0')
            }
            sb.append(this).toString()
        }
    }

    /**
     * For example, 08:30 to 17:00 packs to 0x22021E and is written as "1e0222", and a charge of
     * 0.5 becomes "881300".
     */
    fun toParam(): String {
        var param = ""
        // charge and time are each sent as 3 bytes, low byte first
        val chargeValue = (charge * 10000).toInt()
        param += (chargeValue.and(0xff00).or(chargeValue.shr(16).or(chargeValue.shl(16))).and(0xffffff)).toString(16).transStr(3)
        val time = endMinute.shl(11).or(endHour.shl(17)).or(startMinute).or(startHour.shl(6))
        param += (0xffffff.and(time.and(0xff00).or(time.shr(16).or(time.shl(16))))).toString(16).transStr(3)
        Logger.info(TAG, "param:$param")
        return param
    }
}
