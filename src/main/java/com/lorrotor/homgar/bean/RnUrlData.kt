/*
 * Carries a dname, a gateway mid, a sub-device address and a Port through an Android Parcel.
 * writeToParcel writes the fields in declaration order, letting Port write itself into the same
 * parcel, and Creator reads them back in that order.
 */
package com.lorrotor.homgar.bean

import android.os.Parcel
import android.os.Parcelable
import kotlinx.parcelize.parcelableCreator

/**
 * rn 信息
 */
data class RnUrlData(
    val dname: String,//rn dname
    val mid: Long,//网关mid
    val addr: Int,//设备子地址
    val port: Port
) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) = with(out) {
        writeString(dname)
        writeLong(mid)
        writeInt(addr)
        port.writeToParcel(out, flags)
    }
    
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<RnUrlData> = Creator()
    }

    class Creator : Parcelable.Creator<RnUrlData> {
        /**
         * Reads must follow the write order exactly, so Port is rebuilt last by its own creator
         * from where addr ended.
         */
        override fun createFromParcel(parcel: Parcel): RnUrlData = RnUrlData(
            parcel.readString()!!,
            parcel.readLong(),
            parcel.readInt(),
            parcelableCreator<Port>().createFromParcel(parcel)
        )
        override fun newArray(size: Int): Array<RnUrlData?> = arrayOfNulls(size)
    }
}
