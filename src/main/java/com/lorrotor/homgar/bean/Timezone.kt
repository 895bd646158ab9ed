/*
 * Holds a country and zone string pair that can be sent through an Android Parcel. writeToParcel
 * and Creator must keep the same field order.
 */
package com.lorrotor.homgar.bean

import android.os.Parcel
import android.os.Parcelable

data class Timezone(
    var country: String = "",
    var zone: String = ""
) : Parcelable {

    override fun toString(): String = "Timezone(country=$country, zone=$zone)"

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(country)
        parcel.writeString(zone)
    }

    override fun describeContents(): Int = 0

    class Creator : Parcelable.Creator<Timezone> {
        /**
         * Reads the two strings in the order writeToParcel wrote them. A null string in the parcel
         * throws at the !! assertion.
         */
        override fun createFromParcel(parcel: Parcel): Timezone = Timezone(
            parcel.readString()!!,
            parcel.readString()!!
        )

        override fun newArray(size: Int): Array<Timezone?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Timezone> = Creator()
    }
}
