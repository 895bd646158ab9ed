/*
 * Holds one watering schedule for a valve port and converts it to and from the device's hex
 * parameter string. getParamByPlan packs a plan into a flags byte followed by little-endian 16-bit
 * fields, and getPlanByParam reads the same layout back. getPlansByParam and getParamByPlans
 * handle comma-separated lists. canExecute and getIntervalNextDay decide when the plan runs, and
 * the remaining members build localized display text. Parcel writing and reading must keep the
 * same field order.
 */
package com.lorrotor.homgar.bean

import android.os.Parcel
import android.os.Parcelable
import com.lorrotor.homgar.api.Business
import app.text.DateFormatter
import app.text.Logger
import text.StringKey
import app.text.StringResources
import util.DecodeUtil
import java.util.Calendar
import java.util.Date
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * repeatDay is indexed Sunday-first (index 0 = Sunday), which matches Calendar.DAY_OF_WEEK minus
 * one. Only constructor properties take part in copy(), equals, hashCode, toString and parcelling,
 * and copy() reuses the same repeatDay array.
 */
data class PlanBeanNew(
    var isTakeOn: Boolean = true, // 是否开启
    var hour: Int = 8, // 时
    var minute: Int = 0, // 分
    var duration: Int = 10 * 60, //单位 秒
    var waterVolume: Float = 0f,
    var mode: Int = MODE_IRRIGATION, //模式：1 普通浇水，2 喷雾，3 间歇模式
    var repeatMode: Int = REPEAT_EVERYDAY, //类型：0 单次，1 每天，2 奇数日，3 偶数日，4 周定义，5 间隔天数，6 间隔小时
    var repeatDay: Array<Boolean> = Array(7) { false }, //定义周日-周六重复标记。
    var port: Int, // 电磁阀
    var type: PlanType = PlanType.TYPE_CONTROLLER, //普通控制器或水泵
    var intervalNum: Int = 0, //间隔数，单位为天或小时
    var effectiveDate: T4Date? = null, // 生效日期
    var openValveTime: Int? = null, //阀开始时间 秒
    var closeValveTime: Int? = null //阀关闭时间 秒
) : Parcelable {

    // mode is stored in two bits and repeatMode in three bits of the encoded time word, so these
    // codes must stay within 0..3 and 0..7.
    companion object {
        const val MODE_IRRIGATION = 1 //普通浇水
        const val MODE_MIST = 2 //喷雾
        const val MODE_SOAK = 3 //间歇模式

        const val REPEAT_ONCE = 0 //单次
        const val REPEAT_EVERYDAY = 1 //每天
        const val REPEAT_ODD_DAY = 2 //奇数日
        const val REPEAT_EVEN_DAY = 3 //偶数日
        const val REPEAT_CUSTOM = 4 //周定义
        const val REPEAT_INTERVAL_DAY = 5 //间隔天数
        const val REPEAT_INTERVAL_HOUR = 6 //间隔小时

        @JvmField
        val CREATOR = object : Parcelable.Creator<PlanBeanNew> {
            // Reads values in exactly the order writeToParcel writes them. The weekday count comes
            // first, and each nullable Int is preceded by a 0/1 presence flag. Body fields such as
            // planIndex and tempMaxProtectTime are not parcelled, so they come back at their
            // initializer values.
            override fun createFromParcel(parcel: Parcel): PlanBeanNew {
                return PlanBeanNew(
                    parcel.readInt() != 0, // isTakeOn
                    parcel.readInt(), // hour
                    parcel.readInt(), // minute
                    parcel.readInt(), // duration
                    parcel.readFloat(), // waterVolume
                    parcel.readInt(), // mode
                    parcel.readInt(), // repeatMode
                    BooleanArray(parcel.readInt()) { parcel.readInt() != 0 }.toTypedArray(), // repeatDay
                    parcel.readInt(), // port
                    PlanType.valueOf(parcel.readString()!!), // type
                    parcel.readInt(), // intervalNum
                    parcel.readParcelable(PlanBeanNew::class.java.classLoader), // effectiveDate
                    parcel.readInt().let { if (it == 0) null else parcel.readInt() }, // openValveTime
                    parcel.readInt().let { if (it == 0) null else parcel.readInt() }  // closeValveTime
                )
            }

            override fun newArray(size: Int): Array<PlanBeanNew?> {
                return arrayOfNulls(size)
            }
        }

        // 左侧补 0，使十六进制字符串长度为 len 个字节
        private fun transStr(str: String, len: Int): String {
            var getHexStr = str
            val length = len * 2
            if (getHexStr.length != length) {
                var s = ""
                // If str is already longer than len bytes, the count is negative, repeat runs zero
                // times, and str is returned unchanged. For example, transStr("1a", 2) gives
                // "001a".
                repeat(length - getHexStr.length) {
                    s += '0'
                }
                getHexStr = s + getHexStr
            }
            return getHexStr
        }

        //解析单条计划参数，包含多条时返回 null
        fun getPlanByParam(param: String, port: Int, is4G: Boolean = false): PlanBeanNew? {
            // Returns null for an empty string, for more than one comma-separated entry, for an
            // entry shorter than 10 hex characters, or when any field is not valid hex
            // (NumberFormatException).
            try {
                if (param.isEmpty()) return null
                val split = param.split(",")
                if (split.size > 1) {
                    Logger.logError("getPlansByParam", "参数错误")
                    return null
                }
                var plan: PlanBeanNew? = null
                split.forEach { str ->
                    val s = if (str.length >= 20 && is4G) {
                        // Drops the one-byte length prefix that getParamByPlan adds for 4G
                        // devices; a string under 20 characters is parsed as it is.
                        str.substring(2)
                    } else {
                        str
                    }
                    if (s.length >= 10) {
                        plan = PlanBeanNew(
                            port = port,
                        ).apply {
                            this.port = port
                            // Byte 0: bits 0–6 are the weekday mask (or the interval count), and
                            // bit 7 is the enabled flag.
                            val flags: Int = s.substring(0, 2).toInt(16)
                            val valInt = flags and 0x7f
                            // Bit i sets repeatDay[i] for every repeat mode, so interval plans
                            // also get their count's bits copied here.
                            repeat(7) {
                                repeatDay[it] = valInt shr it and 1 == 1
                            }
                            isTakeOn = flags shr 7 and 1 == 1

                            val timeBits: Int = s.substring(2, 6).toInt(16)
                            // Swaps the two bytes to read a little-endian field. For example,
                            // "1E4A" → 0x4A1E = 18974, giving minute 30, hour 8, repeatMode 1 and
                            // mode 1.
                            val timeValue = ((timeBits shl 8) or (timeBits shr 8)) and 0xffff
                            minute = timeValue and 0x3f
                            hour = (timeValue shr 6) and 0x1f
                            repeatMode = (timeValue shr 11) and 0x7
                            mode = timeValue shr 14 and 0x3
                            // In interval modes, the 7 low flag bits hold the day or hour count
                            // instead of weekdays.
                            if (repeatMode == REPEAT_INTERVAL_DAY || repeatMode == REPEAT_INTERVAL_HOUR) {
                                intervalNum = valInt
                            }
                            val durationBits = s.substring(6, 10).toInt(16)
                            // Same byte swap: "2C01" → 0x012C = 300 seconds.
                            duration = ((durationBits shl 8) or (durationBits shr 8)) and 0xffff
                            // 间歇模式下设备以分钟为单位
                            if (mode == MODE_SOAK) {
                                // A soak plan stores its duration in minutes on the device, so it
                                // is converted to seconds here.
                                duration *= 60
                            }
                            // The optional volume field is in tenths. A nonzero value turns
                            // waterVolume into a 1f marker and keeps the real volume in
                            // tempWaterVolume. The parsed duration becomes the protect time, and
                            // duration is reset to 600 s. With no volume field or a zero volume,
                            // tempMaxProtectTime keeps its constructor value of 3000.
                            if (s.length >= 14) {
                                val volumeBits = s.substring(10, 14).toInt(16)
                                val r = (((volumeBits shl 8) or (volumeBits shr 8)) and 0xffff) / 10f
                                when (r) {
                                    0f -> waterVolume = r
                                    else -> {
                                        waterVolume = 1f
                                        tempWaterVolume = r
                                        tempMaxProtectTime = duration
                                        //最大保护10分钟
                                        duration = 10 * 60
                                    }
                                }
                            }

                            // The optional effective-date field follows at hex characters 14–17.
                            if (s.length >= 18) {
                                val dateBits = s.substring(14, 18).toInt(16)
                                effectiveDate = T4Date.getD2DateByParam((((dateBits shl 8) or (dateBits shr 8)) and 0xffff).toLong())
                            }

                            // Valve open and close times appear only when 26 or more characters
                            // are present, and both are read together. Soak plans store them in
                            // minutes.
                            if (s.length >= 26) {
                                val openBits = s.substring(18, 22).toInt(16)
                                openValveTime = (openBits shl 8 or (openBits shr 8)) and 0xffff
                                val closeBits = s.substring(22, 26).toInt(16)
                                closeValveTime = (closeBits shl 8 or (closeBits shr 8)) and 0xffff
                                if (mode == MODE_SOAK) {
                                    openValveTime = openValveTime!! * 60
                                    closeValveTime = closeValveTime!! * 60
                                }
                            }
                            // Always 0 here; getPlansByParam overwrites it with the entry's
                            // position.
                            planIndex = 0
                        }
                    }
                }
                return plan
            } catch (e: NumberFormatException) {
                return null
            }
        }

        /**
         * Encodes in this order: flags byte, time word, duration, the volume field (only when
         * is7P), the effective date (if set), and open/close times (only with a date and both
         * times non-null). Each 16-bit field goes through DecodeUtil.swapBytes and is padded to 4
         * hex characters.
         */
        fun getParamByPlan(plan: PlanBeanNew, is7P: Boolean, is4G: Boolean = false): String =
            buildString {
                fun transWatering(time: Int) = transStr(DecodeUtil.swapBytes(time).toString(16), 2)

                // CUSTOM sets bit i for each true repeatDay[i], interval modes put intervalNum in
                // the low bits, and every other mode sends 0. For example, Sunday plus Monday
                // gives 1 + 2 = 3.
                val repeatDay =
                    if (plan.repeatMode == REPEAT_CUSTOM) plan.repeatDay.mapIndexed { i, b ->
                        if (b) 1 shl i
                        else 0
                    }.sum()
                    else if (plan.repeatMode == REPEAT_INTERVAL_DAY || plan.repeatMode == REPEAT_INTERVAL_HOUR) {
                        plan.intervalNum
                    } else 0
                // Adding 128 sets bit 7, the enabled flag that getPlanByParam reads back.
                val value = if (plan.isTakeOn) repeatDay + 128 else repeatDay
                // Packs minute into bits 0–5, hour into 6–10, repeatMode into 11–13 and mode into
                // 14–15. For example, 08:30 with repeatMode 1 and mode 1 gives 30 + 512 + 2048 +
                // 16384 = 18974.
                val time = plan.minute + (plan.hour shl 6) + (plan.repeatMode shl 11) + (plan.mode shl 14)
                val s: String = DecodeUtil.swapBytes(time).toString(16)

                append(transStr(value.toString(16), 1))
                append(transStr(s, 2))
                var plantime = plan.duration
                // Soak-mode duration goes out in minutes, the reverse of the ×60 applied when
                // parsing.
                if (plan.mode == 3) {
                    plantime /= 60
                }
                if (is7P) {
                    if (plan.waterVolume != 0f) {
                        // For a volume-based plan, the duration slot carries the protect time
                        // rather than duration, and the volume goes in tenths. For example, 2.5
                        // becomes 25.
                        append(transWatering(if (plan.mode == 3) plan.tempMaxProtectTime / 60 else plan.tempMaxProtectTime))
                        append(transWatering((plan.tempWaterVolume * 10).toInt()))
                    } else {
                        append(transWatering(plantime))
                        append(transWatering(0))
                    }
                } else {
                    // Without is7P no volume field is written, so later fields start two bytes
                    // earlier.
                    append(transWatering(plantime))
                }

                if (plan.effectiveDate != null) {
                    plan.effectiveDate?.let {
                        //生效日期
                        append(transWatering(it.d2ParamByDate))
                        if (plan.openValveTime != null && plan.closeValveTime != null) {
                            if (plan.mode == 3) {
                                append(transWatering(plan.openValveTime!! / 60))
                                append(transWatering(plan.closeValveTime!! / 60))
                            } else {
                                append(transWatering(plan.openValveTime!!))
                                append(transWatering(plan.closeValveTime!!))
                            }
                        }
                    }
                }

                // 4G设备：在开头加上参数的字节长度
                if (is4G) {
                    // Prefixes the byte count of everything built so far. For example, 18 hex
                    // characters → 9 → "09". getPlanByParam strips this prefix.
                    insert(0, transStr((length / 2).toString(16), 1))
                }
            }

        /**
         * Joins the encoded plans with commas in list order; an empty list gives an empty string.
         */
        fun getParamByPlans(plans: ArrayList<PlanBeanNew>, is7P: Boolean, is4G: Boolean = false): String {
            return buildString {
                plans.forEachIndexed { index, plan ->
                    val param = getParamByPlan(plan, is7P, is4G)
                    if (index == plans.size - 1) append(param)
                    else append(param + ",")
                }
            }
        }

        //获取所有定时计划
        fun getPlansByParam(param: String, port: Int, is4G: Boolean = false): ArrayList<PlanBeanNew>? {
            if (param.isEmpty()) return null
            val list = ArrayList<PlanBeanNew>()
            // Indexes count every comma-separated entry, including skipped short or unparsable
            // ones. planIndex is therefore the entry's position in the original string, not in the
            // returned list.
            param.split(",").forEachIndexed { index, str ->
                if (str.length >= 10) {
                    getPlanByParam(str, port, is4G)?.let {
                        it.planIndex = index
                        list.add(it)
                    }
                }
            }
            return list
        }

    }

    // Zero-based position of the plan; getPositionName adds one, while positionName149 uses it as
    // it stands.
    var planIndex = 0

    var addr = 1

    var MID = ""
    // The same MID as the Kotlin callers read it (plan.mid).
    var mid: String get() = MID; set(value) { MID = value }

    var iotId: String = ""

    // 按水量浇水时的最长保护时长 秒
    var tempMaxProtectTime = if (waterVolume == 0f) 3000 else duration

    // This and tempMaxProtectTime are body properties, so copy() and unparcelling reset them to
    // initializers evaluated from the constructor values. With the default waterVolume of 0, the
    // protect time is 3000 s.
    var tempWaterVolume = 1f

    // 判断计划在指定时间是否可执行
    fun canExecute(date: T4Date): Boolean {
        // With no effective date the lower bound is 0, so any date passes this check.
        if (date.timeStamp < (effectiveDate?.timeStamp ?: 0L)) {
            return false
        }
        if (repeatMode == REPEAT_INTERVAL_HOUR) {
            // All times below are whole minutes since the epoch. The first run is the effective
            // moment plus the plan's hour and minute.
            val offsetTime = (effectiveDate?.timeStampInMillis ?: 0L) / 60000
            val nowOffsetTime = offsetTime + (hour * 60 + minute)
            // timTwo is midnight after date (the date field plus one). result is the number of
            // minutes from the first run to that midnight.
            val timTwo = date.copy()
            timTwo.hour = 0
            timTwo.minute = 0
            timTwo.date += 1
            val realOffsetTime = timTwo.timeStampInMillis / 60000
            val result = (realOffsetTime - nowOffsetTime)
            if (result < 0) return false
            // mult is the time from the last run before that midnight back to the midnight. For
            // example, with a 6 h interval and runs at 02:00, 08:00, 14:00 and 20:00, mult = 240.
            // At 10:00 the 20:00 run is still ahead, so the plan passes; at 21:00 it fails. An
            // intervalNum of 0 makes this remainder throw ArithmeticException.
            val mult = result % (intervalNum * 60)
            // 当前时间已经跳过，或余数超过一天（1440 分钟），不可执行
            val endTime = 1440
            if (realOffsetTime - mult < (date.timeStampInMillis / 60000) || mult > endTime) return false
        } else {
            // For every other mode, a plan whose time of day is earlier than date's time has
            // already passed for that day.
            if (hour * 60 + minute < date.hour * 60 + date.minute) {
                return false
            }
            when (repeatMode) {
                REPEAT_ODD_DAY -> if (date.date % 2 != 1) {
                    return false
                }
                REPEAT_ONCE, REPEAT_EVERYDAY -> return true
                REPEAT_EVEN_DAY -> if (date.date % 2 != 0) {
                    return false
                }
                // Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so calDay - 1 lines
                // up with the Sunday-first repeatDay.
                REPEAT_CUSTOM -> {
                    val instance = Calendar.getInstance()
                    instance.time = Date(date.dayTimeStamp)
                    val calDay = instance.get(Calendar.DAY_OF_WEEK)
                    return repeatDay[calDay - 1]
                }
                REPEAT_INTERVAL_DAY -> {
                    // Counts whole days by integer division by 86400000 ms. The plan runs when the
                    // day difference is a multiple of intervalNum, and an intervalNum of 0 throws
                    // ArithmeticException.
                    val offsetTime = (effectiveDate?.dayTimeStamp ?: 0L) / 86400000
                    val day = date.copy()
                    day.hour = 0
                    val realOffsetTime = day.dayTimeStamp / 86400000
                    if (((realOffsetTime - offsetTime) % intervalNum) != 0L) return false
                }
                else -> return false
            }
        }

        // Odd-day, even-day and interval-day dates that pass their checks reach here; any unknown
        // repeatMode has already returned false.
        return true
    }


    //计算间隔天数计划的下个执行日期，callback 第一个参数：0 在 date 当天，1 下个执行日期，2 无下个执行日期
    fun getIntervalNextDay(startDate: T4Date, date: T4Date, isCalNextDay: Boolean, callback: (Int, T4Date) -> Unit) {
        // day, startDay and curDay are whole-day counts, found by integer division of the
        // timestamps by 86400000.
        val day: Long = (effectiveDate?.dayTimeStamp ?: 0L) / 86400000
        val startDay: Long = startDate.dayTimeStamp / 86400000
        val curDay: Long = date.dayTimeStamp / 86400000
        // A zero interval has no next day and would otherwise divide by zero below.
        if (intervalNum == 0) {
            callback(2, date)
            return
        }
        // mult is how far startDay sits past the last run day. For example, with effective day
        // 100, startDay 105 and interval 3, mult = 2, so the next run is one day later, day 106.
        val mult = (startDay - day) % intervalNum
        val nextTime: Long
        // When the effective day is still ahead, the remainder is not used, so a negative mult
        // does no harm.
        if (day > startDay) {
            //生效日期在开始日期之后，生效日期就是下个执行日期
            nextTime = effectiveDate?.dayTimeStamp ?: 0L
        } else {
            if (day == startDay || mult == 0L) {
                //日期符合条件，计划时分未过则为当天，否则顺延到下个间隔
                val offsetTime = hour * 60 + minute
                val myTempTime = startDate.hour * 60 + startDate.minute
                if (offsetTime >= myTempTime) {
                    nextTime = startDate.dayTimeStamp
                } else {
                    // When the plan's time has already passed on a matching day (mult 0), this
                    // adds a full intervalNum days.
                    nextTime = startDate.dayTimeStamp + (intervalNum - mult) * 86400000L
                }
            } else {
                // 计算下一个需要执行的日期
                nextTime = startDate.dayTimeStamp + (intervalNum - mult) * 86400000L
            }
        }
        val timeByTimeStamp = T4Date.getTimeByTimeStamp(nextTime)
        val nextDay = nextTime / 86400000
        // Compares the next day with date's day: later gives 2 with date, the same day gives 0,
        // and earlier gives 1. Without isCalNextDay the result is always 1.
        if (isCalNextDay) {
            if (nextDay > curDay) {
                callback(2, date)
            } else if (nextDay == curDay) {
                callback(0, timeByTimeStamp)
            } else {
                callback(1, timeByTimeStamp)
            }
        } else {
            callback(1, timeByTimeStamp)
        }
    }

    // Gives the run time used for display: duration for time-based plans, and the protect time for
    // volume plans, where parsing has set duration to 600.
    val tempDuration: Int get() = if (waterVolume == 0f) duration else tempMaxProtectTime

    // Gives the same text as getRepeatTime. Unknown modes show the single-run label.
    val localRepeatTime: String get() {
        return when (repeatMode) {
            REPEAT_ONCE -> StringResources.getString(StringKey.PLAN_SETTINGS_REPEAT_ONCE)
            REPEAT_EVERYDAY -> StringResources.getString(StringKey.PLAN_SETTINGS_REPEAT_EVERYDAY)
            REPEAT_ODD_DAY -> StringResources.getString(StringKey.PLAN_SETTINGS_REPEAT_ODD_DAY)
            REPEAT_EVEN_DAY -> StringResources.getString(StringKey.PLAN_SETTINGS_REPEAT_EVEN_DAY)
            REPEAT_CUSTOM -> buildWeekNames()
            REPEAT_INTERVAL_DAY -> intervalText()
            REPEAT_INTERVAL_HOUR -> intervalHour()
            else -> StringResources.getString(StringKey.PLAN_SETTINGS_REPEAT_ONCE)
        }
    }

    fun getRepeatTime(): String {
        return when (repeatMode) {
            REPEAT_ONCE -> StringResources.getString(StringKey.PLAN_SETTINGS_REPEAT_ONCE)
            REPEAT_EVERYDAY -> StringResources.getString(StringKey.PLAN_SETTINGS_REPEAT_EVERYDAY)
            REPEAT_ODD_DAY -> StringResources.getString(StringKey.PLAN_SETTINGS_REPEAT_ODD_DAY)
            REPEAT_EVEN_DAY -> StringResources.getString(StringKey.PLAN_SETTINGS_REPEAT_EVEN_DAY)
            REPEAT_CUSTOM -> buildWeekNames()
            REPEAT_INTERVAL_DAY -> intervalText()
            REPEAT_INTERVAL_HOUR -> intervalHour()
            else -> StringResources.getString(StringKey.PLAN_SETTINGS_REPEAT_ONCE)
        }
    }

    // Lists the selected days starting from Monday, with Sunday last, separated by commas. The
    // result is empty when no day is set.
    private fun buildWeekNames() = buildString {
        if (repeatDay[1]) {
            append(if (isEmpty()) StringResources.getString(StringKey.WEEK_MONDAY_S) else "," + StringResources.getString(StringKey.WEEK_MONDAY_S))
        }
        if (repeatDay[2]) {
            append(if (isEmpty()) StringResources.getString(StringKey.WEEK_TUESDAY_S) else "," + StringResources.getString(StringKey.WEEK_TUESDAY_S))
        }
        if (repeatDay[3]) {
            append(if (isEmpty()) StringResources.getString(StringKey.WEEK_WEDNESDAY_S) else "," + StringResources.getString(StringKey.WEEK_WEDNESDAY_S))
        }
        if (repeatDay[4]) {
            append(if (isEmpty()) StringResources.getString(StringKey.WEEK_THURSDAY_S) else "," + StringResources.getString(StringKey.WEEK_THURSDAY_S))
        }
        if (repeatDay[5]) {
            append(if (isEmpty()) StringResources.getString(StringKey.WEEK_FRIDAY_S) else "," + StringResources.getString(StringKey.WEEK_FRIDAY_S))
        }
        if (repeatDay[6]) {
            append(if (isEmpty()) StringResources.getString(StringKey.WEEK_SATURDAY_S) else "," + StringResources.getString(StringKey.WEEK_SATURDAY_S))
        }
        if (repeatDay[0]) {
            append(if (isNotEmpty()) "," + StringResources.getString(StringKey.WEEK_SUNDAY_S) else StringResources.getString(StringKey.WEEK_SUNDAY_S))
        }

    }

    // An interval of 1 day reads as "every day". Other counts fill the [time] and [unit]
    // placeholders of the template.
    private fun intervalText() =
        if (intervalNum == 1) {
            StringResources.getString(StringKey.PLAN_SETTINGS_REPEAT_EVERYDAY)
        } else {
            StringResources.getString(StringKey.DEVICE_INTERVAL_REPEAT).replace("[time]", intervalNum.toString())
                .replace("[unit]", StringResources.getString(StringKey.TIME_DAY))
        }

    // Unlike days, an interval of 1 hour still uses the template.
    private fun intervalHour() =
        StringResources.getString(StringKey.DEVICE_INTERVAL_REPEAT).replace("[time]", intervalNum.toString())
            .replace("[unit]", StringResources.getString(StringKey.TIME_HOUR))


    // With is7P, shows 12-hour time. For example, 0 → "12" morning, 12 → "12" afternoon, and 15:05
    // → afternoon "03:05". Otherwise it shows zero-padded 24-hour time.
    fun getStartTime(is7P: Boolean): String = buildString {
        if (is7P) {
            val prefix = (if (hour < 12) StringResources.getString(StringKey.DAY_MORNING)
            else StringResources.getString(StringKey.DAY_AFTERNOON)) + ' '
            append(prefix)
            append(
                if (prefix == StringResources.getString(StringKey.DAY_MORNING) + " ") {
                    if (hour == 0) "12" else if (hour < 10) "0$hour" else hour.toString()
                } else if (hour == 12) {
                    "12"
                } else {
                    val afternoonHour = hour - 12
                    if (afternoonHour < 10) "0$afternoonHour" else afternoonHour.toString()
                }
            )
        } else {
            append(if (hour < 10) "0$hour" else hour.toString())
        }
        append(if (minute < 10) ":0$minute" else ":$minute")
    }

    // The effectiveDate property already has a JVM getter named getEffectiveDate(), so this
    // function needs a different JVM name to avoid a signature clash.
    @JvmName("getEffectiveDateText")
    fun getEffectiveDate(): String {
        // Calendar months are zero-based, hence month - 1. set(year, month, date) leaves the time
        // of day from getInstance unchanged. A null date formats time 0.
        val time = if (effectiveDate == null) 0L else Calendar.getInstance().apply {
            set(effectiveDate!!.year, effectiveDate!!.month - 1, effectiveDate!!.date)
        }.time.time

        return DateFormatter.formatDateTime(Business.mHome?.dateFormat, time, true)
    }

    fun getDurationTime() =
        if (type == PlanType.TYPE_CONTROLLER) {
            // For controllers, the duration is rounded to whole minutes with a minimum of 1. For
            // example, 5400 s → 90 → 1 h 30 min, and 20 s → 1 min.
            val minutes = max((duration / 60.0).roundToInt(), 1) % 60
            val hours = max((duration / 60.0).roundToInt(), 1) / 60
            var time = if (hours > 0) "$hours" + StringResources.getString(StringKey.TIME_HOUR_S) else ""
            time += if (minutes > 0) "$minutes" + StringResources.getString(StringKey.TIME_MINUTE_S) else ""
            if (time.isEmpty()) time += "0" + StringResources.getString(StringKey.TIME_MINUTE_S)
            time
        } else {
            // For pumps, the exact hours, minutes and seconds are shown, and zero shows as 0
            // seconds.
            val hours = this.duration / 60 / 60
            val minutes = this.duration / 60 % 60
            val seconds = this.duration % 60
            var time = if (hours > 0) "$hours" + StringResources.getString(StringKey.TIME_HOUR_S) else ""
            time += if (minutes > 0) "$minutes" + StringResources.getString(StringKey.TIME_MINUTE_S) else ""
            time += if (seconds > 0) "$seconds" + StringResources.getString(StringKey.TIME_SECOND_S) else ""
            if (time.isEmpty()) time += "0" + StringResources.getString(StringKey.TIME_SECOND_S)
            time
        }

    // Truncates to whole minutes, so any remaining seconds are not shown.
    fun getProtectTime(): String {
        val minutes = tempMaxProtectTime / 60 % 60
        val hours = tempMaxProtectTime / 60 / 60
        var time = if (hours > 0) "$hours" + StringResources.getString(StringKey.TIME_HOUR_S) else ""
        time += if (minutes > 0) "$minutes" + StringResources.getString(StringKey.TIME_MINUTE_S) else ""
        if (time.isEmpty()) time += "0" + StringResources.getString(StringKey.TIME_MINUTE_S)
        return time
    }

    // Only mode 2 shows mist; soak and unknown modes show continuous irrigation.
    fun getModeName() = when (mode) {
        1 -> StringResources.getString(StringKey.CONTROLLER_CONTINUOUS_IRRIGATION)
        2 -> StringResources.getString(StringKey.CONTROLLER_MIST)
        3 -> StringResources.getString(StringKey.CONTROLLER_CONTINUOUS_IRRIGATION)
        else -> StringResources.getString(StringKey.CONTROLLER_CONTINUOUS_IRRIGATION)
    }

    val normalModeName get() =
        if (mode == MODE_MIST) StringResources.getString(StringKey.CONTROLLER_MIST)
        else StringResources.getString(StringKey.CONTROLLER_NORMAL_IRRIGATION)

    //控制方式
    val planControlMode: PlanControlMode get() {
        // waterVolume works as a flag (parsing sets it to 1f), so any nonzero value means control
        // by volume, except on pumps.
        return if (type == PlanType.TYPE_PUMP) {
            PlanControlMode.MODE_DURATION
        } else {
            if (waterVolume == 0f) {
                PlanControlMode.MODE_DURATION
            } else {
                PlanControlMode.MODE_WATER_USAGE
            }
        }
    }

    fun getPositionName(): String {
        val sb = StringBuffer()
        sb.append(StringResources.getString(StringKey.PLAN_TITLE))
        // Labels exist for positions 1–8 only; larger indexes get an empty label, but the space is
        // still added when needSpace is set.
        val index = when (planIndex + 1) {
            1 -> StringResources.getString(StringKey.PLAN_INDEX_1)
            2 -> StringResources.getString(StringKey.PLAN_INDEX_2)
            3 -> StringResources.getString(StringKey.PLAN_INDEX_3)
            4 -> StringResources.getString(StringKey.PLAN_INDEX_4)
            5 -> StringResources.getString(StringKey.PLAN_INDEX_5)
            6 -> StringResources.getString(StringKey.PLAN_INDEX_6)
            7 -> StringResources.getString(StringKey.PLAN_INDEX_7)
            8 -> StringResources.getString(StringKey.PLAN_INDEX_8)
            else -> ""
        }
        if (Business.languageBean.needSpace) {
            sb.append(" ")
        }
        return sb.append(index).toString()
    }

    val positionName149: String get() {
        val sb = StringBuffer()
        sb.append(StringResources.getString(StringKey.PLAN_TITLE))
        // Uses planIndex without the +1, so index 0 gets an empty label here.
        val index = when (planIndex) {
            1 -> StringResources.getString(StringKey.PLAN_INDEX_1)
            2 -> StringResources.getString(StringKey.PLAN_INDEX_2)
            3 -> StringResources.getString(StringKey.PLAN_INDEX_3)
            4 -> StringResources.getString(StringKey.PLAN_INDEX_4)
            5 -> StringResources.getString(StringKey.PLAN_INDEX_5)
            6 -> StringResources.getString(StringKey.PLAN_INDEX_6)
            7 -> StringResources.getString(StringKey.PLAN_INDEX_7)
            8 -> StringResources.getString(StringKey.PLAN_INDEX_8)
            else -> ""
        }
        if (Business.languageBean.needSpace) {
            sb.append(" ")
        }
        return sb.append(index).toString()
    }

    enum class PlanType {
        TYPE_CONTROLLER, // 普通控制器
        TYPE_PUMP // 水泵
    }

    override fun describeContents(): Int {
        return 0
    }

    // Compares only constructor fields, comparing weekday arrays by content. planIndex, MID, iotId
    // and the temp fields do not affect equality.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PlanBeanNew) return false

        if (isTakeOn != other.isTakeOn) return false
        if (hour != other.hour) return false
        if (minute != other.minute) return false
        if (duration != other.duration) return false
        if (waterVolume != other.waterVolume) return false
        if (mode != other.mode) return false
        if (repeatMode != other.repeatMode) return false
        if (!repeatDay.contentEquals(other.repeatDay)) return false
        if (port != other.port) return false
        if (type != other.type) return false
        if (intervalNum != other.intervalNum) return false
        if (effectiveDate != other.effectiveDate) return false
        if (openValveTime != other.openValveTime) return false
        if (closeValveTime != other.closeValveTime) return false

        return true
    }

    // Uses the same fields as equals, hashing the array by content, so equal plans hash equally.
    override fun hashCode(): Int {
        var result = if (isTakeOn) 1 else 0
        result = 31 * result + hour
        result = 31 * result + minute
        result = 31 * result + duration
        result = 31 * result + waterVolume.hashCode()
        result = 31 * result + mode
        result = 31 * result + repeatMode
        result = 31 * result + repeatDay.contentHashCode()
        result = 31 * result + port
        result = 31 * result + type.hashCode()
        result = 31 * result + intervalNum
        result = 31 * result + (effectiveDate?.hashCode() ?: 0)
        result = 31 * result + (openValveTime?.hashCode() ?: 0)
        result = 31 * result + (closeValveTime?.hashCode() ?: 0)
        return result
    }

    // The order here must match createFromParcel field for field. type is written by enum name.
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(if (isTakeOn) 1 else 0)
        dest.writeInt(hour)
        dest.writeInt(minute)
        dest.writeInt(duration)
        dest.writeFloat(waterVolume)
        dest.writeInt(mode)
        dest.writeInt(repeatMode)
        // The array length is written first so that the reader knows how many flags follow.
        dest.writeInt(repeatDay.size)
        repeatDay.forEach { dest.writeInt(if (it) 1 else 0) }
        dest.writeInt(port)
        dest.writeString(type.name)
        dest.writeInt(intervalNum)
        dest.writeParcelable(effectiveDate, flags)
        // openValveTime
        if (openValveTime == null) {
            // A 0/1 flag before each nullable Int lets the reader restore null.
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(openValveTime!!)
        }
        // closeValveTime
        if (closeValveTime == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(closeValveTime!!)
        }
    }

    // Prints the weekday array by content instead of by reference; body fields are left out.
    override fun toString(): String {
        return "PlanBeanNew(isTakeOn=$isTakeOn, hour=$hour, minute=$minute, duration=$duration, waterVolume=$waterVolume, mode=$mode, repeatMode=$repeatMode, repeatDay=${repeatDay.contentToString()}, port=$port, type=$type, intervalNum=$intervalNum, effectiveDate=$effectiveDate, openValveTime=$openValveTime, closeValveTime=$closeValveTime)"
    }


    // MODE_WATER_USAGE corresponds to a nonzero waterVolume on a controller plan; see
    // planControlMode.
    enum class PlanControlMode {
        MODE_DURATION, // 时长
        MODE_WATER_USAGE //净用水
    }

}
