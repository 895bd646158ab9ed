/*
 * Holds an enable flag and a text string, made Parcelable so Android can pass the value between
 * components.
 */
package com.lorrotor.homgar.bean

import android.os.Parcel
import android.os.Parcelable

data class StepTip(
    val enable: Boolean,
    val text: String
) : Parcelable {

    class Creator : Parcelable.Creator<StepTip> {
        override fun createFromParcel(parcel: Parcel) = StepTip(parcel.readInt() != 0, parcel.readString()!!)

        override fun newArray(size: Int) = arrayOfNulls<StepTip>(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<StepTip> = Creator()
    }

    override fun describeContents() = 0

    /**
     * Writes the flag as 1 or 0 before the text; createFromParcel must read them back in that same
     * order.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(if (enable) 1 else 0)
        dest.writeString(text)
    }
}
