/*
 * Holds one weather query result with optional current, hourly and daily sections, and can be
 * passed through Android's Parcel as a Parcelable. The three today getters follow one path. Each
 * takes the first daily item and parses its date in the home's time zone. It then collects the
 * hourly items that fall on the same day of month through getTodayHourly, and folds the day's
 * value together with those hourly values. The parcel writer and the Creator must keep the same
 * field order: the key first, then a presence flag and body for current, hourly and daily.
 */
package com.lorrotor.homgar.bean

import android.os.Parcel
import android.os.Parcelable
import com.lorrotor.homgar.api.Business
import java.text.SimpleDateFormat
import java.util.TimeZone

data class QueryWeatherInfo(
    var key: String = "",
    var current: QueryWeatherCondition?,
    var hourly: QueryWeatherHourly?,
    var daily: QueryWeatherDaily?,
) : Parcelable {
    /**
     * This flag is not written to the parcel, so a copy built by the Creator always has it false.
     */
    var isNetData = false

    /**
     * Items are matched only on the day of month of their parsed date, so an item is kept when its
     * day number equals today. A null hourly section or item list gives an empty list, and a date
     * that cannot be parsed throws to the caller.
     */
    private fun getTodayHourly(today: Int): ArrayList<QueryHour> {
        val list = ArrayList<QueryHour>()
        hourly?.items?.forEach {
            if (SimpleDateFormat("yyyy-MM-dd").apply {
                    timeZone = TimeZone.getTimeZone(Business.mHome?.timeZone ?: "")
                }.parse(it.date)?.date == today) {
                list.add(it)
            }
        }
        return list
    }

    /**
     * Starts from the day's chance of rain and raises it to the largest hourly value for today,
     * counting empty strings as 0; for example, day "40" with hours "20" and "60" gives 60. Any
     * failure, such as no daily items or a non-numeric value, is printed and the largest value
     * found so far is returned, which is 0 when daily is null.
     */
    val todayChanceOfRain: Int get() {
        var max = 0
        try {
            daily?.also {
                val day = it.items[0] as QueryDay
                getTodayHourly(SimpleDateFormat("yyyy-MM-dd").apply {
                    timeZone = TimeZone.getTimeZone(Business.mHome?.timeZone ?: "")
                }.parse(day.date).date).also {
                    day.chanceofrain.also {
                        max = if (it.isEmpty()) {
                            0
                        } else {
                            Integer.parseInt(it)
                        }
                    }
                    it.forEach {
                        val next = it.chanceofrain.run {
                            if (isEmpty()) {
                                0
                            } else {
                                Integer.parseInt(this)
                            }
                        }
                        if (max < next) {
                            max = next
                        }
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return max
    }

    /**
     * Starts from the day's tempMaxF and raises it to any higher hourly tempF; for example, day
     * "75" with hours "72" and "78" gives 78. Unlike chance of rain, an empty string throws here
     * and stops the fold at the value reached so far.
     */
    val todayMaxTemp: Int get() {
        var max = 0
        try {
            daily?.also {
                val day = it.items[0] as QueryDay
                getTodayHourly(SimpleDateFormat("yyyy-MM-dd").apply {
                    timeZone = TimeZone.getTimeZone(Business.mHome?.timeZone ?: "")
                }.parse(day.date).date).also {
                    max = Integer.parseInt(day.tempMaxF)
                    it.forEach {
                        if (max < Integer.parseInt(it.tempF)) {
                            max = Integer.parseInt(it.tempF)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return max
    }

    /**
     * Mirrors todayMaxTemp, starting from tempMinF and lowering it to the smallest hourly tempF.
     * With daily null it returns 0 rather than a real minimum.
     */
    val todayMinTemp: Int get() {
        var min = 0
        try {
            daily?.also {
                val day = it.items[0] as QueryDay
                getTodayHourly(SimpleDateFormat("yyyy-MM-dd").apply {
                    timeZone = TimeZone.getTimeZone(Business.mHome?.timeZone ?: "")
                }.parse(day.date).date).also {
                    min = Integer.parseInt(day.tempMinF)
                    it.forEach {
                        if (min > Integer.parseInt(it.tempF)) {
                            min = Integer.parseInt(it.tempF)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return min
    }

    override fun describeContents() = 0

    /**
     * Each nullable section is written as flag 0 for null, or as flag 1 followed by its own parcel
     * data. The Creator reads in this exact order, so reordering either side corrupts every field
     * after the change.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(key)
        current.also {
            if (it == null) {
                dest.writeInt(0)
            } else {
                dest.writeInt(1)
                it.writeToParcel(dest, flags)
            }
        }
        hourly.also {
            if (it == null) {
                dest.writeInt(0)
            } else {
                dest.writeInt(1)
                it.writeToParcel(dest, flags)
            }
        }
        daily.also {
            if (it == null) {
                dest.writeInt(0)
            } else {
                dest.writeInt(1)
                it.writeToParcel(dest, flags)
            }
        }
    }

    class Creator : Parcelable.Creator<QueryWeatherInfo> {
        /**
         * Reads the key, turning null into an empty string. For each section it then reads a flag
         * that decides whether to build that section from the parcel or leave it null.
         */
        override fun createFromParcel(parcel: Parcel) = QueryWeatherInfo(
            parcel.readString() ?: "",
            if (parcel.readInt() == 0) null else QueryWeatherCondition.CREATOR.createFromParcel(
                parcel
            ),
            if (parcel.readInt() == 0) null else QueryWeatherHourly.CREATOR.createFromParcel(
                parcel
            ),
            if (parcel.readInt() == 0) null else QueryWeatherDaily.CREATOR.createFromParcel(
                parcel
            )
        )

        override fun newArray(size: Int) = arrayOfNulls<QueryWeatherInfo>(size)
    }

    companion object {
        /**
         * JvmField exposes CREATOR as a static field, which is where Android looks up the creator
         * for a Parcelable class.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<QueryWeatherInfo> = Creator()
    }
}
