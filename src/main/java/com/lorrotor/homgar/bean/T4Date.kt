/*
 * T4Date holds a calendar date and time and converts it to and from several bit-packed Long
 * layouts used as device parameters. It also converts between the home's wall-clock time and UTC
 * timestamps, and it is Parcelable. The companion decoders create an instance through the
 * no-argument constructor that Kotlin generates because every parameter has a default, then fill
 * in the fields. The "current time" factories shift the system clock by Business.apiTimeDiff, a
 * DST offset from ToastUtil and the zoneOffset of Business.mHome. calDayLightSavingTimeByT4
 * reverses those shifts to turn the fields back into a UTC instant.
 */
package com.lorrotor.homgar.bean

import android.os.Parcel
import android.os.Parcelable
import app.text.ToastUtil
import com.lorrotor.homgar.api.Business
import java.util.Calendar
import java.util.Date
import java.util.TimeZone

/**
 * Date and time as packed into device parameters (see getParamByDate).
 */
data class T4Date(var second: Int = 0, var minute: Int = 0, var hour : Int = 0, var date : Int = 0, var month : Int = 0, var year : Int = 2020): Parcelable {
    companion object{
        /**
         * T4 layout is second in bits 0-5, minute 6-11, hour 12-16, date 17-21, month 22-25, and
         * year minus 2020 in bits 26-31. For example, 80390031 decodes to 2021-03-05 10:30:15.
         */
        fun getT4DateByParam(param : Long) : T4Date{
            val t4Date = T4Date::class.java.newInstance()
            t4Date.second = (param and 0x3f).toInt()
            t4Date.minute = (param shr 6 and 0x3f).toInt()
            t4Date.hour = (param shr 12 and 0x1f).toInt()
            t4Date.date = (param shr 17 and 0x1f).toInt()
            t4Date.month = (param shr 22 and 0x0f).toInt()
            t4Date.year = (param shr 26 and 0x3f).toInt() + 2020
            return t4Date
        }

        /**
         * This layout has no seconds field: minute is in bits 0-5, hour 6-10, date 11-15, month
         * 16-19, and year minus 2020 in bits 20-25, so second is forced to 0.
         */
        @Throws(InstantiationException::class, IllegalAccessException::class)
        fun getT4ADateByParam(param : Long) : T4Date{
            val t4Date = T4Date::class.java.newInstance()
            t4Date.second = 0
            t4Date.minute = (param and 0x3f).toInt()
            t4Date.hour = (param shr 6 and 0x1f).toInt()
            t4Date.date = (param shr 11 and 0x1f).toInt()
            t4Date.month = (param shr 16 and 0x0f).toInt()
            t4Date.year = (param shr 20 and 0x3f).toInt() + 2020
            return t4Date
        }

        /**
         * T3 reads the same low 22 bits as the T4 layout (second through date); month and year are
         * set to 0 rather than decoded.
         */
        @Throws(InstantiationException::class, IllegalAccessException::class)
        fun getT3DateByParam(param : Long) : T4Date{
            val t4Date = T4Date::class.java.newInstance()
            t4Date.second = (param and 0x3f).toInt()
            t4Date.minute = (param shr 6 and 0x3f).toInt()
            t4Date.hour = (param shr 12 and 0x1f).toInt()
            t4Date.date = (param shr 17 and 0x1f).toInt()
            t4Date.month = 0
            t4Date.year = 0
            return t4Date
        }

        /**
         * T2 carries only the minute (bits 0-5) and hour (bits 6-10); every other field is 0.
         */
        @Throws(InstantiationException::class, IllegalAccessException::class)
        fun getT2DateByParam(param: Long) : T4Date{
            val t4Date = T4Date::class.java.newInstance()
            t4Date.second = 0
            t4Date.minute = (param and 0x3F).toInt() //分钟默认0－63
            t4Date.hour = (param shr 6 and 0x1F).toInt() //小时默认0-31
            t4Date.date = 0
            t4Date.month = 0
            t4Date.year = 0
            return t4Date
        }

        /**
         * D2 is date in bits 0-4, month 5-8, and year minus 2020 in bits 9-14, which is the
         * inverse of d2ParamByDate. For example, 1231 decodes to 2022-06-15.
         */
        fun getD2DateByParam(param: Long) : T4Date{
            val t4Date = T4Date::class.java.newInstance()
            t4Date.second = 0
            t4Date.minute = 0
            t4Date.hour = 0
            t4Date.date = (param and 0x1F).toInt()
            t4Date.month = (param shr 5 and 0xF).toInt()
            t4Date.year = (param shr 9 and 0x3F).toInt() + 2020
            return t4Date
        }

        /**
         * The result is the home's wall clock with seconds zeroed. A missing home or zoneOffset
         * counts as offset 0, so the result falls back to UTC plus any DST shift.
         */
        fun getT4DateCurrentTime() : T4Date{
            var timeMillis = System.currentTimeMillis()
            val timezoneMillis : Int = Business.mHome?.zoneOffset?.times(60 * 1000) ?: 0
            timeMillis += Business.apiTimeDiff * 1000
            val calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
            // DST is tested on the UTC instant before the home offset is added, and the DST offset
            // is given in minutes.
            if( ToastUtil.isDaylightAt(timeMillis) )
                timeMillis += ToastUtil.getDstZoneOffset() * 60 * 1000
            calendar.timeInMillis = timeMillis + timezoneMillis
            val year = calendar.get(Calendar.YEAR)
            // Calendar.MONTH is zero-based, while T4Date months run from 1 to 12.
            val month = calendar.get(Calendar.MONTH) + 1
            val date = calendar.get(Calendar.DAY_OF_MONTH)
            val hour = calendar.get(Calendar.HOUR_OF_DAY)
            val minute = calendar.get(Calendar.MINUTE)
            return T4Date(0, minute, hour, date, month, year)
        }

        /**
         * Uses the same steps as getT4DateCurrentTime but keeps the seconds field.
         */
        fun getT4DateCurrentTimeWithSecond() : T4Date{
            var timeMillis = System.currentTimeMillis()
            val timezoneMillis : Int = Business.mHome?.zoneOffset?.times(60 * 1000) ?: 0
            timeMillis += Business.apiTimeDiff * 1000
            val calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
            if( ToastUtil.isDaylightAt(timeMillis) )
                timeMillis += ToastUtil.getDstZoneOffset() * 60 * 1000
            calendar.timeInMillis = timeMillis + timezoneMillis
            val year = calendar.get(Calendar.YEAR)
            val month = calendar.get(Calendar.MONTH) + 1
            val date = calendar.get(Calendar.DAY_OF_MONTH)
            val hour = calendar.get(Calendar.HOUR_OF_DAY)
            val minute = calendar.get(Calendar.MINUTE)
            val second = calendar.get(Calendar.SECOND)
            return T4Date(second, minute, hour, date, month, year)
        }

        fun getT4DateAfterOneDay() = getT4DateAfterDays(1)

        fun getT4DateAfterDays(days : Int) : T4Date{
            var timeMillis = System.currentTimeMillis()
            timeMillis += Business.apiTimeDiff * 1000
            // The day shift is added before the DST test, so DST is judged at the target day. The
            // 24L keeps the product in Long arithmetic (one day adds 86,400,000 ms).
            timeMillis += days * 24L * 60 * 60 * 1000
            val timezoneMillis : Int = Business.mHome?.zoneOffset?.times(60 * 1000) ?: 0
            val calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
            if( ToastUtil.isDaylightAt(timeMillis) )
                timeMillis += ToastUtil.getDstZoneOffset() * 60 * 1000
            calendar.timeInMillis = timeMillis + timezoneMillis
            val year = calendar.get(Calendar.YEAR)
            val month = calendar.get(Calendar.MONTH) + 1
            val date = calendar.get(Calendar.DAY_OF_MONTH)
            val hour = calendar.get(Calendar.HOUR_OF_DAY)
            val minute = calendar.get(Calendar.MINUTE)
            return T4Date(0, minute, hour, date, month, year)
        }

        /**
         * next day 0:00:00
         */
        fun getNextDateByTimeStamp(timeStamp : Long): T4Date{
            // Unlike the other factories, this uses the device's default time zone rather than the
            // home offset and applies no DST step. The result is midnight of the following day in
            // that zone, with only year, month and date returned.
            val calendar = Calendar.getInstance()
            calendar.time = Date(timeStamp)
            calendar.add(Calendar.DAY_OF_YEAR, 1)
            //设置时分秒为0,0,0,0
            calendar[Calendar.HOUR_OF_DAY] = 0
            calendar[Calendar.MINUTE] = 0
            calendar[Calendar.SECOND] = 0
            calendar[Calendar.MILLISECOND] = 0
            val year = calendar[Calendar.YEAR]
            val month = calendar[Calendar.MONTH] + 1
            val date = calendar[Calendar.DAY_OF_MONTH]
            return T4Date(0, 0, 0, date, month, year)
        }

        /**
         * Maps a UTC millisecond timestamp to the home's wall clock. DST is tested on the raw
         * timestamp, not the shifted one.
         */
        fun getTimeByTimeStamp(timeStamp: Long) : T4Date{
            //转换成当地时间
            val timezoneMillis : Int = Business.mHome?.zoneOffset?.times(60 * 1000) ?: 0
            val calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
            if( ToastUtil.isDaylightAt(timeStamp) )
                calendar.timeInMillis = timeStamp + timezoneMillis + ToastUtil.getDstZoneOffset() * 60 * 1000
            else
                calendar.timeInMillis = timeStamp + timezoneMillis
            calendar[Calendar.MILLISECOND] = 0
            val year = calendar[Calendar.YEAR]
            val month = calendar[Calendar.MONTH] + 1
            val date = calendar[Calendar.DAY_OF_MONTH]
            val hour = calendar.get(Calendar.HOUR_OF_DAY)
            val minute = calendar.get(Calendar.MINUTE)
            val second = calendar.get(Calendar.SECOND)
            return T4Date(second, minute, hour, date, month, year)
        }

        /**
         * Reads six ints in the exact order writeToParcel writes them: second, minute, hour, date,
         * month, year. The two orders must stay aligned.
         */
        @JvmField
        val CREATOR : Parcelable.Creator<T4Date> = object : Parcelable.Creator<T4Date> {
            override fun createFromParcel(source: Parcel) = T4Date(source.readInt(), source.readInt(), source.readInt(), source.readInt(), source.readInt(), source.readInt())
            override fun newArray(size: Int): Array<T4Date?> = arrayOfNulls(size)
        }
    }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(second)
        dest.writeInt(minute)
        dest.writeInt(hour)
        dest.writeInt(date)
        dest.writeInt(month)
        dest.writeInt(year)
    }

    /**
     * Compares the yyyyMMddHHmmss strings lexicographically. This matches chronological order only
     * while both years have the same number of digits, because every other field is padded to two.
     */
    operator fun compareTo(t4Date: T4Date): Int{
        return toString().compareTo(t4Date.toString())
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is T4Date) return false
        return second == other.second && minute == other.minute && hour == other.hour &&
                date == other.date && month == other.month && year == other.year
    }

    override fun hashCode(): Int {
        var result = second
        result = 31 * result + minute
        result = 31 * result + hour
        result = 31 * result + date
        result = 31 * result + month
        result = 31 * result + year
        return result
    }

    /**
     * Inverse of getT4DateByParam; subtraction binds tighter than shl, so the year is offset
     * first. A default T4Date() encodes to 0, and isOpen relies on that value.
     */
    fun getParamByDate() : Long{
        return (second or (minute shl 6) or (hour shl 12) or (date shl 17) or (month shl 22) or (year - 2020 shl 26)).toLong()
    }

    val dayTimeStamp: Long get() {
       // Uses the device default zone. Calendar.set(year, month, date) leaves the time-of-day and
       // millisecond fields at the current clock values.
       return Calendar.getInstance().run {
            set(year, month - 1, date)
            timeInMillis
        }
    }

    /**
     * Packs the date into the D2 layout read by getD2DateByParam. For example, 2022-06-15 gives 15
     * + (6 shl 5) + (2 shl 9) = 1231.
     */
    val d2ParamByDate get() = date or (month shl 5) or (year - 2020 shl 9)

    /**
     * Builds yyyyMMddHHmmss with each field below 10 zero-padded. For example, 2021-03-05 10:30:15
     * becomes "20210305103015"; the empty appends add nothing.
     */
    override fun toString(): String {
        val dt = StringBuilder()
        dt.append(year).append("").append(if( month < 10 ) "0$month" else month)
            .append("").append(if( date < 10 ) "0$date" else date)
            .append("").append(if( hour < 10 ) "0$hour" else hour)
            .append("").append(if( minute < 10 ) "0$minute" else minute)
            .append("").append(if( second < 10 ) "0$second" else second)
        return dt.toString()
    }

    /**
     * The UTC instant in seconds; timeStampInMillis returns the same instant in milliseconds.
     */
    val timeStamp get() = calDayLightSavingTimeByT4() / 1000

    val timeStampInMillis get() = calDayLightSavingTimeByT4()

    fun isOpen(timeZone: String?) = isOpen // the home's offset is read from Business.mHome
    val isOpen: Boolean get() {
        // True only when this is not the default zero-encoded date and the current home time
        // encodes lower than it. Because year occupies the highest bits, comparing the packed
        // values follows chronological order, as long as the encoded values stay positive.
        return getParamByDate() != T4Date().getParamByDate() &&  getT4DateCurrentTime().getParamByDate() < getParamByDate()
    }

    /**
     * 时区+夏令
     */
    private fun calDayLightSavingTimeByT4() : Long{
        // Treats the fields as home-local time and subtracts the home offset to get UTC. For
        // example, a zoneOffset of 480 turns local 10:30 into 02:30 UTC. A DST offset is then
        // subtracted if the instant falls in DST.
        val timezoneMillis : Int = Business.mHome?.zoneOffset?.times(60 * 1000) ?: 0
        val calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        calendar.set(year, month - 1, date, hour, minute, second)
        // Calendar.set with six arguments leaves milliseconds untouched, so they are cleared to
        // keep the timestamp deterministic.
        calendar[Calendar.MILLISECOND] = 0
        var timeStamp = calendar.timeInMillis - timezoneMillis
        //校验夏令时间
        if( ToastUtil.isDaylightAt(timeStamp) ){ //实际属于夏令时期的
            timeStamp -= ToastUtil.getDstZoneOffset() * 60 * 1000 //实际时间
        }
        return timeStamp
    }
}
