/*
 * Pairs a zone number with a duration held as text and parcels them as an int followed by a
 * string. createFromParcel reads that same pair in order and requires the string to be present.
 * equals and hashCode compare both fields.
 */
package com.lorrotor.homgar.bean

import android.os.Parcel
import android.os.Parcelable

data class ZoneDurationBean(val zone: Int, val durationStr: String) : Parcelable {
    override fun toString(): String {
        val sb1 = StringBuilder("ZoneDurationBean(zone=")
        sb1.append(zone)
        sb1.append(", durationStr=")
        sb1.append(durationStr)
        return sb1.append(')').toString()
    }

    companion object CREATOR : Parcelable.Creator<ZoneDurationBean> {
        /**
         * readString()!! throws a NullPointerException if the parcel holds a null at that
         * position.
         */
        override fun createFromParcel(parcel: Parcel): ZoneDurationBean {
            return ZoneDurationBean(
                parcel.readInt(),
                parcel.readString()!!,
            )
        }

        override fun newArray(size: Int): Array<ZoneDurationBean?> {
            return arrayOfNulls(size)
        }
    }
    
    override fun describeContents(): Int = 0
    
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ZoneDurationBean) return false
        if (zone != other.zone) return false
        if (durationStr != other.durationStr) return false
        return true
    }
    
    override fun hashCode(): Int {
    // The hash is 31 times zone plus the string's hash, so two beans with the same duration string
    // and zones 1 and 2 get hashes 31 apart.
    var result = zone
    result = 31 * result + durationStr.hashCode()
    return result
    }
    
    override fun writeToParcel(parcel: Parcel, flags: Int) = parcel.run {
        
        // The write order must stay int, then string, to match the reads in createFromParcel.
        writeInt(zone)
        writeString(durationStr)
    }
}
