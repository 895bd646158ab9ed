/*
 * Packs an expiry value and a list of Hour items into a Parcel and rebuilds them. The layout is
 * the expiry long, then an int count, then each Hour written one after another. createFromParcel
 * must read in that exact order. Unlike the daily list, each Hour is rebuilt through the creator
 * that kotlinx.parcelize's parcelableCreator finds for Hour.
 */
package com.lorrotor.homgar.bean

import android.os.Parcel
import android.os.Parcelable
import kotlinx.parcelize.parcelableCreator

data class WeatherHourly(var expires: Long, var items: ArrayList<Hour>) : Parcelable {
    override fun toString(): String {
        val sb1 = StringBuilder("WeatherHourly(expires=")
        sb1.append(expires)
        sb1.append(", items=")
        sb1.append(items)
        return sb1.append(')').toString()
    }

    companion object CREATOR : Parcelable.Creator<WeatherHourly> {
        override fun createFromParcel(parcel: Parcel): WeatherHourly {
            val expires = parcel.readLong()
            val size = parcel.readInt()
            val items = ArrayList<Hour>(size)
            // items are written one after another without null markers
            for (i in 0 until size) {
                // parcelableCreator is called once per item; it returns the Hour creator that
                // reads one record at the current parcel position.
                items.add(parcelableCreator<Hour>().createFromParcel(parcel))
            }
            return WeatherHourly(expires, items)
        }

        override fun newArray(size: Int): Array<WeatherHourly?> {
            return arrayOfNulls(size)
        }
    }
    
    /**
     * Within run, this is the parcel, so each Hour writes itself into the same stream right after
     * the count.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) = parcel.run {
        
        writeLong(expires)
        val _itemsIterator = items.iterator()
        val _itemsSize = items.size
        writeInt(_itemsSize)
        while (_itemsIterator.hasNext()) {
            _itemsIterator.next().writeToParcel(this, flags)
        }
    }
    
    override fun describeContents(): Int = 0
    
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is WeatherHourly) return false
        if (expires != other.expires) return false
        if (items != other.items) return false
        return true
    }
    
    override fun hashCode(): Int {
        // The long expiry is reduced to an int by XORing its two halves, and the list's hash is
        // then mixed in with the usual multiplier of 31.
        var result = (expires xor (expires ushr 32)).toInt()
        result = 31 * result + items.hashCode()
        return result
    }
}
