/*
 * Holds a daily forecast: an expires value, a list of QueryDay entries and a firstItemTime value.
 * It flattens them into a Parcel as expires, item count, each entry, then firstItemTime. CREATOR
 * rebuilds the object by reading that same sequence, so both methods must change together.
 */
package com.lorrotor.homgar.bean

import android.os.Parcel
import android.os.Parcelable

public data class QueryWeatherDaily(
        var expires: Long,

        var items: ArrayList<QueryDay>,

        var firstItemTime: Long
) : Parcelable {

    override fun describeContents(): Int = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeLong(expires)
        // item count followed by each item without null markers
        out.writeInt(items.size)
        for (item in items) {
            item.writeToParcel(out, flags)
        }
        out.writeLong(firstItemTime)
    }

    /**
     * items adds the ArrayList's element-wise hash, so lists with equal entries in the same order
     * hash alike. An empty list adds 1.
     */
    override fun hashCode(): Int {
        var result: Int = expires.hashCode()
        result = result * 31 + items.hashCode()
        result = result * 31 + firstItemTime.hashCode()
        return result
    }

    override fun toString(): String = "QueryWeatherDaily(expires=$expires, items=$items, " +
            "firstItemTime=$firstItemTime)"

    companion object {
        @JvmField
        public val CREATOR: Parcelable.Creator<QueryWeatherDaily> = object : Parcelable.Creator<QueryWeatherDaily> {

            override fun createFromParcel(parcel: Parcel): QueryWeatherDaily {
                val mExpires: Long = parcel.readLong()
                val size: Int = parcel.readInt()
                var mItems = ArrayList<QueryDay>(size)
                // Each QueryDay read must consume exactly what its writeToParcel wrote, or
                // firstItemTime is taken from the wrong position. A count of 0 skips the loop and
                // yields an empty list.
                for (i in 0 until size) {
                    mItems.add(QueryDay.CREATOR.createFromParcel(parcel))
                }
                val mFirstItemTime: Long = parcel.readLong()
                return QueryWeatherDaily(
                        mExpires,
                        mItems,
                        mFirstItemTime
                )
            }

            override fun newArray(size: Int): Array<QueryWeatherDaily?> = arrayOfNulls(size)

        }
    }
}
