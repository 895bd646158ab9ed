/*
 * Carries three strings, title, articleId and logo, and makes them Parcelable so Android can pass
 * the value between components through a Parcel.
 */
package com.lorrotor.homgar.bean

import android.os.Parcel
import android.os.Parcelable

data class SmartSpeakerBean(
    val title: String,
    val articleId: String,
    val logo: String
) : Parcelable {

    class Creator : Parcelable.Creator<SmartSpeakerBean> {
        /**
         * Reads title, articleId and logo in the order writeToParcel writes them, because a Parcel
         * keeps no field names; each !! throws if its slot holds null.
         */
        override fun createFromParcel(parcel: Parcel) = SmartSpeakerBean(
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readString()!!
        )

        override fun newArray(size: Int) = arrayOfNulls<SmartSpeakerBean>(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<SmartSpeakerBean> = Creator()
    }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(title)
        dest.writeString(articleId)
        dest.writeString(logo)
    }
}
