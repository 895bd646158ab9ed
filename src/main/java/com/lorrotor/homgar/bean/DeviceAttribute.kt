/*
 * Pairs a dp_id with a value, both nullable strings, and makes them parcelable. createFromParcel
 * reads them back in the order writeToParcel wrote them, so the two methods must change together.
 */
package com.lorrotor.homgar.bean

import android.os.Parcel
import android.os.Parcelable

data class DeviceAttribute (
    var dp_id: String? = "",
    var value: String? = ""
    ):Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(dp_id)
        parcel.writeString(value)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<DeviceAttribute> {
        override fun createFromParcel(parcel: Parcel): DeviceAttribute {
            return DeviceAttribute(
                parcel.readString(),
                parcel.readString())
        }

        override fun newArray(size: Int): Array<DeviceAttribute?> {
            return arrayOfNulls(size)
        }
    }
}
