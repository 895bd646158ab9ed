/*
 * Holds one hourly weather forecast entry as parcelable strings. It converts its date and hour
 * into epoch milliseconds in the current home's time zone.
 */
package com.lorrotor.homgar.bean

import android.os.Parcelable
import com.lorrotor.homgar.api.Business
import java.text.SimpleDateFormat
import java.util.TimeZone
import kotlinx.parcelize.Parcelize

@Parcelize
data class Hour(
    var date: String = "",
    var realFeelF: String = "",
    var weatherId: String = "",
    var tempF: String = "",
    var chanceofrain: String = "",
    var windSpeedKmph: String = "",
    var humidity: String = "",
    var uvi: String = "",
    var time: String = "",
    var windDir: String = "",
) : Parcelable {
    fun getTimestamp(): Long {
        val df = SimpleDateFormat("yyyy-MM-dd HH:00").apply { timeZone = TimeZone.getTimeZone(Business.mHome?.timeZone ?: "") }
        // time holds the hour times 100, so "900" becomes "09:00" and "1530" becomes "15:00"; a
        // non-numeric value throws NumberFormatException.
        val time =
            ((time.toInt() / 100).toString().let { if (it.toInt() < 10) "0$it:00" else "$it:00" })
        // Returns 0 when parsing yields null.
        return df.parse("$date $time")?.time ?: 0
    }
}
