/*
 * Three non-null strings made Parcelable by hand: writeToParcel writes imageName, filePath and
 * typeId in that order, and CREATOR reads them back by position, so both must change together.
 */
package com.lorrotor.homgar.bean

import android.os.Parcel
import android.os.Parcelable

data class BackgroundBean(
    var imageName: String = "",
    var filePath: String = "",
    var typeId: String = ""
) : Parcelable {
    companion object {


        @JvmField
        val CREATOR = object : Parcelable.Creator<BackgroundBean> {
            override fun createFromParcel(parcel: Parcel): BackgroundBean {
                return BackgroundBean(
                    parcel.readString()!!.toString(),
                    parcel.readString()!!.toString(),
                    parcel.readString()!!.toString()
                )
            }

            override fun newArray(size: Int): Array<BackgroundBean?> {
                return arrayOfNulls(size)
            }
        }
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(imageName)
        parcel.writeString(filePath)
        parcel.writeString(typeId)
    }

    override fun describeContents(): Int {
        return 0
    }
}
