/*
 * Holds one day's record, with its values packed into param as comma-separated key=value pairs.
 * getData turns the pairs into RecordData with raw keys. getTimestampData adds the day's start,
 * taken from year, month and day through time and getTimestamp, to turn minute keys into absolute
 * minutes. A malformed number is logged and only that pair is skipped.
 */
package com.lorrotor.homgar.bean

import java.text.SimpleDateFormat
import app.text.Logger.instance as logger
import app.dialog.CommonUtils.logNumberFormatError

data class RecordBean(
    var MID: String = "",
    var addr: Int = 0,
    var port: Int = 0,
    var year: Int = 0,
    var month: Int = 0,
    var day: Int = 0,
    var param: String = "",
    var timezone: String = "",
) {
    /**
     * Splits param on commas, then each piece on "=". Pieces without "=" are skipped and only the
     * first two parts count, so "5=1.5" gives RecordData(5, 1.5). An empty param returns an empty
     * list.
     */
    fun getData(): ArrayList<RecordData> {
        val list = ArrayList<RecordData>()
        if (param.isNotEmpty()) {
            param.split(",").also {
                for (i in it.indices) {
                    it[i].split("=").also {
                        if (it.size >= 2) {
                            try {
                                list.add(
                                    RecordData(
                                        it[0].toLong(),
                                        it[1].toFloat()
                                    )
                                )
                            } catch (e: NumberFormatException) {
                                // Only the failing pair is dropped; the pairs after it are still
                                // parsed.
                                e.printStackTrace()
                                logNumberFormatError(e, logger, "RecordBean")
                            }
                        }
                    }
                }
            }
        }
        return list
    }

    /**
     * Parses time with the device's default time zone into epoch milliseconds at the start of that
     * day, using 0 if the result is null.
     */
    fun getTimestamp() =
        SimpleDateFormat("yyyy-MM-dd")
            .parse(time)?.time ?: 0L

    /**
     * Keys in [param] are minute offsets from the start of the record's day.
     */
    fun getTimestampData(): ArrayList<RecordData> {
        // The day start is converted from milliseconds to minutes before it is added. For example,
        // a start of 6,000,000 ms is 100 minutes, so "30=1.5" becomes RecordData(130, 1.5).
        val list = ArrayList<RecordData>()
        if (param.isNotEmpty()) {
            param.split(",").also {
                for (i in it.indices) {
                    it[i].split("=").also {
                        if (it.size >= 2) {
                            try {
                                list.add(
                                    RecordData(
                                        it[0].toLong() + getTimestamp() / 60 / 1000,
                                        it[1].toFloat()
                                    )
                                )
                            } catch (e: NumberFormatException) {
                                e.printStackTrace()
                                logNumberFormatError(e, logger, "RecordBean")
                            }
                        }
                    }
                }
            }
        }
        return list
    }

    /**
     * Month and day are not zero-padded, which the yyyy-MM-dd parser in getTimestamp still
     * accepts.
     */
    val time: String
        get() = "$year-$month-$day"
}
