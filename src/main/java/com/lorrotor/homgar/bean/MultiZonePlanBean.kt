package com.lorrotor.homgar.bean

import app.text.DateFormatter
import app.text.StringResources
import com.lorrotor.homgar.api.Business
import text.StringKey
import java.util.Calendar
import java.util.TimeZone
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * One watering plan of a multi-zone controller (801 family, and the 406 hub through its plan data
 * point). A plan starts at hour:minute and waters its zones one after another, each for its own
 * duration; the season adjustment of the month scales the durations.
 *
 * Wire form (hex, the plans of a device joined by ","), the same field layout as [PlanBeanNew]:
 * - byte 0: bit 7 enabled; bits 0-6 the weekdays (bit 0 Sunday) or, for the interval repeat
 *   modes, the interval count;
 * - bytes 1-2, low byte first: minute (bits 0-5), hour (6-10), repeat mode (11-13), mode (14-15);
 * - bytes 3-4, low byte first: effective date (T4Date D2 form, 0 for none);
 * - byte 5: number of zones n, then n times: zone number (1 byte) and duration in seconds
 *   (2 bytes, low byte first);
 * - soak mode (mode 3) only: watering time and soak time of one cycle in seconds (2 bytes each,
 *   low byte first).
 * The data point form of the 406 hub holds the same entries.
 */
data class MultiZonePlanBean(
    var isTakeOn: Boolean = true,
    var hour: Int = 8,
    var minute: Int = 0,
    var mode: Int = PlanBeanNew.MODE_IRRIGATION,
    var repeatMode: Int = PlanBeanNew.REPEAT_EVERYDAY,
    var repeatDay: Array<Boolean> = Array(7) { false },
    var intervalNum: Int = 0,
    var effectiveDate: T4Date? = null,
    /** Zone numbers in watering order. */
    var zones: ArrayList<Int> = ArrayList(),
    /** Duration in seconds of each zone of [zones], same order. */
    var zoneDurations: ArrayList<Int> = ArrayList(),
    /** Soak mode: seconds of watering per cycle. */
    var openValveTime: Int? = null,
    /** Soak mode: seconds of soaking between cycles. */
    var closeValveTime: Int? = null,
) {

    companion object {
        private const val DAY_MILLIS = 86_400_000L

        private fun hex(value: Int, bytes: Int): String {
            val s = value.toString(16)
            val len = bytes * 2
            return if (s.length >= len) s.substring(s.length - len) else "0".repeat(len - s.length) + s
        }

        /** A 16-bit value written low byte first. */
        private fun word(value: Int): String {
            val v = value and 0xffff
            return hex(((v and 0xff) shl 8) or (v shr 8), 2)
        }

        private fun readWord(s: String, index: Int): Int {
            val v = s.substring(index, index + 4).toInt(16)
            return ((v and 0xff) shl 8) or (v shr 8)
        }

        /** One plan from its hex entry; null when the entry is too short or not hex. */
        @JvmStatic
        fun getPlanByParam(entry: String): MultiZonePlanBean? {
            val s = entry.trim()
            if (s.length < 12) return null
            return try {
                val plan = MultiZonePlanBean()
                val flags = s.substring(0, 2).toInt(16)
                val low = flags and 0x7f
                plan.isTakeOn = (flags shr 7) and 1 == 1
                val time = readWord(s, 2)
                plan.minute = time and 0x3f
                plan.hour = (time shr 6) and 0x1f
                plan.repeatMode = (time shr 11) and 0x7
                plan.mode = (time shr 14) and 0x3
                if (plan.repeatMode == PlanBeanNew.REPEAT_INTERVAL_DAY || plan.repeatMode == PlanBeanNew.REPEAT_INTERVAL_HOUR) {
                    plan.intervalNum = low
                } else {
                    for (i in 0 until 7) plan.repeatDay[i] = (low shr i) and 1 == 1
                }
                val date = readWord(s, 6)
                plan.effectiveDate = if (date == 0) null else T4Date.getD2DateByParam(date.toLong())
                val count = s.substring(10, 12).toInt(16)
                var index = 12
                for (i in 0 until count) {
                    if (s.length < index + 6) break
                    plan.zones.add(s.substring(index, index + 2).toInt(16))
                    plan.zoneDurations.add(readWord(s, index + 2))
                    index += 6
                }
                if (plan.mode == PlanBeanNew.MODE_SOAK && s.length >= index + 8) {
                    plan.openValveTime = readWord(s, index)
                    plan.closeValveTime = readWord(s, index + 4)
                }
                plan
            } catch (e: NumberFormatException) {
                null
            } catch (e: IndexOutOfBoundsException) {
                null
            }
        }

        /** The hex entry of one plan; the inverse of [getPlanByParam]. */
        @JvmStatic
        fun getParamByPlan(plan: MultiZonePlanBean): String = buildString {
            val low = if (plan.repeatMode == PlanBeanNew.REPEAT_INTERVAL_DAY || plan.repeatMode == PlanBeanNew.REPEAT_INTERVAL_HOUR) {
                plan.intervalNum and 0x7f
            } else {
                plan.repeatDay.foldIndexed(0) { i, acc, b -> if (b) acc or (1 shl i) else acc }
            }
            append(hex(if (plan.isTakeOn) low or 0x80 else low, 1))
            append(word((plan.minute and 0x3f) or ((plan.hour and 0x1f) shl 6) or ((plan.repeatMode and 0x7) shl 11) or ((plan.mode and 0x3) shl 14)))
            append(word(plan.effectiveDate?.d2ParamByDate ?: 0))
            val count = minOf(plan.zones.size, 0xff)
            append(hex(count, 1))
            for (i in 0 until count) {
                append(hex(plan.zones[i], 1))
                append(word(plan.zoneDurations.getOrElse(i) { 0 }))
            }
            if (plan.mode == PlanBeanNew.MODE_SOAK) {
                append(word(plan.openValveTime ?: 0))
                append(word(plan.closeValveTime ?: 0))
            }
        }

        /**
         * The plans of a "," separated plan field; null for an empty field. planIndex is the
         * entry's position in the field, so unreadable entries leave a gap.
         */
        @JvmStatic
        fun getPlansByParam(param: String): ArrayList<MultiZonePlanBean>? {
            if (param.isBlank()) return null
            val list = ArrayList<MultiZonePlanBean>()
            param.split(",").forEachIndexed { index, entry ->
                getPlanByParam(entry)?.let {
                    it.planIndex = index
                    list.add(it)
                }
            }
            return list
        }

        @JvmStatic
        fun getParamByPlans(plans: List<MultiZonePlanBean>): String = plans.joinToString(",") { getParamByPlan(it) }

        /** The plans of the 406 hub's plan data point (its "/" already turned into ","). */
        @JvmStatic
        fun getDpPlansByParam(param: String): ArrayList<MultiZonePlanBean>? = getPlansByParam(param)

        @JvmStatic
        fun getDpParamByPlans(plans: List<MultiZonePlanBean>): String = getParamByPlans(plans)

        /** Wall-clock fields of the home as a UTC calendar (its fields are the home's clock). */
        private fun wallCalendar(year: Int, month: Int, date: Int, hour: Int, minute: Int): Calendar =
            Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
                clear()
                set(year, month - 1, date, hour, minute, 0)
            }

        /** Real time of a wall-clock calendar, through the home's offset and daylight saving. */
        private fun realMillis(wall: Calendar): Long =
            T4Date(
                0, wall[Calendar.MINUTE], wall[Calendar.HOUR_OF_DAY], wall[Calendar.DAY_OF_MONTH],
                wall[Calendar.MONTH] + 1, wall[Calendar.YEAR]
            ).timeStampInMillis
    }

    /** Position in the device's plan list. */
    var planIndex = 0

    /** Zone shown by a per-zone view; 0 stands for all zones. */
    var port = 0

    var addr = 1

    var mID = ""

    @get:JvmName("getMIDValue")
    @set:JvmName("setMIDValue")
    var MID: String
        get() = mID
        set(value) {
            mID = value
        }

    var mid: String
        get() = mID
        set(value) {
            mID = value
        }

    var iotId: String = ""

    @get:JvmName("takeOnValue")
    @set:JvmName("takeOnValue")
    var takeOn: Boolean
        get() = isTakeOn
        set(value) {
            isTakeOn = value
        }

    /** Real start time (ms) of [port], or of the plan when port is 0, set by calculatePlanStartTime. */
    var portStartTimeInMills: Long = 0L

    /** Home wall-clock start of [port] (or of the plan), set by calculatePlanStartTime. */
    var zoneStartCalendar: Calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"))

    /** Interval-hour plans: every start of [port] on the calculated day, wall clock... */
    var portStartCalendars: ArrayList<Calendar> = ArrayList()

    /** ...and the same starts as real times (ms). */
    var portExecuteTimes: ArrayList<Long> = ArrayList()

    /** Seconds of one zone, 0 when the plan does not water it. */
    fun getZoneDuration(zone: Int): Int {
        val i = zones.indexOf(zone)
        return if (i < 0) 0 else zoneDurations.getOrElse(i) { 0 }
    }

    /** Sum of the zone durations in seconds. */
    val duration: Int
        get() = zoneDurations.sum()

    private fun seasonPercent(month: Int, durations: Array<Int>): Int =
        durations.getOrElse(month - 1) { 100 }

    /** Seconds a zone waters in that month, the season adjustment applied. */
    private fun adjusted(seconds: Int, percent: Int): Int = (seconds * percent / 100.0).roundToInt()

    /**
     * Seconds between the start of one zone and the next: the watering time plus, in soak mode,
     * the soak pauses between its cycles.
     */
    private fun elapsed(seconds: Int): Int {
        val open = openValveTime ?: 0
        val soak = closeValveTime ?: 0
        if (mode != PlanBeanNew.MODE_SOAK || open <= 0 || seconds <= open) return seconds
        val cycles = (seconds + open - 1) / open
        return seconds + (cycles - 1) * soak
    }

    /** Zones that water on a day: those not held by a rain delay/bypass running until rainDate. */
    private fun activeZones(day: T4Date, rainZones: List<Int>, rainDate: T4Date, startMinutes: Int): List<Int> {
        val start = T4Date(0, startMinutes % 60, startMinutes / 60, day.date, day.month, day.year)
        val delayed = rainDate.getParamByDate() != T4Date().getParamByDate() && start.compareTo(rainDate) < 0
        return if (delayed) zones.filter { it !in rainZones } else zones
    }

    /** Minutes after midnight of each start of the plan on the day (several for interval hours). */
    private fun startsOn(day: T4Date): List<Int> {
        val base = hour * 60 + minute
        if (repeatMode != PlanBeanNew.REPEAT_INTERVAL_HOUR) return listOf(base)
        val step = intervalNum * 60
        if (step <= 0) return listOf(base)
        val eff = effectiveDate
        val first = if (eff == null) null else wallCalendar(eff.year, eff.month, eff.date, hour, minute).timeInMillis
        val dayStart = wallCalendar(day.year, day.month, day.date, 0, 0).timeInMillis
        val origin = first ?: (dayStart + base * 60_000L)
        val starts = ArrayList<Int>()
        var k = if (dayStart > origin) ((dayStart - origin) / (step * 60_000L)) else 0L
        while (true) {
            val t = origin + k * step * 60_000L
            if (t >= dayStart + DAY_MILLIS) break
            if (t >= dayStart) starts.add(((t - dayStart) / 60_000L).toInt())
            k++
        }
        return starts
    }

    /** Whether the day's date matches the repeat rule (the time of day is not looked at). */
    private fun dayMatches(day: T4Date): Boolean {
        val eff = effectiveDate
        if (eff != null && T4Date(0, 0, 0, day.date, day.month, day.year).compareTo(T4Date(0, 0, 0, eff.date, eff.month, eff.year)) < 0) {
            return false
        }
        return when (repeatMode) {
            PlanBeanNew.REPEAT_ONCE, PlanBeanNew.REPEAT_EVERYDAY, PlanBeanNew.REPEAT_INTERVAL_HOUR -> true
            PlanBeanNew.REPEAT_ODD_DAY -> day.date % 2 == 1
            PlanBeanNew.REPEAT_EVEN_DAY -> day.date % 2 == 0
            PlanBeanNew.REPEAT_CUSTOM -> {
                val weekday = wallCalendar(day.year, day.month, day.date, 0, 0)[Calendar.DAY_OF_WEEK]
                repeatDay.getOrElse(weekday - 1) { false }
            }
            PlanBeanNew.REPEAT_INTERVAL_DAY -> {
                if (intervalNum <= 0) return false
                val from = if (eff == null) return true else wallCalendar(eff.year, eff.month, eff.date, 0, 0).timeInMillis
                val days = (wallCalendar(day.year, day.month, day.date, 0, 0).timeInMillis - from) / DAY_MILLIS
                days % intervalNum == 0L
            }
            else -> false
        }
    }

    /**
     * Whether the plan waters on this day at or after the day's time (hour:minute of [date]):
     * the repeat rule matches, a start is still ahead, and the zone asked for ([port], or any zone
     * when 0) is not held by the rain delay.
     */
    fun canExecute(date: T4Date, rainZones: ArrayList<Int>, rainDate: T4Date, port: Int): Boolean {
        if (zones.isEmpty() || !dayMatches(date)) return false
        val now = date.hour * 60 + date.minute
        for (start in startsOn(date)) {
            if (start < now) continue
            val active = activeZones(date, rainZones, rainDate, start)
            if (if (port == 0) active.isNotEmpty() else port in active) return true
        }
        return false
    }

    /**
     * Works out when the plan (port 0) or the zone [port] starts on the day: sets
     * [portStartTimeInMills] and [zoneStartCalendar] to the first start at or after the day's
     * time, and for interval-hour plans [portStartCalendars]/[portExecuteTimes] to every start.
     * Zones held by the rain delay are skipped; season adjustment scales the durations.
     */
    @JvmOverloads
    fun calculatePlanStartTime(
        date: T4Date,
        rainZones: ArrayList<Int>,
        rainDate: T4Date,
        durations: Array<Int> = Array(12) { 100 },
        port: Int = this.port,
    ) {
        portStartCalendars = ArrayList()
        portExecuteTimes = ArrayList()
        val percent = seasonPercent(date.month, durations)
        val now = date.hour * 60 + date.minute
        var first: Calendar? = null
        for (start in startsOn(date)) {
            if (start < now) continue
            val active = activeZones(date, rainZones, rainDate, start)
            val wall = wallCalendar(date.year, date.month, date.date, start / 60, start % 60)
            if (port != 0) {
                if (port !in active) continue
                var offset = 0
                for (zone in active) {
                    if (zone == port) break
                    offset += elapsed(adjusted(getZoneDuration(zone), percent))
                }
                wall.add(Calendar.SECOND, offset)
            } else if (active.isEmpty()) {
                continue
            }
            portStartCalendars.add(wall)
            portExecuteTimes.add(realMillis(wall))
            if (first == null) first = wall
        }
        val start = first ?: wallCalendar(date.year, date.month, date.date, hour, minute)
        zoneStartCalendar = start
        portStartTimeInMills = realMillis(start)
    }

    private fun clock(h: Int, m: Int, is12Hour: Boolean): String = buildString {
        if (is12Hour) {
            append(if (h < 12) StringResources.getString(StringKey.DAY_MORNING) else StringResources.getString(StringKey.DAY_AFTERNOON))
            append(' ')
            val h12 = when {
                h == 0 || h == 12 -> 12
                h > 12 -> h - 12
                else -> h
            }
            append(if (h12 < 10) "0$h12" else h12.toString())
        } else {
            append(if (h < 10) "0$h" else h.toString())
        }
        append(if (m < 10) ":0$m" else ":$m")
    }

    /** Start of the plan, "HH:mm" or with a morning/afternoon marker first. */
    fun getStartTime(is12Hour: Boolean): String = clock(hour, minute, is12Hour)

    /** Start of the calculated zone ([zoneStartCalendar]), in the same form. */
    fun getZoneStartTime(is12Hour: Boolean): String =
        clock(zoneStartCalendar[Calendar.HOUR_OF_DAY], zoneStartCalendar[Calendar.MINUTE], is12Hour)

    /** Effective date in the home's date format; empty when the plan has none. */
    val planStartDate: String
        get() {
            val eff = effectiveDate ?: return ""
            val c = Calendar.getInstance().apply { set(eff.year, eff.month - 1, eff.date, 0, 0, 0) }
            return DateFormatter.formatDateTime(Business.mHome?.getDateFormat(), c.timeInMillis, true, null)
        }

    private fun formatMinutes(seconds: Int): String {
        val minutes = max((seconds / 60.0).roundToInt(), if (seconds > 0) 1 else 0)
        val h = minutes / 60
        val m = minutes % 60
        var time = if (h > 0) "$h" + StringResources.getString(StringKey.TIME_HOUR_S) else ""
        time += if (m > 0) "$m" + StringResources.getString(StringKey.TIME_MINUTE_S) else ""
        if (time.isEmpty()) time = "0" + StringResources.getString(StringKey.TIME_MINUTE_S)
        return time
    }

    /** Total watering time of the plan. */
    val durationTime: String
        get() = formatMinutes(duration)

    /** Watering time of one zone in the month of today, season adjustment applied. */
    fun getPortCalendarDurationTime(zone: Int, durations: Array<Int>): String {
        val month = Calendar.getInstance()[Calendar.MONTH] + 1
        return formatMinutes(adjusted(getZoneDuration(zone), seasonPercent(month, durations)))
    }

    /** Total watering time in the month of today, season adjustment applied. */
    fun getCalendarDurationTime(durations: Array<Int>): String {
        val month = Calendar.getInstance()[Calendar.MONTH] + 1
        val percent = seasonPercent(month, durations)
        return formatMinutes(zoneDurations.sumOf { adjusted(it, percent) })
    }

    val modeName: String
        get() = when (mode) {
            PlanBeanNew.MODE_MIST -> StringResources.getString(StringKey.CONTROLLER_MIST)
            else -> StringResources.getString(StringKey.CONTROLLER_CONTINUOUS_IRRIGATION)
        }

    val normalModeName: String
        get() = if (mode == PlanBeanNew.MODE_MIST) StringResources.getString(StringKey.CONTROLLER_MIST)
        else StringResources.getString(StringKey.CONTROLLER_NORMAL_IRRIGATION)

    private fun weekNames(): String {
        val keys = listOf(
            1 to StringKey.WEEK_MONDAY_S, 2 to StringKey.WEEK_TUESDAY_S, 3 to StringKey.WEEK_WEDNESDAY_S,
            4 to StringKey.WEEK_THURSDAY_S, 5 to StringKey.WEEK_FRIDAY_S, 6 to StringKey.WEEK_SATURDAY_S,
            0 to StringKey.WEEK_SUNDAY_S
        )
        return keys.filter { repeatDay.getOrElse(it.first) { false } }.joinToString(",") { StringResources.getString(it.second) }
    }

    /** The repeat rule as text: once, every day, odd/even days, weekdays or the interval. */
    val repeatTime: String
        get() = when (repeatMode) {
            PlanBeanNew.REPEAT_ONCE -> StringResources.getString(StringKey.PLAN_SETTINGS_REPEAT_ONCE)
            PlanBeanNew.REPEAT_EVERYDAY -> StringResources.getString(StringKey.PLAN_SETTINGS_REPEAT_EVERYDAY)
            PlanBeanNew.REPEAT_ODD_DAY -> StringResources.getString(StringKey.PLAN_SETTINGS_REPEAT_ODD_DAY)
            PlanBeanNew.REPEAT_EVEN_DAY -> StringResources.getString(StringKey.PLAN_SETTINGS_REPEAT_EVEN_DAY)
            PlanBeanNew.REPEAT_CUSTOM -> weekNames()
            PlanBeanNew.REPEAT_INTERVAL_DAY -> if (intervalNum == 1) {
                StringResources.getString(StringKey.PLAN_SETTINGS_REPEAT_EVERYDAY)
            } else {
                StringResources.getString(StringKey.DEVICE_INTERVAL_REPEAT).replace("[time]", intervalNum.toString())
                    .replace("[unit]", StringResources.getString(StringKey.TIME_DAY))
            }
            PlanBeanNew.REPEAT_INTERVAL_HOUR ->
                StringResources.getString(StringKey.DEVICE_INTERVAL_REPEAT).replace("[time]", intervalNum.toString())
                    .replace("[unit]", StringResources.getString(StringKey.TIME_HOUR))
            else -> StringResources.getString(StringKey.PLAN_SETTINGS_REPEAT_ONCE)
        }

    val localRepeatTime: String
        get() = repeatTime

    /** "Plan 1" … "Plan 8" for planIndex 0 … 7. */
    val positionName: String
        get() {
            val index = when (planIndex + 1) {
                1 -> StringResources.getString(StringKey.PLAN_INDEX_1)
                2 -> StringResources.getString(StringKey.PLAN_INDEX_2)
                3 -> StringResources.getString(StringKey.PLAN_INDEX_3)
                4 -> StringResources.getString(StringKey.PLAN_INDEX_4)
                5 -> StringResources.getString(StringKey.PLAN_INDEX_5)
                6 -> StringResources.getString(StringKey.PLAN_INDEX_6)
                7 -> StringResources.getString(StringKey.PLAN_INDEX_7)
                8 -> StringResources.getString(StringKey.PLAN_INDEX_8)
                else -> (planIndex + 1).toString()
            }
            val space = if (Business.languageBean.needSpace) " " else ""
            return StringResources.getString(StringKey.PLAN_TITLE) + space + index
        }

    // Only the constructor fields are compared, as in PlanBeanNew.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is MultiZonePlanBean) return false
        return isTakeOn == other.isTakeOn && hour == other.hour && minute == other.minute && mode == other.mode &&
            repeatMode == other.repeatMode && repeatDay.contentEquals(other.repeatDay) && intervalNum == other.intervalNum &&
            effectiveDate == other.effectiveDate && zones == other.zones && zoneDurations == other.zoneDurations &&
            openValveTime == other.openValveTime && closeValveTime == other.closeValveTime
    }

    override fun hashCode(): Int {
        var result = if (isTakeOn) 1 else 0
        result = 31 * result + hour
        result = 31 * result + minute
        result = 31 * result + mode
        result = 31 * result + repeatMode
        result = 31 * result + repeatDay.contentHashCode()
        result = 31 * result + intervalNum
        result = 31 * result + (effectiveDate?.hashCode() ?: 0)
        result = 31 * result + zones.hashCode()
        result = 31 * result + zoneDurations.hashCode()
        return result
    }
}
