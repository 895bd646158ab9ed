/*
 * Holds one day's forecast values as strings and lets Android pass it between components through a
 * Parcel. writeToParcel and createFromParcel must handle the seventeen fields in the same
 * constructor order, or values land in the wrong properties. getTimestamp turns the date into
 * epoch milliseconds for the home's time zone.
 */
package com.lorrotor.homgar.bean

import com.lorrotor.homgar.api.Business
import android.os.Parcel
import android.os.Parcelable
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.TimeZone

data class Day(
    var date: String = "",
    var tempMinF: String = "",
    var tempMaxF: String = "",
    var realFeelMinF: String = "",
    var realFeelMaxF: String = "",
    var uvi: String = "",
    var sunrise: String = "",
    var sunset: String = "",
    var moonrise: String? = "",
    var moonset: String? = "",
    var weatherId: String = "",
    var windSpeedKmph: String = "",
    var windDir: String = "",
    var chanceofrain: String = "",
    var cloudcover: String? = "",
    var humidity: String? = "",
    var perssure: String = ""
) : Parcelable {
    /**
     * Parses date with the pattern yyyy-MM-dd at midnight in the time zone of Business.mHome. With
     * no home the zone id is empty, and an id TimeZone does not recognise falls back to GMT. A
     * date that does not match the pattern, such as an empty one, throws ParseException.
     */
    @Throws(ParseException::class)
    fun getTimestamp(): Long {
        val sdf = SimpleDateFormat("yyyy-MM-dd")
        sdf.timeZone = TimeZone.getTimeZone(Business.mHome?.timeZone ?: "")
        return sdf.parse(date)?.time ?: 0L
    }

    /**
     * Writes every field in declaration order; moonrise, moonset, cloudcover and humidity may be
     * written as null.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(date)
        parcel.writeString(tempMinF)
        parcel.writeString(tempMaxF)
        parcel.writeString(realFeelMinF)
        parcel.writeString(realFeelMaxF)
        parcel.writeString(uvi)
        parcel.writeString(sunrise)
        parcel.writeString(sunset)
        parcel.writeString(moonrise)
        parcel.writeString(moonset)
        parcel.writeString(weatherId)
        parcel.writeString(windSpeedKmph)
        parcel.writeString(windDir)
        parcel.writeString(chanceofrain)
        parcel.writeString(cloudcover)
        parcel.writeString(humidity)
        parcel.writeString(perssure)

    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Day> {
        /**
         * Reads back in the same order as writeToParcel; the non-null fields use !!, so a null in
         * those slots throws NullPointerException.
         */
        override fun createFromParcel(parcel: Parcel): Day {
            return Day(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString(),
                parcel.readString(),
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString(),
                parcel.readString(),
                parcel.readString()!!
            )
        }

        override fun newArray(size: Int): Array<Day?> {
            return arrayOfNulls(size)
        }
    }
}
