/*
 * Holds a text label, an integer index and an enable flag as a Parcelable value.
 */
package com.lorrotor.homgar.bean

import android.os.Parcel
import android.os.Parcelable

data class StepBranch(
    val text: String,
    val index: Int,
    val enable: Boolean
) : Parcelable {

    class Creator : Parcelable.Creator<StepBranch> {
        /**
         * Reads text, then index, then the flag, in the order writeToParcel writes them; the flag
         * travels as an int, 1 or 0, and any nonzero value reads back as true.
         */
        override fun createFromParcel(parcel: Parcel) = StepBranch(
            parcel.readString()!!,
            parcel.readInt(),
            parcel.readInt() != 0
        )

        override fun newArray(size: Int) = arrayOfNulls<StepBranch>(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<StepBranch> = Creator()
    }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(text)
        dest.writeInt(index)
        dest.writeInt(if (enable) 1 else 0)
    }
}
