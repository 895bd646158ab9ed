/*
 * Holds one device event and derives its category, weekday and display time, shifting the UTC
 * timestamp into the home's local time first.
 */
package com.lorrotor.homgar.bean

import app.text.Logger
import app.text.ToastUtil
import app.ui.adapter.UtilityHelper
import com.lorrotor.homgar.api.Business
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.TimeZone

data class EventBean(var eid: String = "", var mid: String = "", var addr: Int = 1, var port: Int = 1,
                     var time: String = "", var timezone: String = "", var timestamp:Long = 0,
                     var code: Int = 0, var subDeviceName:String? = "", var rule: ArrayList<Rule> = ArrayList(),
                     var param: String = ""
                     ){
    /**
     * These are declared in the body, so the data class's equals, hashCode, copy and toString
     * leave them out.
     */
    var isClick:Boolean = false
    var DID:String? = ""

    companion object{
        const val TYPE_WARNING       = 0x01
        const val TYPE_CUSTOM        = 0x00
    }

    fun getType():Int{
        // Codes above 127 are custom events. All others, 0 included, are warnings.
        return if (code > 127) TYPE_CUSTOM else TYPE_WARNING
    }

    val dayOfWeek: Int get() {
        var week = -1
        if(timestamp != 0L){
            try {
                val c:Calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
                // zoneOffset counts as minutes (0 without a home), so 480 adds 28,800,000 ms. DST
                // is added when it applies at the raw timestamp, and reading the result in UTC
                // gives local fields.
                var displayTime = timestamp + (Business.mHome?.zoneOffset ?: 0) * 60 * 1000
                if (ToastUtil.isDaylightAt(timestamp)){
                    displayTime += ToastUtil.getDstZoneOffset() * 60 * 1000
                }
                c.time  = Date(displayTime)
                week = c.get(Calendar.DAY_OF_WEEK)
            } catch (e: Exception) {
                UtilityHelper.logExceptionMessage(e, Logger.instance, "NoticeBean")
            }
        }
        // Returns -1 for a zero timestamp or a failure, else 1 for Sunday through 7 for Saturday.
        return week
    }

    val timeStr: String get() {
        var displayTime = 0L
        var formatTime: String = ""
        if(timestamp != 0L){
            try {
                displayTime = timestamp + (Business.mHome?.zoneOffset ?: 0) * 60 * 1000

                if (ToastUtil.isDaylightAt(timestamp)){
                    displayTime += ToastUtil.getDstZoneOffset() * 60 * 1000
                }
                // Uses the same shift as dayOfWeek and returns an empty string for a zero
                // timestamp or a failure.
                val format = SimpleDateFormat("yyyyMMddHH:mm")
                format.timeZone = TimeZone.getTimeZone("UTC")
                formatTime =  format.format(displayTime)
            } catch (e: Exception) {
                UtilityHelper.logExceptionMessage(e, Logger.instance, "NoticeBean")
            }
        }
        return formatTime
    }
}
