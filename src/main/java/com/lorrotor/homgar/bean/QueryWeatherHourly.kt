/*
 * Holds an hourly forecast: an expires value, a list of QueryHour entries and a firstItemTime
 * value. It is written to a Parcel as expires, item count, each entry in list order, then
 * firstItemTime. CREATOR reads the values back in exactly that order, so a change to one side
 * needs the matching change on the other.
 */
package com.lorrotor.homgar.bean

import android.os.Parcel
import android.os.Parcelable

public data class QueryWeatherHourly(
        var expires: Long,

        var items: ArrayList<QueryHour>,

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
     * items adds the ArrayList's element-wise hash, so equal entries in equal order give the same
     * result. An empty list adds 1.
     */
    override fun hashCode(): Int {
        var result: Int = expires.hashCode()
        result = result * 31 + items.hashCode()
        result = result * 31 + firstItemTime.hashCode()
        return result
    }

    override fun toString(): String = "QueryWeatherHourly(expires=$expires, items=$items, " +
            "firstItemTime=$firstItemTime)"

    companion object {
        @JvmField
        public val CREATOR: Parcelable.Creator<QueryWeatherHourly> = object : Parcelable.Creator<QueryWeatherHourly> {

            override fun createFromParcel(parcel: Parcel): QueryWeatherHourly {
                val mExpires: Long = parcel.readLong()
                val size: Int = parcel.readInt()
                var mItems = ArrayList<QueryHour>(size)
                // The loop runs exactly size times. Each QueryHour read must consume only the
                // bytes its writeToParcel produced, or the trailing firstItemTime read is
                // misaligned. A size of 0 leaves the list empty.
                for (i in 0 until size) {
                    mItems.add(QueryHour.CREATOR.createFromParcel(parcel))
                }
                val mFirstItemTime: Long = parcel.readLong()
                return QueryWeatherHourly(
                        mExpires,
                        mItems,
                        mFirstItemTime
                )
            }

            override fun newArray(size: Int): Array<QueryWeatherHourly?> = arrayOfNulls(size)

        }
    }
}
