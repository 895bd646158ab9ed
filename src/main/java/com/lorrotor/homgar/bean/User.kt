/*
 * Carries a user's profile fields, notification bit flags and device fields, and moves them
 * through an Android Parcel. writeToParcel and Creator.createFromParcel walk the fields in the
 * same order, so adding or reordering a field means changing both. Nullable strings pass through
 * as null, and the non-null ones are asserted with !! on read.
 */
package com.lorrotor.homgar.bean

import android.os.Parcel
import android.os.Parcelable

data class User(
    var uid: String,
    var nickname: String?,
    var photo: String?,
    var areaCode: String?,
    var phone: String?,
    var email: String?,
    var tmpEmail: String?,
    var lang: String?,
    var isocode: String?,
    var notice: Int = 0,
    var config: String?,
    var agreementVer: String,
    var iotId: String,
    var productKey: String,
    var deviceName: String,
    var deviceSecret: String,
    var log: Int? = 0
): Parcelable {

    /**
     * Tests bit 1 of notice. For example, notice = 3 (binary 11) gives true, and notice = 1 gives
     * false.
     */
    val isEmailNotificationEnable: Boolean get() =  (notice shr 1).and(0x01) == 1

    /**
     * Tests bit 0 of notice. For example, notice = 2 gives false, and notice = 3 gives true.
     */
    val isMobileNotificationEnable: Boolean get() = notice.and(0x01) == 1

    override fun toString(): String = "User(uid=$uid, nickname=$nickname, photo=$photo, areaCode=$areaCode, phone=$phone, email=$email, tmpEmail=$tmpEmail, lang=$lang, isocode=$isocode, notice=$notice, config=$config, agreementVer=$agreementVer, iotId=$iotId, productKey=$productKey, deviceName=$deviceName, deviceSecret=$deviceSecret, log=$log)"

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(uid)
        dest.writeString(nickname)
        dest.writeString(photo)
        dest.writeString(areaCode)
        dest.writeString(phone)
        dest.writeString(email)
        dest.writeString(tmpEmail)
        dest.writeString(lang)
        dest.writeString(isocode)
        dest.writeInt(notice)
        dest.writeString(config)
        dest.writeString(agreementVer)
        dest.writeString(iotId)
        dest.writeString(productKey)
        dest.writeString(deviceName)
        dest.writeString(deviceSecret)
        // Nullable log: presence flag, then the value when present
        if (log == null) dest.writeInt(0)
        else {
            dest.writeInt(1)
            dest.writeInt(log as Int)
        }

    }

    override fun describeContents() = 0

    class Creator : Parcelable.Creator<User> {
        /**
         * Reads the optional log from the flag written last. A flag of 0 yields null, and any
         * other flag reads the int that follows. The non-null strings throw if the parcel held
         * null in their place.
         */
        override fun createFromParcel(parcel: Parcel) = User(
            parcel.readString()!!,
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readInt(),
            parcel.readString(),
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readString()!!,
            if (parcel.readInt() == 0) null else parcel.readInt())

        override fun newArray(size: Int): Array<User?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<User> = Creator()
    }
}
