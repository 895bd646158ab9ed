/*
 * Pairs an integer code with a name and makes the pair Parcelable so it can travel between Android
 * components.
 */
package com.lorrotor.homgar.bean

import android.os.Parcel
import android.os.Parcelable

data class SmartWeatherBean(
    val code: Int,
    val name: String
) : Parcelable {

    class Creator : Parcelable.Creator<SmartWeatherBean> {
        /**
         * Reads the int before the string, matching writeToParcel; swapping the order on either
         * side breaks decoding.
         */
        override fun createFromParcel(parcel: Parcel) = SmartWeatherBean(parcel.readInt(), parcel.readString()!!)

        override fun newArray(size: Int) = arrayOfNulls<SmartWeatherBean>(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<SmartWeatherBean> = Creator()
    }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(code)
        dest.writeString(name)
    }
}
