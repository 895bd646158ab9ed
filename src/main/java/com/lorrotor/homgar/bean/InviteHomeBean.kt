/*
 * Represents an invitation to join a home. It derives the weekday and a display string from
 * createTime, using the current home's zone offset and date format.
 */
package com.lorrotor.homgar.bean

import com.lorrotor.homgar.api.Business
import java.util.Calendar
import java.util.Date
import java.util.TimeZone
import app.text.DateFormatter
import app.text.Logger
import app.text.ToastUtil

data class InviteHomeBean (
    var createTime: Long,
    var hid: String,
    var homeName: String,
    var id: Long
) {

    /**
     * Returns a Calendar weekday (1 = Sunday through 7 = Saturday), or -1 when createTime is 0 or
     * anything throws.
     */
    fun getDayOfWeek(): Int {
        try {
            if (createTime != 0L) {
                // The calendar reads fields in UTC, so the shifted instant yields the home's local
                // weekday.
                return Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
                    // zoneOffset is in minutes; for example, 480 adds 28,800,000 ms.
                    val zone = (Business.mHome?.zoneOffset ?: 0) * 60 * 1000
                    time = Date(
                        (createTime + zone + if (ToastUtil.isDaylightAt(createTime)) ToastUtil.getDstZoneOffset() * 60 * 1000 else 0),

                        )
                }.get(Calendar.DAY_OF_WEEK)
            }
        } catch (e: Exception) {
            Logger.logError("NoticeBean", e.toString())
        }
        return -1
    }

    /**
     * Returns an empty string when createTime is 0 or formatting fails.
     */
    val time: String get() {
        try {
            if (createTime != 0L) {
                return DateFormatter.formatWithPattern(
                    "${
                        DateFormatter.getDateFormat(Business.mHome?.dateFormat).format
                    } HH:mm",
                    createTime,
                    null
                )
            }
        } catch (e: Exception) {
            Logger.logError("NoticeBean", e.toString())
        }
        return ""
    }
}
