/*
 * Wraps a list of CurrencyBean items so it can travel in a Parcel. writeToParcel writes the list
 * size and then each item's own fields. CREATOR reads the size back and rebuilds that many items
 * with the CurrencyBean creator, so item order is kept.
 */
package com.lorrotor.homgar.api.http.response

import android.os.Parcel
import android.os.Parcelable
import com.lorrotor.homgar.bean.CurrencyBean
import kotlinx.parcelize.parcelableCreator

data class CurrencyResponse(
    val currency: ArrayList<CurrencyBean>,
) : Parcelable {
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Size first, then each item without a null marker
        parcel.writeInt(currency.size)
        for (item in currency) {
            item.writeToParcel(parcel, flags)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun toString(): String {
        return StringBuilder().apply {
            append("CurrencyResponse(currency=")
            append(currency)
            append(')')
        }.toString()
    }

    companion object CREATOR : Parcelable.Creator<CurrencyResponse> {
        override fun createFromParcel(parcel: Parcel): CurrencyResponse {
            // This count must be the size written first. With zero, the loop never runs and an
            // empty list comes back, while a negative count makes the ArrayList constructor throw.
            val length = parcel.readInt()
            val array = ArrayList<CurrencyBean>(length)
            var i = 0
            while (i != length) {
                // A creator is looked up on every pass, and each item is read straight from the
                // parcel because no null marker was written before it.
                array.add(parcelableCreator<CurrencyBean>().createFromParcel(parcel))
                i++
            }
            return CurrencyResponse(array)
        }

        override fun newArray(size: Int): Array<CurrencyResponse?> {
            return arrayOfNulls(size)
        }
    }
}
