/*
 * Bundles a name, mid, address and Port into one Parcelable value. writeToParcel writes the three
 * plain fields first and then has Port write itself. Creator reads them back in that same order
 * and hands the rest of the parcel to Port's parcelize creator.
 */
package com.lorrotor.homgar.bean

import android.os.Parcel
import android.os.Parcelable
import kotlinx.parcelize.parcelableCreator

data class UrlData(
    val dname: String,
    val mid: String,
    val addr: Int,
    val port: Port
): Parcelable {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(dname)
        dest.writeString(mid)
        dest.writeInt(addr)
        port.writeToParcel(dest, flags)
    }

    override fun describeContents() = 0

    class Creator : Parcelable.Creator<UrlData> {
        /**
         * No length or null marker comes before Port. Port's own write and the parcelize creator
         * must therefore use the same bytes.
         */
        override fun createFromParcel(parcel: Parcel) = UrlData(
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readInt(),
            parcelableCreator<Port>().createFromParcel(parcel))

        override fun newArray(size: Int): Array<UrlData?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<UrlData> = Creator()
    }

    override fun toString(): String = "UrlData(dname=$dname, mid=$mid, addr=$addr, port=$port)"
}
