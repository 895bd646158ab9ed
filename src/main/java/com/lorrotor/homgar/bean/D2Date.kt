/*
 * Represents a calendar day and converts it between a packed integer, a padded yyyyMMdd string and
 * timestamps. The factories read the device clock shifted by Business.apiTimeDiff seconds, format
 * it in the given zone (UTC when none is given) and split the digits. paramByDate and
 * getD2DateByParam pack and unpack the same bit layout, which isOpen compares against today's
 * packed value.
 */
package com.lorrotor.homgar.bean

import android.os.Parcelable
import com.lorrotor.homgar.api.Business
import kotlinx.parcelize.Parcelize
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.TimeZone

@Parcelize
data class D2Date(var date: Int = 0, var month: Int = 0, var year: Int = 2020) : Parcelable {

    companion object {
        fun getD2DateAfterDays(days: Int, tz: String?): D2Date {
            val tzToUse = if (tz.isNullOrEmpty()) "UTC" else tz

            val formatter: java.text.DateFormat = SimpleDateFormat("yyyyMMdd")
            formatter.timeZone = TimeZone.getTimeZone(tzToUse)

            // The clock is shifted by apiTimeDiff in seconds, then whole days are added in
            // milliseconds; the 24L keeps the product in Long, so days=1 adds 86,400,000.
            val newTime = (Date().time + Business.apiTimeDiff * 1000 + days * 24L * 60 * 60 * 1000).let { Date(it) }
            val timeFormated = formatter.format(newTime)


            // The pattern always gives eight digits, so fixed offsets split 20240615 into 2024, 6
            // and 15.
            val year = timeFormated.substring(0, 4).toInt()
            val month = timeFormated.substring(4, 6).toInt()
            val date = timeFormated.substring(6, 8).toInt()

            return D2Date(date, month, year)
        }

        fun getD2DateAfterOneDay(tz: String?): D2Date {
            return getD2DateAfterDays(1, tz)
        }

        fun getD2DateByParam(param: Int): D2Date {
            val d2Date = D2Date::class.java.newInstance()
            d2Date.date = param and 0x1f
            d2Date.month = (param and 0x1e0) shr 5
            // Reverses paramByDate: bits 0–4 hold the day, bits 5–8 the month and bits 9–14 the
            // years since 2020. Example: 2255 gives day 15, month 6, year 2024.
            d2Date.year = ((param and 0x7e00) shr 9) + 2020
            return d2Date
        }

        fun getD2DateCurrentTime(id: String): D2Date {
            val tzToUse = if (id.isEmpty()) "UTC" else id

            val formatter: java.text.DateFormat = SimpleDateFormat("yyyyMMdd")
            formatter.timeZone = TimeZone.getTimeZone(tzToUse)

            // Same zone fallback and clock shift as getD2DateAfterDays, with no day offset.
            val timeFormated = formatter.format(Date().apply { time += Business.apiTimeDiff * 1000 })

            val year = timeFormated.substring(0, 4).toInt()
            val month = timeFormated.substring(4, 6).toInt()
            val date = timeFormated.substring(6, 8).toInt()

            return D2Date(date, month, year)
        }

        /**
         * @param timeStamp 指定一个毫秒时间戳
         * @return 该毫秒时间戳对应的年月日
         */
        fun getDateByTimeStamp(timeStamp: Long): D2Date {
            val calendar = Calendar.getInstance()
            calendar.time = Date(timeStamp)
            // Uses the device's default zone, unlike the factories that take a zone id.
            calendar.set(Calendar.MILLISECOND, 0)

            return D2Date(
                calendar[Calendar.DAY_OF_MONTH],
                calendar[Calendar.MONTH] + 1,
                calendar[Calendar.YEAR]
            )
        }

        /**
         * @param timeStamp 指定一个毫秒时间戳
         * @return 该毫秒时间戳的第二天对应的年月日
         */
        fun getNextDateByTimeStamp(timeStamp: Long): D2Date {
            val calendar = Calendar.getInstance()
            calendar.time = Date(timeStamp)
            // Adding to DAY_OF_YEAR rolls over month and year ends, so 31 December becomes 1
            // January of the next year.
            calendar.add(Calendar.DAY_OF_YEAR, 1) // 加一天
            calendar.set(Calendar.HOUR_OF_DAY, 0)
            calendar.set(Calendar.MINUTE, 0)
            calendar.set(Calendar.SECOND, 0)
            calendar.set(Calendar.MILLISECOND, 0)

            return D2Date(
                calendar[Calendar.DAY_OF_MONTH],
                calendar[Calendar.MONTH] + 1,
                calendar[Calendar.YEAR]
            )
        }
    }

    val timeStamp: Long
        get() {
            val calendar = Calendar.getInstance()
            // Sets year, month, day, hour, minute and second in the default zone; leftover
            // milliseconds vanish in the division to seconds.
            calendar[year, month - 1, date, 0, 0] = 0
            return calendar.timeInMillis / 1000
        }

    val dayTimeStamp: Long
        get() {
            val calendar = Calendar.getInstance()
            // Only the date fields change, so the result keeps the current time of day.
            calendar.set(year, month - 1, date)
            return calendar.timeInMillis
        }

    fun getTimeStampInMillis(tz: String?): Long {
        val calendar = Calendar.getInstance(TimeZone.getTimeZone(if (tz.isNullOrEmpty()) "UTC" else tz))
        calendar[year, month - 1, date, 0, 0] = 0
        calendar.set(Calendar.MILLISECOND, 0)
        return calendar.timeInMillis
    }

    fun isOpen(tz: String?): Boolean {
        val d2Date = D2Date()
        // A default instance packs to 0, so a date with day and month 0 in 2020 is never open.
        if (paramByDate == d2Date.paramByDate) {
            return false
        }

        val tzToUse = if (tz.isNullOrEmpty()) "UTC" else tz

        val todayD2Date = getD2DateCurrentTime(tzToUse)
        val todayParamByDate = todayD2Date.paramByDate

        // True only when this date lies strictly after today in that zone; today itself gives
        // false.
        return todayParamByDate < paramByDate
    }

    override fun toString(): String {
        // Pads month and day to two digits, so 5 June 2024 becomes 20240605.
        return "$year${if (month < 10) "0$month" else month}${if (date < 10) "0$date" else date}"
    }

    operator fun compareTo(d2Date: D2Date): Int {
        val dateStr = toString()
        val currentDateStr = d2Date.toString()
        // Lexical order of the padded strings matches date order while years have four digits.
        return dateStr.compareTo(currentDateStr)
    }

    val paramByDate: Int
        get() {
            // Example: 15 June 2024 packs as 15 | 6 shl 5 | 4 shl 9 = 2255.
            return date or (month shl 5) or ((year - 2020) shl 9)
        }

}
