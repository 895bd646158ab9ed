/*
 * Holds one notice whose time is stored as epoch seconds, and turns that time into display text or
 * a weekday for the current home.
 */
package com.lorrotor.homgar.bean

import com.lorrotor.homgar.api.Business
import app.text.DateFormatter
import app.text.Logger
import app.text.ToastUtil
import java.util.Calendar
import java.util.Date
import java.util.TimeZone

/**
 * Module: Bean
 * Filename: NoticeBean
 */
data class NoticeBean(
    var NID: String = "",
    var UID: String = "",
    var ntype: Int = 1,
    var title: String = "",
    var content: String = "",
    var noticeTime: Long = 0L,
    var param: String = "", //通知参数
    var status: Int = 0
) {

    /**
     * Converts seconds to milliseconds for the home's date format; a zero time or any formatter
     * exception gives an empty string.
     */
    fun getTime(): String {
        return if (noticeTime != 0L) {
            try {
                DateFormatter.formatDateTime(
                    Business.mHome?.dateFormat,
                    noticeTime * 1000,
                    true
                )
            } catch (e: Exception) {
                Logger.logError("NoticeBean", e.toString())
                ""
            }
        } else ""
    }

    /**
     * 在周几会用到
     */
    fun getDayOfWeek(): Int {

        // Zero time or an exception gives -1, outside Calendar's 1 (Sunday) to 7 (Saturday).
        return if (noticeTime != 0L) {
            try {
                // A UTC calendar reads an instant shifted by the home offset in minutes, so its
                // fields are home wall-clock values; an offset of 480 adds 28,800,000 ms.
                val calendar =
                    Calendar.getInstance(TimeZone.getTimeZone("UTC"))

                // home time zone offset in milliseconds
                val zoneOffset = (Business.mHome?.zoneOffset ?: 0) * 60 * 1000
                val timeZoneOffset = if (ToastUtil.isDaylightAt(noticeTime * 1000)) {
                    ToastUtil.getDstZoneOffset() * 60 * 1000
                } else {
                    0
                }
                calendar.time = Date(noticeTime * 1000 + zoneOffset + timeZoneOffset)
                calendar.get(Calendar.DAY_OF_WEEK)
            } catch (e: Exception) {
                Logger.logError("NoticeBean", e.toString())
                -1
            }
        } else -1
    }

}
