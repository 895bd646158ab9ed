/*
 * Carries one current-conditions weather snapshot, an expires value plus seven string readings,
 * and moves it through an Android Parcel. writeToParcel and CREATOR.createFromParcel must handle
 * the fields in the same order, expires first and windDir last, because a Parcel is read back by
 * position and not by name.
 */
package com.lorrotor.homgar.bean

import android.os.Parcel
import android.os.Parcelable

public data class QueryWeatherCondition(
        var expires: Long,

        var realFeelF: String = "",

        var weatherId: String? = "",

        var tempF: String = "",

        var windSpeedKmph: String = "",

        var humidity: String = "",

        var uvi: String = "",

        var windDir: String = ""
) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeLong(expires)
        out.writeString(realFeelF)
        out.writeString(weatherId)
        out.writeString(tempF)
        out.writeString(windSpeedKmph)
        out.writeString(humidity)
        out.writeString(uvi)
        out.writeString(windDir)
    }

    /**
     * Folds each field into the result in declaration order with a multiplier of 31. A null
     * weatherId adds 0 through Kotlin's nullable hashCode, so it does not throw.
     */
    override fun hashCode(): Int {
        var result: Int = expires.hashCode()
        result = result * 31 + realFeelF.hashCode()
        result = result * 31 + weatherId.hashCode()
        result = result * 31 + tempF.hashCode()
        result = result * 31 + windSpeedKmph.hashCode()
        result = result * 31 + humidity.hashCode()
        result = result * 31 + uvi.hashCode()
        result = result * 31 + windDir.hashCode()
        return result
    }

    override fun toString(): String = "QueryWeatherCondition(expires=$expires, realFeelF=$realFeelF, " +
            "weatherId=$weatherId, tempF=$tempF, windSpeedKmph=$windSpeedKmph, humidity=$humidity, " +
            "uvi=$uvi, windDir=$windDir)"

    companion object {
        @JvmField
        public val CREATOR: Parcelable.Creator<QueryWeatherCondition> = object : Parcelable.Creator<QueryWeatherCondition> {

            // Every string except weatherId is asserted non-null, so a Parcel holding null in any
            // of those slots throws NullPointerException here.
            override fun createFromParcel(parcel: Parcel): QueryWeatherCondition = QueryWeatherCondition(
                    parcel.readLong(),
                    parcel.readString()!!,
                    parcel.readString(),
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!
            )

            override fun newArray(size: Int): Array<QueryWeatherCondition?> = arrayOfNulls(size)

        }
    }
}
