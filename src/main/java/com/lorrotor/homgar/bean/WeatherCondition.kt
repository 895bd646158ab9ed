/*
 * Holds one weather snapshot, with every reading kept as a string and only expires stored as a
 * Long. It is Parcelable so Android can pass it between components. writeToParcel writes the
 * fields in constructor order, and Creator reads them back in that same order. Only weatherId,
 * moonset and moonrise may come back as null.
 */
package com.lorrotor.homgar.bean

import android.os.Parcel
import android.os.Parcelable

/**
 * expires has no default, so every construction must supply it; the string fields default to
 * empty.
 */
data class WeatherCondition(
    var expires:  Long ,
     var time:  String = "" ,
     var realFeelF:  String = "" ,
     var weatherId:  String? = "" ,
     var tempF:  String = "" ,
     var sunrise:  String = "" ,
     var moonset:  String? = "" ,
     var sunset:  String = "" ,
     var windSpeedKmph:  String = "" ,
     var humidity:  String = "" ,
     var uvi:  String = "" ,
     var windDir:  String = "" ,
     var moonrise:  String? = ""
     ) :  Parcelable  {


    /**
     * The write order here must match the read order in Creator exactly, or the fields will be
     * read into the wrong properties.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(expires)
        parcel.writeString(time)
        parcel.writeString(realFeelF)
        parcel.writeString(weatherId)
        parcel.writeString(tempF)
        parcel.writeString(sunrise)
        parcel.writeString(moonset)
        parcel.writeString(sunset)
        parcel.writeString(windSpeedKmph)
        parcel.writeString(humidity)
        parcel.writeString(uvi)
        parcel.writeString(windDir)
        parcel.writeString(moonrise)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<WeatherCondition> = WeatherCondition.Creator()
    }

    class Creator : Parcelable.Creator<WeatherCondition> {
        override fun createFromParcel(parcel: Parcel): WeatherCondition {
            // Each non-null string position uses !!, so a null read in one of them throws a
            // NullPointerException. The three nullable positions take the value as read.
            return WeatherCondition(
                parcel.readLong(),
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString(),
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString(),
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<WeatherCondition?> {
            return arrayOfNulls(size)
        }
    }
}
