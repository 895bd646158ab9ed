/*
 * Pairs an enable flag with a text string in a Parcelable value.
 */
package com.lorrotor.homgar.bean

import android.os.Parcel
import android.os.Parcelable

data class StepCheckbox(
    val enable: Boolean,
    val text: String
) : Parcelable {

    class Creator : Parcelable.Creator<StepCheckbox> {
        /**
         * Reads the flag first, as an int where any nonzero value means true, then the text,
         * matching the order writeToParcel uses.
         */
        override fun createFromParcel(parcel: Parcel) = StepCheckbox(parcel.readInt() != 0, parcel.readString()!!)

        override fun newArray(size: Int) = arrayOfNulls<StepCheckbox>(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<StepCheckbox> = Creator()
    }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(if (enable) 1 else 0)
        dest.writeString(text)
    }
}
