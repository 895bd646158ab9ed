/*
 * Bundles a coordinate pair with four optional weather parts (location, current condition, hourly
 * and daily) so the whole set can travel through a Parcel. writeToParcel writes lat and lon, then,
 * for each part in a fixed order, a 0 or 1 marker followed by that part's own data when the marker
 * is 1. createFromParcel reads the same sequence and hands each present part to that type's
 * CREATOR. If the order of fields changes on one side but not the other, the stream goes out of
 * step.
 */
package com.lorrotor.homgar.bean

import android.os.Parcel
import android.os.Parcelable

/**
 * lat and lon are plain ints that default to 0; the four weather parts have no default and may
 * each be null.
 */
data class WeatherInfo(var lat: Int = 0, var lon: Int = 0, var location: WeatherLocation?, var current: WeatherCondition?, var hourly: WeatherHourly?, var daily: WeatherDaily?) : Parcelable {
    override fun toString(): String {
        val sb1 = StringBuilder("WeatherInfo(lat=")
        sb1.append(lat)
        sb1.append(", lon=")
        sb1.append(lon)
        sb1.append(", location=")
        sb1.append(location)
        sb1.append(", current=")
        sb1.append(current)
        sb1.append(", hourly=")
        sb1.append(hourly)
        sb1.append(", daily=")
        sb1.append(daily)
        return sb1.append(')').toString()
    }

    companion object CREATOR : Parcelable.Creator<WeatherInfo> {
        /**
         * Kotlin evaluates constructor arguments from left to right, so the reads happen in the
         * same order as the writes in writeToParcel.
         */
        override fun createFromParcel(parcel: Parcel): WeatherInfo {
            // each nullable part is preceded by a 0/1 presence marker
            return WeatherInfo(
                parcel.readInt(),
                parcel.readInt(),
                if (parcel.readInt() == 0) null else WeatherLocation.CREATOR.createFromParcel(parcel),
                if (parcel.readInt() == 0) null else WeatherCondition.CREATOR.createFromParcel(parcel),
                if (parcel.readInt() == 0) null else WeatherHourly.CREATOR.createFromParcel(parcel),
                if (parcel.readInt() != 0) WeatherDaily.CREATOR.createFromParcel(parcel) else null,
            )
        }

        override fun newArray(size: Int): Array<WeatherInfo?> {
            return arrayOfNulls(size)
        }
    }
    
    override fun writeToParcel(parcel: Parcel, flags: Int) = parcel.run {
        
        writeInt(lat)
        writeInt(lon)
        // The var is copied to a local first so that the null check smart-casts it; a var property
        // itself cannot be smart-cast.
        val currentLocation = location
        if (currentLocation == null) {
            writeInt(0)
        } else {
            writeInt(1)
            currentLocation.writeToParcel(this, flags)
        }
        val currentCondition = current
        if (currentCondition == null) {
            writeInt(0)
        } else {
            writeInt(1)
            currentCondition.writeToParcel(this, flags)
        }
        val currentHourly = hourly
        if (currentHourly == null) {
            writeInt(0)
        } else {
            writeInt(1)
            currentHourly.writeToParcel(this, flags)
        }
        val currentDaily = daily
        if (currentDaily == null) {
            writeInt(0)
        } else {
            writeInt(1)
            currentDaily.writeToParcel(this, flags)
        }
    }
    
    override fun describeContents(): Int = 0
    
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is WeatherInfo) return false
        if (lat != other.lat) return false
        if (lon != other.lon) return false
        if (location != other.location) return false
        if (current != other.current) return false
        if (hourly != other.hourly) return false
        if (daily != other.daily) return false
        return true
    }
    
    /**
     * hashCode on a nullable value gives 0 for null, so a missing part is allowed here; with lat
     * 1, lon 2 and every part null the result is 30476193.
     */
    override fun hashCode(): Int {
        var result = lat
        result = 31 * result + lon
        result = 31 * result + location.hashCode()
        result = 31 * result + current.hashCode()
        result = 31 * result + hourly.hashCode()
        result = 31 * result + daily.hashCode()
        return result
    }
}
