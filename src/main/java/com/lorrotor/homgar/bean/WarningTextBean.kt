/*
 * Carries a warning code, an optional port and the warning text, and is Parcelable so Android can
 * pass it between components. writeToParcel and Creator must agree on the field order and on the
 * null flag for port.
 */
package com.lorrotor.homgar.bean

import android.os.Parcel
import android.os.Parcelable

data class WarningTextBean(
    var code: Int = 0,
    private var port: Int? = null,
    var text: String = ""
): Parcelable  {

    // A missing or zero port falls back to port 1
    var textPort: Int
        get() {
            // A local copy lets the mutable property be smart-cast. Example: port 3 gives 3, while
            // null or 0 gives 1.
            val port = port
            return when {
                port != null && port != 0 -> port
                else -> 1
            }
        }
        set(port) {
            // The value is stored as given, so setting 0 reads back as 1, but the parcel still
            // carries 0.
            this.port = port
        }


    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(code)
        // A leading flag tells whether a port value follows
        val port = port
        if (port == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(port)
        }
        parcel.writeString(text)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<WarningTextBean> = WarningTextBean.Creator()
    }

    class Creator : Parcelable.Creator<WarningTextBean> {
        override fun createFromParcel(parcel: Parcel): WarningTextBean {
            // Reads in write order: code, flag, the port only when the flag is non-zero, then
            // text; a null text string throws here.
            return WarningTextBean(
                parcel.readInt(),
                if (parcel.readInt() == 0) null else parcel.readInt(),
                parcel.readString()!!
            )
        }

        override fun newArray(size: Int): Array<WarningTextBean?> {
            return arrayOfNulls(size)
        }
    }

}
