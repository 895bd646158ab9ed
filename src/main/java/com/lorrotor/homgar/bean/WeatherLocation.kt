/*
 * Holds three required place-name strings and parcels them as country, area name and region, in
 * that order. createFromParcel reads them back in the same order and asserts that each one is
 * non-null. equals and hashCode use all three fields, and toString prints them in declaration
 * order.
 */
package com.lorrotor.homgar.bean

import android.os.Parcel
import android.os.Parcelable

data class WeatherLocation(var country: String, var areaName: String, var region: String) : Parcelable {
    override fun hashCode(): Int {
        var result = country.hashCode()
        result = 31 * result + areaName.hashCode()
        result = 31 * result + region.hashCode()
        return result
    }
    
    override fun toString(): String {
        val sb1 = StringBuilder("WeatherLocation(country=")
        sb1.append(country)
        sb1.append(", areaName=")
        sb1.append(areaName)
        sb1.append(", region=")
        sb1.append(region)
        return sb1.append(')').toString()
    }
    
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is WeatherLocation) return false
        if (country != other.country) return false
        if (areaName != other.areaName) return false
        if (region != other.region) return false
        return true
    }
    
    /**
     * The three properties are non-null Strings, so every write places a real string in the
     * parcel.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) = parcel.run {
        
        writeString(country)
        writeString(areaName)
        writeString(region)
    }
    
    override fun describeContents(): Int = 0
    
    companion object CREATOR : Parcelable.Creator<WeatherLocation> {
        /**
         * Each !! throws a NullPointerException if the parcel holds a null string at that
         * position, for example when it was not written by writeToParcel.
         */
        override fun createFromParcel(parcel: Parcel): WeatherLocation {
            return WeatherLocation(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
            )
        }

        override fun newArray(size: Int): Array<WeatherLocation?> {
            return arrayOfNulls(size)
        }
    }
}
