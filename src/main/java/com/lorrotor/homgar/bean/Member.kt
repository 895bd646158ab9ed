/*
 * Holds one member record and passes it between Android components through a Parcel. writeToParcel
 * and Creator.createFromParcel must handle the same ten values in the same order, from uid to hid;
 * any change to one needs the same change in the other.
 */
package com.lorrotor.homgar.bean

import android.os.Parcel
import android.os.Parcelable

data class Member(
    var uid: String,
    var nickname: String?,
    var email: String?,
    var areaCode: String?,
    var phone: String?,
    var photo: String?,
    var owner: Int,
    var rightCode: Int,
    var createTime: Long,
    var hid: String
) : Parcelable {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Member> = Creator()
    }

    /**
     * The no-argument form gives empty uid and hid, null optional strings and zero numbers.
     */
    constructor() : this("", null, null, null, null, null, 0, 0, 0, "")

    /**
     * If phone is null or empty, this falls back to email, or to "" when email is null. Otherwise
     * it joins area code and phone, so "86" and "5550100" give "86-5550100".
     */
    val displayName: String
        get() = if (phone.isNullOrEmpty()) {
            email ?: ""
        } else {
            "$areaCode-$phone"
        }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(uid)
        out.writeString(nickname)
        out.writeString(email)
        out.writeString(areaCode)
        out.writeString(phone)
        out.writeString(photo)
        out.writeInt(owner)
        out.writeInt(rightCode)
        out.writeLong(createTime)
        out.writeString(hid)
    }

    class Creator : Parcelable.Creator<Member> {
        override fun createFromParcel(parcel: Parcel): Member {
            // The !! on the first and last reads relies on writeToParcel having written uid and
            // hid as non-null strings.
            return Member(
                parcel.readString()!!,
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readInt(),
                parcel.readInt(),
                parcel.readLong(),
                parcel.readString()!!
            )
        }

        override fun newArray(size: Int): Array<Member?> {
            return arrayOfNulls(size)
        }
    }
}
