/*
 * Holds three strings, code, name and param, in a Parcelable value object that Android can pass
 * between components.
 */
package com.lorrotor.homgar.bean

import android.os.Parcel
import android.os.Parcelable

data class SoilTypeBean(
    val code: String,
    val name: String,
    val param: String
) : Parcelable {

    class Creator : Parcelable.Creator<SoilTypeBean> {
        /**
         * Reads code, then name, then param, in the order writeToParcel writes them, since a
         * Parcel is read by position and keeps no field names.
         */
        override fun createFromParcel(parcel: Parcel) = SoilTypeBean(
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readString()!!
        )

        override fun newArray(size: Int) = arrayOfNulls<SoilTypeBean>(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<SoilTypeBean> = Creator()
    }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(code)
        dest.writeString(name)
        dest.writeString(param)
    }
}
