/*
 * Holds one device alarm's settings and converts them to and from an 8-hex-digit code, which
 * stores a 32-bit bit field with its bytes reversed. A list of alarms becomes one concatenated
 * string of these codes. getAlarmsByParam splits a string into 8-character chunks and decodes each
 * through getAlarmByParam; getParamByAlarms and the param property go the other way through
 * getParamByAlarmBean. The display getters turn the fields into localized text through
 * TextManager. canTakeOn checks whether a one-time alarm is still in the future using the clock
 * offset and home time zone held in Business. The Parcelable code carries only the constructor
 * fields.
 */
package com.lorrotor.homgar.bean

import android.os.Parcel
import android.os.Parcelable
import com.lorrotor.homgar.api.Business
import java.util.Calendar
import java.util.TimeZone
import app.text.DateFormatter
import text.StringKey
import app.text.TextManager

/**
 * Defaults give an enabled alarm at 08:00, REPEAT_CUSTOM on all seven days, with a ten-minute
 * snooze. month is 1-based and year is the full year; repeatDay holds seven flags, index 0 for
 * Sunday, as both the codec and repeatTime read them.
 */
data class AlarmBean(
    var isTakeOn: Boolean = true,
    var repeatMode: Int = REPEAT_CUSTOM,
    var snoozeMode: Int = SNOOZE_TYPE_TEN,
    var year: Int = 0,
    var month: Int = 0,
    var day: Int = 0,
    var hour: Int = 8,
    var minute: Int = 0,
    var repeatDay: Array<Boolean> = arrayOf(true, true, true, true, true, true, true)
) : Parcelable {

    /**
     * Position of this alarm's 8-character chunk in the device string, set by getAlarmsByParam or
     * the secondary constructor; it is neither encoded nor parceled.
     */
    var alarmIndex = 0
    var MID: String = ""
    // The same MID as the Kotlin callers read it (plan.mid).
    var mid: String get() = MID; set(value) { MID = value }
    var iotId: String = ""
    var addr = 1

    // An alarm by its number and on state, as SubDevice.getAlarms builds them.
    constructor(alarmIndex: Int, isTakeOn: Boolean) : this(isTakeOn) {
        this.alarmIndex = alarmIndex
    }


    /**
     * Any repeating mode can always be enabled; a one-time alarm only while its moment is still
     * ahead. Current time is the device clock plus Business.apiTimeDiff counted in seconds, and a
     * missing home counts as zone offset 0.
     */
    fun canTakeOn(): Boolean {
        if (repeatMode != REPEAT_ONCE) {
            return true
        }
        val cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        // The date is read as UTC wall time at second 59 (Calendar months are zero-based).
        // Subtracting the home zoneOffset in minutes then gives the real instant: with offset 480,
        // an 08:00 alarm becomes 00:00:59 UTC.
        cal.set(this.year, this.month - 1, this.day, this.hour, this.minute, 59)
        val currentTime = System.currentTimeMillis() + 1000 * Business.apiTimeDiff
        val limitTime = cal.timeInMillis - 60 * 1000 * (Business.mHome?.zoneOffset ?: 0)
        return currentTime < limitTime
    }

    val repeatTime: String
        get() = when (repeatMode) {
            // Only the date fields are set, so this Calendar keeps the device zone and the current
            // time of day.
            REPEAT_ONCE ->
                DateFormatter.formatDateTime(
                    Business.mHome?.dateFormat,
                    Calendar.getInstance().apply {
                        set(year, month - 1, day)
                    }.time.time,
                    true
                )

            REPEAT_WEEKDAYS -> {
                TextManager.getText(StringKey.PLAN_SETTINGS_REPEAT_WEEKDAYS)
            }

            REPEAT_WEEKEND ->{
                TextManager.getText(StringKey.PLAN_SETTINGS_REPEAT_WEEKEND)
            }

            REPEAT_CUSTOM_EVERYDAY ->{
                TextManager.getText(StringKey.PLAN_SETTINGS_REPEAT_EVERYDAY)
            }

            // Custom days that match a named pattern reuse its label: all seven give everyday,
            // exactly Monday to Friday give weekdays, and exactly Saturday plus Sunday give
            // weekend.
            REPEAT_CUSTOM -> {
                var isEveryDay = true
                var isWeekDay = true
                var isWeekend = true

                // Index 0 is Sunday, 1..5 are Monday..Friday, 6 is Saturday
                for (index in 0 until 7) {
                    if (!repeatDay[index])
                        isEveryDay = false
                    if (repeatDay[index] && index in 1..5)
                        isWeekend = false
                    if (!repeatDay[index] && index in 1..5)
                        isWeekDay = false
                    if (!repeatDay[index] && (index == 0 || index == 6))
                        isWeekend = false
                    if (repeatDay[index] && (index == 0 || index == 6))
                        isWeekDay = false
                }

                if (isEveryDay) {
                    TextManager.getText(StringKey.PLAN_SETTINGS_REPEAT_EVERYDAY)
                } else if (isWeekDay) {
                    TextManager.getText(StringKey.PLAN_SETTINGS_REPEAT_WEEKDAYS)
                } else if (isWeekend) {
                    TextManager.getText(StringKey.PLAN_SETTINGS_REPEAT_WEEKEND)
                } else {
                    // Otherwise the chosen days are listed Monday first and Sunday last, joined by
                    // commas with no space; with no day chosen the result is an empty string.
                    var repeatString = ""

                    if (repeatDay[1]) {
                        repeatString += (if (repeatString.isEmpty()) "" else ",") +
                                TextManager.getText(StringKey.WEEK_MONDAY_S)
                    }
                    if (repeatDay[2]) {
                        repeatString += (if (repeatString.isEmpty()) "" else ",") +
                                TextManager.getText(StringKey.WEEK_TUESDAY_S)
                    }
                    if (repeatDay[3]) {
                        repeatString += (if (repeatString.isEmpty()) "" else ",") +
                                TextManager.getText(StringKey.WEEK_WEDNESDAY_S)
                    }
                    if (repeatDay[4]) {
                        repeatString += (if (repeatString.isEmpty()) "" else ",") +
                                TextManager.getText(StringKey.WEEK_THURSDAY_S)
                    }
                    if (repeatDay[5]) {
                        repeatString += (if (repeatString.isEmpty()) "" else ",") +
                                TextManager.getText(StringKey.WEEK_FRIDAY_S)
                    }
                    if (repeatDay[6]) {
                        repeatString += (if (repeatString.isEmpty()) "" else ",") +
                                TextManager.getText(StringKey.WEEK_SATURDAY_S)
                    }
                    if (repeatDay[0]) {
                        repeatString += (if (repeatString.isEmpty()) "" else ",") +
                                TextManager.getText(StringKey.WEEK_SUNDAY_S)
                    }
                    repeatString
                }
            }

            else -> TextManager.getText(StringKey.PLAN_SETTINGS_REPEAT_ONCE)
        }

    /**
     * Joins the number and the minute label with no space, e.g. "10" plus the label for
     * SNOOZE_TYPE_TEN; an unknown mode shows the same text as SNOOZE_TYPE_OFF.
     */
    val snoozeStr: String
        get() {
            val minute = TextManager.getText(StringKey.TIME_MINUTE_S)
            when (snoozeMode) {
                SNOOZE_TYPE_OFF -> return TextManager.getText(StringKey.DEVICE_BAT_NONE)
                SNOOZE_TYPE_FIVE -> return "5" + minute
                SNOOZE_TYPE_TEN -> return "10" + minute
                SNOOZE_TYPE_FIFTEEN -> return "15" + minute
                SNOOZE_TYPE_TWENTY -> return "20" + minute
            }
            return TextManager.getText(StringKey.DEVICE_BAT_NONE)
        }

    /**
     * Gives HH:mm, or with isAmPm a morning or afternoon label, a space and a 12-hour value. Hour
     * 15 minute 5 gives the afternoon label then 03:05, hour 0 shows as 12, and hour 7 minute 5
     * without AM/PM gives 07:05.
     */
    fun getStartTime(isAmPm: Boolean): String {
        var result = ""
        result += if (!isAmPm) {
            if (hour < 10) StringBuilder().append('0').append(hour).toString() else hour.toString()
        } else {
            var hourString =
                if (hour < 12) TextManager.getText(StringKey.DAY_MORNING) + ' ' else TextManager.getText(
                    StringKey.DAY_AFTERNOON
                ) + ' '
            // The half of the day is found again by comparing the built prefix with the morning
            // label.
            hourString += if (hourString == TextManager.getText(StringKey.DAY_MORNING) + " ") {
                if (hour == 0) "12" else if (hour >= 10) hour.toString() else StringBuilder().append(
                    '0'
                ).append(hour).toString()
            } else {
                // Afternoon hours 12 to 23 become 12, 01 to 09, 10 and 11.
                if (hour == 12) "12" else if (hour - 12 < 10) "0" + (hour - 12) else (hour - 12).toString()
            }
            hourString
        }
        result += if (minute < 10) ":0$minute" else ":$minute"
        return result
    }

    val param: String
        get() = getParamByAlarmBean(this)

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Writes the constructor fields in declaration order, then the array length and one int per
     * day; CREATOR must read them back in exactly this order. alarmIndex, MID, iotId and addr are
     * not written, so an unparceled copy has their defaults.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(if (isTakeOn) 1 else 0)
        parcel.writeInt(repeatMode)
        parcel.writeInt(snoozeMode)
        parcel.writeInt(year)
        parcel.writeInt(month)
        parcel.writeInt(day)
        parcel.writeInt(hour)
        parcel.writeInt(minute)
        parcel.writeInt(repeatDay.size)
        for (value in repeatDay) {
            parcel.writeInt(if (value) 1 else 0)
        }
    }

    companion object {
        const val REPEAT_ONCE: Int = 0
        const val REPEAT_CUSTOM: Int = 1
        const val REPEAT_CUSTOM_EVERYDAY: Int = 2
        const val REPEAT_WEEKDAYS: Int = 3
        const val REPEAT_WEEKEND: Int = 4
        const val SNOOZE_TYPE_OFF: Int = 0
        const val SNOOZE_TYPE_FIVE: Int = 1
        const val SNOOZE_TYPE_TEN: Int = 2
        const val SNOOZE_TYPE_FIFTEEN: Int = 3
        const val SNOOZE_TYPE_TWENTY: Int = 4

        // Left-pads the hex string with zeros to padding * 2 characters
        private fun transStr(src: String, padding: Int): String {
            var src = src
            // A string already longer than the target comes back unchanged, since leftNum is then
            // negative and the loop runs zero times.
            if (src.length != padding * 2) {
                val leftNum = padding * 2 - src.length
                for (j in 0 until leftNum) src = "0$src"
            }
            return src
        }

        // An alarm is 8 hex digits holding a 32-bit value in reversed byte order
        fun getAlarmByParam(param: String): AlarmBean? {
            // Any length other than 8, or non-hex text caught below, yields null.
            if (param.length != 8) return null
            try {
                val temp = param.toLong(16)

                // Swaps the four bytes, undoing the order produced by getParamByAlarmBean, so the
                // flags land in the low bits.
                val cache = ((temp shr 8) and 0xff).shl(16) or
                        ((temp and 0xff).shl(24)) or
                        ((temp shr 16) and 0xff).shl(8) or
                        (temp shr 24) and 0xFFFFFFFFL

                // From bit 0: the enable flag, one repeat-mode bit, three snooze bits, then minute
                // in bits 6-11 and hour in bits 12-16.
                val ableBit = (cache and 1L).toInt()
                val modeBit = ((cache shr 1) and 1L).toInt()
                val snoozeMode = ((cache shr 2) and 7L).toInt()


                val mInfo = AlarmBean()
                mInfo.isTakeOn = ableBit == 1
                // Only one bit is read, so a decoded alarm is always REPEAT_ONCE or REPEAT_CUSTOM.
                mInfo.repeatMode = modeBit
                mInfo.snoozeMode = snoozeMode

                // A one-time alarm also keeps day in bits 17-21, month in 22-25 and years after
                // 2020 in 26-31, so years 2020 to 2083 fit.
                if (mInfo.repeatMode == REPEAT_ONCE) {
                    val min = ((cache shr 6) and 63L).toInt()
                    mInfo.minute = min

                    val hour = ((cache shr 12) and 31L).toInt()
                    mInfo.hour = hour

                    val day = ((cache shr 17) and 31L).toInt()
                    mInfo.day = day

                    val month = ((cache shr 22) and 15L).toInt()
                    mInfo.month = month

                    val year = ((cache shr 26) and 63L).toInt()
                    mInfo.year = year + 2020
                } else {
                    val min = ((cache shr 6) and 63L).toInt()
                    mInfo.minute = min

                    val hour = ((cache shr 12) and 31L).toInt()
                    mInfo.hour = hour

                    // A repeating alarm keeps one flag per day in bits 24-30, with Sunday at bit
                    // 24.
                    for (i in 0..6) {
                        val day = ((cache shr (24 + i)) and 1L).toInt()
                        mInfo.repeatDay[i] = day == 1
                    }
                }
                return mInfo
            } catch (e: NumberFormatException) {
                e.printStackTrace()
            }
            return null
        }

        fun getAlarmsByParam(mParams: String): ArrayList<AlarmBean> {
            val mList = ArrayList<AlarmBean>()
            // Trailing characters short of a full 8 are ignored. A chunk that fails to decode is
            // skipped, but later alarms keep their chunk position as alarmIndex, so the indices
            // can have gaps.
            val size = mParams.length / 8
            for (index in 0 until size) {
                try {
                    getAlarmByParam(mParams.substring(
                        index * 8,
                        (index + 1) * 8
                    ))?.let { alarm ->
                        alarm.alarmIndex = index
                        mList.add(alarm)
                    }
                } catch (e: IndexOutOfBoundsException) {
                    e.printStackTrace()
                }
            }
            return mList
        }

        fun getParamByAlarmBean(item:AlarmBean): String {
            // Packs the fields into the layout getAlarmByParam reads; values are added, not
            // masked, so each must stay within its bit width.
            var bin = ((if (item.isTakeOn) 1L else 0L) shl 0) +
                    (item.repeatMode shl 1) +
                    (item.snoozeMode shl 2)

            if (item.repeatMode == REPEAT_ONCE) {
                bin += (item.minute shl 6) +
                        (item.hour shl 12) +
                        (item.day shl 17) +
                        (item.month shl 22) +
                        ((item.year - 2020) shl 26)
            } else {
                bin += (item.minute shl 6) + (item.hour shl 12)
                // Day k sets bit 24 + k.
                for (k in item.repeatDay.indices) {
                    if (item.repeatDay[k]) {
                        bin += 1L shl (k + 24)
                    }
                }
            }
            val temp = bin and 0xFFFFFFFF
            // Example: enabled, REPEAT_CUSTOM, ten-minute snooze, 07:30, Monday only gives bin
            // 0x0200778B; reversing its bytes gives 0x8B770002, written "8b770002" in lowercase by
            // toString(16).
            val cache = ((temp and 0xff) shl 24) or
                    (((temp shr 8) and 0xff) shl 16) or
                    (((temp shr 16) and 0xff) shl 8) or
                    (temp shr 24) and 0xFFFFFFFF

            // Pads with leading zeros to 8 digits, because a small low byte moved to the top
            // leaves fewer hex digits.
            return transStr(cache.toString(16), 4)
        }

        /**
         * An empty list gives an empty string.
         */
        fun getParamByAlarms(mList: ArrayList<AlarmBean>): String {
            var mParams = ""
            for (index in mList.indices) {
                mParams += getParamByAlarmBean(mList[index])
            }
            return mParams
        }

        @JvmField
        val CREATOR = object : Parcelable.Creator<AlarmBean> {
            override fun createFromParcel(parcel: Parcel): AlarmBean {
                // Reads in the order writeToParcel writes; the array is sized by the stored count.
                return AlarmBean(
                    parcel.readInt() != 0,
                    parcel.readInt(),
                    parcel.readInt(),
                    parcel.readInt(),
                    parcel.readInt(),
                    parcel.readInt(),
                    parcel.readInt(),
                    parcel.readInt(),
                    Array(parcel.readInt()) { parcel.readInt() != 0 }
                )
            }

            override fun newArray(size: Int): Array<AlarmBean?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * Prints repeatDay's contents, where the generated data class toString would show only an
     * array reference.
     */
    override fun toString(): String {
        return "AlarmBean(isTakeOn=${isTakeOn}, repeatMode=${repeatMode}, snoozeMode=${snoozeMode}, " +
                "year=${year}, month=${month}, day=${day}, hour=${hour}, minute=${minute}, " +
                "repeatDay=${repeatDay.contentToString()})"
    }


}
