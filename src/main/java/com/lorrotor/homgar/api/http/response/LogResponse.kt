/*
 * Holds one integer log value that Android can pass in a Parcel. writeToParcel writes a single int
 * and CREATOR reads it back, so both must stay in step.
 */
package com.lorrotor.homgar.api.http.response

import android.os.Parcel
import android.os.Parcelable

data class LogResponse(var log: Int = 0) : Parcelable {
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(log)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<LogResponse> {
        override fun createFromParcel(parcel: Parcel): LogResponse {
            return LogResponse(parcel.readInt())
        }

        override fun newArray(size: Int): Array<LogResponse?> {
            return arrayOfNulls(size)
        }
    }
}
