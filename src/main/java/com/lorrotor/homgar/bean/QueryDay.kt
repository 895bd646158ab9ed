/*
 * Holds one day of forecast values as strings and passes them between Android components as a
 * Parcelable. The timestamp getter turns date into epoch milliseconds at midnight in the home's
 * time zone. writeToParcel and Creator must list the fields in the same order, because a Parcel is
 * read back in sequence.
 */
package com.lorrotor.homgar.bean

import android.os.Parcel
import android.os.Parcelable
import com.lorrotor.homgar.api.Business
import java.text.SimpleDateFormat
import java.util.TimeZone

data class QueryDay(
    var date: String = "",
    var tempMinF: String = "",
    var tempMaxF: String = "",
    var realFeelMinF: String = "",
    var realFeelMaxF: String = "",
    var uvi: String = "",
    var sunrise: String = "",
    var sunset: String = "",
    var weatherId: String = "",
    var windSpeedKmph: String = "",
    var windDir: String = "",
    var chanceofrain: String = "",
    var cloudcover: String? = ""
) : Parcelable {

    val timestamp: Long
        get() {
            val sdf = SimpleDateFormat("yyyy-MM-dd")
            // An empty or unknown zone ID makes getTimeZone fall back to GMT.
            sdf.timeZone = TimeZone.getTimeZone(Business.mHome?.timeZone ?: "")
            // Throws ParseException when date is not in yyyy-MM-dd form, which includes the empty
            // default.
            val d = sdf.parse(date)
            return d?.time ?: 0
        }

    override fun writeToParcel(out: Parcel, flags: Int) {
        with(out) {
            writeString(date)
            writeString(tempMinF)
            writeString(tempMaxF)
            writeString(realFeelMinF)
            writeString(realFeelMaxF)
            writeString(uvi)
            writeString(sunrise)
            writeString(sunset)
            writeString(weatherId)
            writeString(windSpeedKmph)
            writeString(windDir)
            writeString(chanceofrain)
            writeString(cloudcover)
        }
    }

    override fun describeContents(): Int = 0

    class Creator : Parcelable.Creator<QueryDay> {
        /**
         * Reads the strings back by position into the constructor. Only the last field,
         * cloudcover, may be null; a null in any earlier field throws NullPointerException.
         */
        override fun createFromParcel(parcel: Parcel): QueryDay = QueryDay(
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readString(),
        )

        override fun newArray(size: Int): Array<QueryDay?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<QueryDay> = Creator()
    }
}
