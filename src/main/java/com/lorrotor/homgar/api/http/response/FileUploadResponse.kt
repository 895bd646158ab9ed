/*
 * Holds an uploaded file's id and path, both defaulting to empty strings, and passes them through
 * an Android Parcel.
 */
package com.lorrotor.homgar.api.http.response

import android.os.Parcel
import android.os.Parcelable

data class FileUploadResponse(var fileId: String = "", var filePath: String = "") : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(fileId)
        parcel.writeString(filePath)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<FileUploadResponse> {
        override fun createFromParcel(parcel: Parcel): FileUploadResponse {
            // Reads both strings in write order, fileId then filePath. A null string in the parcel
            // throws here.
            return FileUploadResponse(
                parcel.readString()!!,
                parcel.readString()!!
            )
        }

        override fun newArray(size: Int): Array<FileUploadResponse?> {
            return arrayOfNulls(size)
        }
    }
}
