/*
 * Wraps a mutable param string and derives an integer type from its first two characters read as
 * hex; param is the only value written to or read from a Parcel.
 */
package com.lorrotor.homgar.bean

import android.os.Parcel
import android.os.Parcelable

data class SoilTypeDataBean(
    var param: String
) : Parcelable {

    // The first two hex digits of param give the type; 0 when param is too short or not hex.
    val type: Int
        get() {
            // Only strings of at least 24 characters are decoded: "0A" followed by 22 more
            // characters gives 10, while any string of 23 characters or fewer gives 0.
            if (param.isNotEmpty() && param.length >= 24) {
                try {
                    return param.substring(0, 2).toInt(16)
                } catch (e: NumberFormatException) {
                    e.printStackTrace()
                    return 0
                }
            }
            return 0
        }

    class Creator : Parcelable.Creator<SoilTypeDataBean> {
        override fun createFromParcel(parcel: Parcel) = SoilTypeDataBean(parcel.readString()!!)

        override fun newArray(size: Int) = arrayOfNulls<SoilTypeDataBean>(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<SoilTypeDataBean> = Creator()
    }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(param)
    }
}
