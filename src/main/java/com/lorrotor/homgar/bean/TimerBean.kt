/*
 * TimerBean holds one timer plan (start time, on/off mode, repeat rule, weekday set and port) and
 * converts it to and from a packed 32-bit word sent as 8 hex characters. The companion encodes
 * with getParamByTimer/getParamByTimers and decodes with getTimerByParam/getTimersByParam, which
 * set timerIndex from each entry's position in the comma-separated list. canTakeOn and canExecute
 * check the plan against the current clock or a T4Date, and the display helpers build localized
 * strings through TextManager. The Parcelable write order must stay identical to the CREATOR read
 * order.
 */
package com.lorrotor.homgar.bean

import android.os.Parcel
import android.os.Parcelable
import app.text.DateFormatter
import app.text.Logger
import text.StringKey
import app.text.TextManager
import com.lorrotor.homgar.api.Business
import java.util.Calendar
import java.util.Date

/**
 * The year is stored as an offset from 2020, and month is 1-based, since getRepeatTime subtracts 1
 * for Calendar. In repeatDay, index 0 is Sunday and index 6 is Saturday, as both canExecute and
 * getRepeatTime read it.
 */
data class TimerBean(
    var isTakeOn: Boolean = true,
    var year : Int = 0,
    var month : Int = 0,
    var day : Int = 0,
    var hour : Int = 8,
    var minute : Int = 0,
    var mode : Int = 0,
    var repeatMode : Int = 1,
    var repeatDay : Array<Boolean> = Array(7){false},
    var port : Int = 1
) : Parcelable{
    // This is the position of the entry in the decoded comma list, and getPositionName shows it.
    // It is not parceled, compared or hashed, so it resets to 0 after a Parcel round trip.
    var timerIndex : Int = 0
    // MID, iotId and addr are kept out of equals, hashCode, toString and the Parcel, so two timers
    // on different devices can still compare equal.
    var MID = ""
    // The same MID as the Kotlin callers read it (plan.mid).
    var mid: String get() = MID; set(value) { MID = value }
    var iotId = ""
    var addr = 1

    // This returns true only when the timer's minute of day is at or after the given time's and
    // the repeat rule matches that day. For example, a timer at 8:30 (510) against 8:15 (495) goes
    // on to the rule check, but against 8:31 (511) it returns false.
    fun canExecute(date: T4Date): Boolean{
        if (hour * 60 + minute >= date.hour * 60 + date.minute){
            return when(repeatMode){
                // The stored year offset has 2020 added back before it is compared with the full
                // year in T4Date.
                REPEAT_ONCE -> date.year == year + 2020 && date.month == month && date.date == day
                REPEAT_EVERYDAY -> true
                // Odd and even refer to the day of the month, not the weekday.
                REPEAT_ODD_DAY -> date.date % 2 == 1
                REPEAT_EVEN_DAY -> date.date % 2 == 0
                REPEAT_CUSTOM -> {
                    val calendar = Calendar.getInstance()
                    // Here dayTimeStamp is treated as milliseconds and read in the device's
                    // default time zone.
                    calendar.time = Date(date.dayTimeStamp)
                    val realDeviceDayOfWeek = calendar.get(Calendar.DAY_OF_WEEK)
                    // Calendar.DAY_OF_WEEK runs from SUNDAY=1 to SATURDAY=7, so subtracting 1
                    // gives the Sunday-first index used by repeatDay.
                    repeatDay[realDeviceDayOfWeek -1]
                }else -> false
            }
        }else{
            return false
        }
    }

    // Only one-time timers can expire. The run moment is built from the stored fields with the
    // minute plus 1 and the year plus 2020, and its timeStamp is treated as seconds. That moment
    // is compared with the local clock shifted by Business.apiTimeDiff seconds, and the method
    // returns false once the moment has been reached.
    fun canTakeOn(): Boolean{
        if (repeatMode == REPEAT_ONCE) {
            val T4VersionTimeStamp = T4Date(0, minute + 1, hour, day, month, year + 2020).timeStamp
            return !((System.currentTimeMillis() + (Business.apiTimeDiff * 1000)) >= (T4VersionTimeStamp * 1000))
        }
        return true
    }

    // Any mode value other than MODE_OFF is shown as on.
    fun getModeName() = if (mode == MODE_OFF) TextManager.getText(StringKey.STATE_OFF) else TextManager.getText(StringKey.STATE_ON)

    // The result is the list title, then an optional space, then a label for timerIndex 0..7. Any
    // other index gives an empty label, so only the title (and the space) remain.
    fun getPositionName(): String{
        val stringBuffer = StringBuffer()
        stringBuffer.append(TextManager.getText(StringKey.TIMER_LIST_TITLE))
        val positionName = when(timerIndex + 1){
            1 -> TextManager.getText(StringKey.PLAN_INDEX_1)
            2 -> TextManager.getText(StringKey.PLAN_INDEX_2)
            3 -> TextManager.getText(StringKey.PLAN_INDEX_3)
            4 -> TextManager.getText(StringKey.PLAN_INDEX_4)
            5 -> TextManager.getText(StringKey.PLAN_INDEX_5)
            6 -> TextManager.getText(StringKey.PLAN_INDEX_6)
            7 -> TextManager.getText(StringKey.PLAN_INDEX_7)
            8 -> TextManager.getText(StringKey.PLAN_INDEX_8)else -> ""
        }
        // Some languages join the words without a space, and languageBean decides which applies.
        if (Business.languageBean.needSpace){
            stringBuffer.append(" ")
        }
        stringBuffer.append(positionName)

        return stringBuffer.toString()
    }

    fun getRepeatTime(): String{
        return when (repeatMode) {
            REPEAT_ONCE -> {
                val calendar = Calendar.getInstance()
                // Calendar months are 0-based, hence month - 1. set(y, m, d) leaves the hour and
                // minute at the current clock values.
                calendar.set(year + 2020, month - 1, day)
                val timeStamp = calendar.time.time
                DateFormatter.formatDateTime(Business.mHome?.dateFormat,timeStamp, true)
            }
            REPEAT_EVERYDAY -> TextManager.getText(StringKey.PLAN_SETTINGS_REPEAT_EVERYDAY)
            REPEAT_ODD_DAY -> TextManager.getText(StringKey.PLAN_SETTINGS_REPEAT_ODD_DAY)
            REPEAT_EVEN_DAY -> TextManager.getText(StringKey.PLAN_SETTINGS_REPEAT_EVEN_DAY)
            REPEAT_CUSTOM -> {
                var repeatDayStr = ""
                // Days are listed Monday first, and Sunday (index 0) is appended last, separated
                // by commas. If no day is selected, the result is an empty string.
                if (repeatDay[1]) {
                    repeatDayStr += if (repeatDayStr.isEmpty()) TextManager.getText(StringKey.WEEK_MONDAY_S)
                    else "," + TextManager.getText(StringKey.WEEK_MONDAY_S)
                }
                if (repeatDay[2]) {
                    repeatDayStr += if (repeatDayStr.isEmpty()) TextManager.getText(StringKey.WEEK_TUESDAY_S)
                    else "," + TextManager.getText(StringKey.WEEK_TUESDAY_S)
                }
                if (repeatDay[3]) {
                    repeatDayStr += if (repeatDayStr.isEmpty()) TextManager.getText(StringKey.WEEK_WEDNESDAY_S)
                    else "," + TextManager.getText(StringKey.WEEK_WEDNESDAY_S)
                }
                if (repeatDay[4]) {
                    repeatDayStr += if (repeatDayStr.isEmpty()) TextManager.getText(StringKey.WEEK_THURSDAY_S)
                    else "," + TextManager.getText(StringKey.WEEK_THURSDAY_S)
                }
                if (repeatDay[5]) {
                    repeatDayStr += if (repeatDayStr.isEmpty()) TextManager.getText(StringKey.WEEK_FRIDAY_S)
                    else "," + TextManager.getText(StringKey.WEEK_FRIDAY_S)
                }
                if (repeatDay[6]) {
                    repeatDayStr += if (repeatDayStr.isEmpty()) TextManager.getText(StringKey.WEEK_SATURDAY_S)
                    else "," + TextManager.getText(StringKey.WEEK_SATURDAY_S)
                }
                if (repeatDay[0]) {
                    repeatDayStr += if (repeatDayStr.isEmpty()) TextManager.getText(StringKey.WEEK_SUNDAY_S)
                    else "," + TextManager.getText(StringKey.WEEK_SUNDAY_S)
                }
                repeatDayStr
            }
            else -> TextManager.getText(StringKey.PLAN_SETTINGS_REPEAT_ONCE)
        }
    }

    // Without a period, the hour is zero-padded in 24-hour form, e.g. "08:05". With a period, the
    // hour maps to 12-hour form: hour 0 gives "12", hour 12 gives "12", and hour 13 gives "01".
    fun getStartTime(showPeriod: Boolean): String{
        var startHourStr = ""
        if (!showPeriod) {
            startHourStr += if (hour < 10) "0$hour" else hour.toString()
        } else {
            startHourStr += (if (hour < 12) TextManager.getText(StringKey.DAY_MORNING) else TextManager.getText(StringKey.DAY_AFTERNOON)) + ' '
            // Morning is detected by comparing the text built so far with the morning label plus
            // its trailing space.
            startHourStr += if (startHourStr == "${TextManager.getText(StringKey.DAY_MORNING)} ") {//is morning
                if (hour == 0) {
                    "12"
                } else {
                    if (hour < 10) "0$hour" else hour.toString()
                }
            } else {
                if (hour == 12) {
                    "12"
                } else {
                    val transHour = hour - 12
                    if (transHour < 10) "0$transHour" else transHour.toString()
                }
            }
        }
        // The minute is always two digits, so 5 becomes ":05".
        startHourStr += if (minute < 10) ":0$minute" else ":$minute"
        return startHourStr
    }

    // Written by hand so that repeatDay prints its contents instead of an array reference.
    override fun toString() : String {
        return "TimerBean(isTakeOn=$isTakeOn, year=$year, month=$month, day=$day, hour=$hour, minute=$minute, mode=$mode, repeatMode=$repeatMode, repeatDay=${repeatDay.contentToString()}, port=$port)"
    }

    override fun describeContents(): Int = 0

    companion object{
        const val MODE_OFF = 0
        const val MODE_ON = 1

        /**
         * These values are packed into the three repeat-mode bits by getParamByTimer.
         */
        const val REPEAT_ONCE = 0
        const val REPEAT_EVERYDAY = 1
        const val REPEAT_ODD_DAY = 2
        const val REPEAT_EVEN_DAY = 3
        const val REPEAT_CUSTOM = 4

        // left-pads the hex string with '0' to byteCount bytes
        private fun transStr(str: String, byteCount: Int): String{
            // Pads the string on the left with '0' to byteCount*2 characters. A string that is
            // already longer makes the count negative, so the loop does not run and the string is
            // returned unchanged.
            var realStr = str
            if (realStr.length!= byteCount * 2){
                val i = byteCount * 2 - str.length
                var res = ""
                for (j in 0 until i) {
                    res += '0'
                }
                realStr = res + realStr
            }
            return realStr
        }

        /**
         * Bit layout: bit 0 isTakeOn, bits 1-3 repeatMode, bit 4 mode, bits 6-11 minute and bits
         * 12-16 hour. One-time timers add day in bits 17-21, month in bits 22-25 and year in bits
         * 26-31, while custom timers put weekdays 0..6 in bits 25-31. For example, on, everyday,
         * mode on, 8:30 gives 1+2+16+1920+32768 = 0x8793, and the bytes are then swapped to
         * 0x93870000.
         */
        fun getParamByTimer(timer: TimerBean): String{
            val builder = StringBuilder()
            // Each shift is done in Int and then added to the Long.
            var aim : Long = (if (timer.isTakeOn) 1L else 0L) + (timer.repeatMode shl 1) + (timer.mode shl 4) + (timer.minute shl 6) + (timer.hour shl 12)
            if (timer.repeatMode == REPEAT_ONCE) {
                aim += (timer.day shl 17) + (timer.month shl 22) + (timer.year shl 26)
            } else if (timer.repeatMode == REPEAT_CUSTOM) {
                val weekFormatList = timer.repeatDay
                for (i in weekFormatList.indices){
                    if (weekFormatList[i]){
                        aim += 0x1L shl (i + 25)
                    }
                }
            }
            // With a year offset of 32 or more, year shl 26 overflows to a negative Int, which is
            // sign-extended into the Long. This mask keeps only the low 32 bits.
            aim = aim.and(0xFFFFFFFF)

            // reverse the byte order of the 32-bit word
            aim = ((aim.and(0xFF)) shl 24) + ((aim.and(0xFF00)) shl 8) +
                    ((aim.and(0xFF0000)) shr 8) + ((aim.and(0xFF000000L)) shr 24)

            aim = aim.and(0xFFFFFFFF)

            // toString(16) drops leading zeros, so 0x93 becomes "93" and is padded to "00000093".
            builder.append(transStr(aim.toString(16), 4))

            return builder.toString()
        }

        /**
         * Entries are joined with commas and there is no trailing comma. An empty list gives "".
         */
        fun getParamByTimers(timers: ArrayList<TimerBean>): String{
            val builder = StringBuilder()
            for (i in timers.indices){
                val timerParam = getParamByTimer(timers[i])
                if (i == timers.size - 1) builder.append(timerParam)
                else builder.append("$timerParam,")
            }
            return builder.toString()
        }

        /**
         * This decodes a single entry. It returns null when the input is empty, has more than one
         * comma entry, or has an entry shorter than 8 characters. Only the first 8 characters are
         * read, and a non-hex character makes toLong throw NumberFormatException.
         */
        fun getTimerByParam(param: String, port: Int): TimerBean? {
            var timerBean: TimerBean? = null
            if (param.isEmpty()) return timerBean
            val timers = param.split(",")
            if (timers.size > 1){
                Logger.logError("getPlansByParam", "参数错误")
                return timerBean
            }
            for (i in timers.indices){
                val timer = timers[i]
                if (timer.length < 8) continue
                timerBean = TimerBean(port= port)
                timerBean.port = port
                // The same byte swap as the encoder is applied, so "93870000" becomes 0x8793
                // again.
                val timerSub = timer.substring(0, 8).toLong(16)
                // reverse the byte order of the 32-bit word
                val timerNumber = ((((timerSub shr 8) and 0xFF) shl 16) or ((timerSub and 0xFF) shl 24) or
                        (((timerSub shr 16) and 0xFF) shl 8) or (timerSub shr 24)) and 0xFFFFFFFFL

                timerBean.apply {
                    isTakeOn = timerNumber and 1L == 1L
                    // Three bits can decode values 5-7, which match no REPEAT constant, so
                    // canExecute returns false for them. The fields that belong to the other mode
                    // keep their constructor defaults.
                    repeatMode = ((timerNumber shr 1) and 0x7).toInt()
                    mode = ((timerNumber shr 4) and 0x1).toInt()
                    minute = ((timerNumber shr 6) and 0x3F).toInt()
                    hour = ((timerNumber shr 12) and 0x1F).toInt()

                    if (repeatMode == REPEAT_ONCE) {
                        day = ((timerNumber shr 17) and 0x1F).toInt()
                        month = ((timerNumber shr 22) and 0xF).toInt()
                        year = ((timerNumber shr 26) and 0x3F).toInt()
                    } else if (repeatMode == REPEAT_CUSTOM) {
                        val weekFormatList = repeatDay
                        for (j in weekFormatList.indices){
                            // The weekday bits 25-31 overlap the year and month bits, which is why
                            // only one set is read, chosen by repeatMode.
                            weekFormatList[j] = ((timerNumber shr (j + 25)) and 0x1) == 1L
                        }
                    }
                    // Because input with more than one entry is rejected, i is 0 here.
                    timerIndex = i
                }
            }
            return timerBean
        }

        /**
         * Entries that are too short are skipped but still use up an index. For example, in
         * "93870000,,93870000" the second timer gets timerIndex 2, which keeps labels aligned with
         * the device's slots.
         */
        fun getTimersByParam(param: String, port: Int): ArrayList<TimerBean>?{
            if (param.isEmpty()) return null
            val timerBeanList = ArrayList<TimerBean>()
            val timers = param.split(",")
            for (i in timers.indices){
                val timer = timers[i]
                if (timer.length < 8) continue
                val timerBean = TimerBean(port= port)
                timerBean.port = port
                val timerSub = timer.substring(0, 8).toLong(16)
                // reverse the byte order of the 32-bit word
                val timerNumber = ((((timerSub shr 8) and 0xFF) shl 16) or ((timerSub and 0xFF) shl 24) or
                        (((timerSub shr 16) and 0xFF) shl 8) or (timerSub shr 24)) and 0xFFFFFFFFL

                timerBean.apply {
                    isTakeOn = timerNumber and 1L == 1L
                    repeatMode = ((timerNumber shr 1) and 0x7).toInt()
                    mode = ((timerNumber shr 4) and 0x1).toInt()
                    minute = ((timerNumber shr 6) and 0x3F).toInt()
                    hour = ((timerNumber shr 12) and 0x1F).toInt()

                    if (repeatMode == REPEAT_ONCE) {
                        day = ((timerNumber shr 17) and 0x1F).toInt()
                        month = ((timerNumber shr 22) and 0xF).toInt()
                        year = ((timerNumber shr 26) and 0x3F).toInt()
                    } else if (repeatMode == REPEAT_CUSTOM) {
                        val weekFormatList = repeatDay
                        for (j in weekFormatList.indices){
                            weekFormatList[j] = ((timerNumber shr (j + 25)) and 0x1) == 1L
                        }
                    }
                    timerIndex = i
                }
                timerBeanList.add(timerBean)
            }
            return timerBeanList
        }

        /**
         * Fields are read in exactly the order writeToParcel writes them. The array length comes
         * before the day flags, so the array size is kept.
         */
        @JvmField
        val CREATOR = object : Parcelable.Creator<TimerBean>{

            override fun createFromParcel(parcel: Parcel): TimerBean {
                val isTakeOn = parcel.readInt() != 0
                val year = parcel.readInt()
                val month = parcel.readInt()
                val day = parcel.readInt()
                val hour = parcel.readInt()
                val minute = parcel.readInt()
                val mode = parcel.readInt()
                val repeatMode = parcel.readInt()
                val listSize = parcel.readInt()
                val repeatDay : Array<Boolean> = Array(listSize){false}
                for (i in (0 until listSize)){
                    repeatDay[i] = parcel.readInt() != 0
                }
                val port = parcel.readInt()

                return TimerBean(isTakeOn, year, month, day, hour, minute, mode, repeatMode, repeatDay, port)
            }

            override fun newArray(size: Int): Array<TimerBean?> {
                return arrayOfNulls(size)
            }
        }
    }

    // Arrays are compared by content here, where the generated data-class equals would compare
    // references. The extra body fields are left out on purpose.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TimerBean) return false
        if (isTakeOn != other.isTakeOn) return false
        if (year != other.year) return false
        if (month != other.month) return false
        if (day != other.day) return false
        if (hour != other.hour) return false
        if (minute != other.minute) return false
        if (mode != other.mode) return false
        if (repeatMode != other.repeatMode) return false
        if (!repeatDay.contentEquals(other.repeatDay)) return false
        if (port != other.port) return false

        return true
    }

    // This hashes the same fields as equals, with contentHashCode for the array, so equal timers
    // hash alike.
    override fun hashCode() : Int {
        var result = if (isTakeOn) 1 else 0
        result = 31 * result + year
        result = 31 * result + month
        result = 31 * result + day
        result = 31 * result + hour
        result = 31 * result + minute
        result = 31 * result + mode
        result = 31 * result + repeatMode
        result = 31 * result + repeatDay.contentHashCode()
        result = 31 * result + port
        return result
    }

    // Booleans are written as 1/0 ints, and repeatDay is preceded by its size so that CREATOR can
    // size the array.
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.apply {
            writeInt(if(isTakeOn) 1 else 0)
            writeInt(year)
            writeInt(month)
            writeInt(day)
            writeInt(hour)
            writeInt(minute)
            writeInt(mode)
            writeInt(repeatMode)
            writeInt(repeatDay.size)
            for (i in repeatDay.indices){
                writeInt(if(repeatDay[i]) 1 else 0)
            }
            writeInt(port)
        }
    }
}
