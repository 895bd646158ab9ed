/*
 * Holds the four identity strings of one IoT device and lets Android pass them between components
 * inside a Parcel. writeToParcel writes the fields in declaration order, and CREATOR reads them
 * back in that same order, so the two must change together.
 */
package com.lorrotor.homgar.api.http.response

import android.os.Parcel
import android.os.Parcelable

data class AppIotResponse(
    var iotId: String,
    var productKey: String,
    var deviceName: String,
    var deviceSecret: String
) : Parcelable {
    /**
     * Builds an instance with every field set to an empty string, for use before real values are
     * known.
     */
    constructor() : this("", "", "", "")

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(iotId)
        parcel.writeString(productKey)
        parcel.writeString(deviceName)
        parcel.writeString(deviceSecret)
    }

    override fun describeContents(): Int = 0

    override fun toString(): String {
        return StringBuilder().apply {
            append("AppIotResponse(iotId=")
            append(iotId)
            append(", productKey=")
            append(productKey)
            append(", deviceName=")
            append(deviceName)
            append(", deviceSecret=")
            append(deviceSecret)
            append(')')
        }.toString()
    }

    companion object CREATOR : Parcelable.Creator<AppIotResponse> {
        /**
         * Each readString result is forced non-null with !!, so a parcel holding a null in any of
         * the four slots throws instead of producing an object.
         */
        override fun createFromParcel(parcel: Parcel): AppIotResponse {
            return AppIotResponse(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!
            )
        }

        override fun newArray(size: Int): Array<AppIotResponse?> {
            return arrayOfNulls(size)
        }
    }
}
