/*
 * A type string plus a list of BackgroundBean, made Parcelable by hand. The parcel holds the type,
 * then the element count, then each element's three strings in order. CREATOR reads that same
 * sequence and hands each element to BackgroundBean's CREATOR, so the layouts of both classes must
 * stay in step. The type is not checked against the two companion constants.
 */
package com.lorrotor.homgar.bean

import android.os.Parcel
import android.os.Parcelable

data class BackgroundListBean(
    var type: String = "",
    var list: ArrayList<BackgroundBean> = ArrayList()
) : Parcelable {
    companion object {
        const val TYPE_VDM_BG = "VDM_BG"
        const val TYPE_SD_BG = "SD_BG"


        @JvmField
        val CREATOR = object : Parcelable.Creator<BackgroundListBean> {
            override fun createFromParcel(parcel: Parcel): BackgroundListBean {
                val type = parcel.readString()!!.toString()
                val size = parcel.readInt()
                return BackgroundListBean(
                    type,
                    ArrayList<BackgroundBean>(size).apply {
                        // Each call consumes one element's three strings and advances the shared
                        // parcel position; a count of 2 reads two elements, and 0 gives an empty
                        // list.
                        repeat(size) {
                            add(BackgroundBean.CREATOR.createFromParcel(parcel))
                        }
                    }
                )
            }

            override fun newArray(size: Int): Array<BackgroundListBean?> {
                return arrayOfNulls(size)
            }
        }
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(type)
        // element count first, read back by CREATOR
        parcel.writeInt(list.size)
        list.forEach {
            it.writeToParcel(parcel, flags)
        }
    }

    override fun describeContents(): Int {
        return 0
    }
}
