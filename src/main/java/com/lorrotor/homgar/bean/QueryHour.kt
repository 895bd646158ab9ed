/*
 * Holds one hour of forecast values as strings and passes them between Android components as a
 * Parcelable. The timestamp getter joins date with the hour held in time into a yyyy-MM-dd HH:00
 * string. It parses that string as epoch milliseconds in the home's time zone. writeToParcel and
 * Creator keep the same field order.
 */
package com.lorrotor.homgar.bean

import android.os.Parcel
import android.os.Parcelable
import com.lorrotor.homgar.api.Business
import java.text.SimpleDateFormat
import java.util.TimeZone

data class QueryHour(
    var date: String = "",
    var realFeelF: String = "",
    var weatherId: String = "",
    var tempF: String = "",
    var chanceofrain: String = "",
    var windSpeedKmph: String = "",
    var humidity: String = "",
    var uvi: String = "",
    var time: String = "",
    var windDir: String = ""
) : Parcelable {

    /**
     * Declared outside the constructor, so it is left out of equals, hashCode, copy and the
     * parcel, and reads as 0 after unparceling.
     */
    var itemTime: Long = 0L

    val timestamp: Long
        get() {
            val sdf = SimpleDateFormat("yyyy-MM-dd HH:00")
            sdf.timeZone = TimeZone.getTimeZone(Business.mHome?.timeZone ?: "")
            // time must hold an integer hour, or toInt throws NumberFormatException; for "7" the
            // next line builds "07:00", and for "13" it builds "13:00".
            val time = time.toInt()
            // Pad the hour to two digits so it matches the "HH:00" pattern
            val h = if (time < 10) "0$time:00" else "$time:00"
            val d = sdf.parse("$date $h")
            return d?.time ?: 0
        }

    override fun writeToParcel(out: Parcel, flags: Int) {
        with(out) {
            writeString(date)
            writeString(realFeelF)
            writeString(weatherId)
            writeString(tempF)
            writeString(chanceofrain)
            writeString(windSpeedKmph)
            writeString(humidity)
            writeString(uvi)
            writeString(time)
            writeString(windDir)
        }
    }

    override fun describeContents(): Int = 0

    class Creator : Parcelable.Creator<QueryHour> {
        override fun createFromParcel(parcel: Parcel): QueryHour = QueryHour(
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readString()!!
        )

        override fun newArray(size: Int): Array<QueryHour?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<QueryHour> = Creator()
    }
}
