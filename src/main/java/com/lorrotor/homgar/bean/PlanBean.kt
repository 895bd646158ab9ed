/*
 * Models one irrigation timer plan: it converts plans to and from the hex string a controller
 * stores, and builds the localized labels the UI shows for a plan. getParamByPlans joins the
 * output of getParamByPlan with commas. getPlansByParam splits such a string and passes each
 * segment to getPlanByParam, which reverses the bit packing. Each segment holds a flag/weekday
 * byte, a byte-swapped 16-bit time word and a byte-swapped duration word, plus, when protect time
 * is requested, a water-volume word. The encoder picks its layout from waterVolume, so
 * waterVolume, tempMaxProtectTime and tempWaterVolume must agree before encoding.
 */
package com.lorrotor.homgar.bean

import android.os.Parcel
import android.os.Parcelable
import com.lorrotor.homgar.api.Business
import java.util.Calendar
import java.util.Date
import kotlinx.parcelize.Parcelize
import app.text.TextManager
import app.text.Logger
import text.StringKey

/**
 * @desc ：定时计划模型
 */
@Parcelize
data class PlanBean(
    /**
     * 开关
     */
    var isTakeOn: Boolean = true,
    /**
     * 开启时
     */
    var hour: Int = 8,
    /**
     * 开启分
     */
    var minute: Int = 0,
    /**
     * 定时时长
     */
    var duration: Int = 600,
    /**
     * 计划用水量
     */
    var waterVolume: Float = 0F,
    /**
     * 普通模式 / 喷雾模式...
     */
    var mode: Int = MODE_IRRIGATION,
    /**
     * 单次 / 每天 / 奇数天 / 偶数天 / 自定义
     */
    var repeatMode: Int = REPEAT_EVERYDAY,
    /**
     * repeatMode==REPEAT_CUSTOM 时,才有用
     */
    var repeatDay: Array<Boolean> = arrayOf(false, false, false, false, false, false, false),
    /**
     * 所属port
     */
    var port: Int,
    /**
     * 控制器计划类型
     */
    var type: PlanType = PlanType.TYPE_CONTROLLER,
    /**
     * 间隔天数
     */
    var intervalDays: Int = 0,
    /**
     * 生效时间
     */
    var effectiveDate: T4Date = T4Date.getT4DateCurrentTime(),
) : Parcelable {

    var planIndex = 0
    var MID = ""
    var iotId = ""
    var addr = 1

    /**
     * 临时计划保护时间
     */
    var tempMaxProtectTime: Int = if (waterVolume == 0F) 3000 else duration

    /**
     * 临时用水量
     */
    var tempWaterVolume: Float = 1F


    /**
     * 定时类型
     */
    enum class PlanType {
        /**
         * 控制器 计划
         */
        TYPE_CONTROLLER,

        /**
         * 水泵 计划
         */
        TYPE_PUMP
    }

    /**
     * 定时 控制模式
     */
    enum class PlanControlMode {
        /**
         * 按时长
         */
        MODE_DURATION,

        /**
         * 按用水量
         */
        MODE_WATER_USAGE
    }

    /**
     * The MODE and REPEAT values are packed into bit fields of the time word. Repeat modes 0 to 4
     * fit its 3-bit field and modes 1 and 2 fit its 2-bit field, so new values must stay within
     * those widths.
     */
    companion object {
        /**
         * 普通模式
         */
        const val MODE_IRRIGATION = 1

        /**
         * 喷雾模式
         */
        const val MODE_MIST = 2

        /**
         * 仅执行一次
         */
        const val REPEAT_ONCE = 0

        /**
         * 每天
         */
        const val REPEAT_EVERYDAY = 1

        /**
         * 奇数天
         */
        const val REPEAT_ODD_DAY = 2

        /**
         * 偶数天
         */
        const val REPEAT_EVEN_DAY = 3

        /**
         * 每周 自定义
         */
        const val REPEAT_CUSTOM = 4


        /**
        * 转成硬件格式
        */
        fun getParamByPlans(plans: ArrayList<PlanBean>, havaProtectTime: Boolean): String {
            val sb = StringBuilder()
            // Segments are joined with a comma after every plan but the last, so an empty list
            // yields an empty string.
            plans.forEachIndexed { index, plan ->
                val str = getParamByPlan(plan, havaProtectTime)
                if (index == plans.size - 1) {
                    sb.append(str)
                } else {
                    sb.append("$str,")
                }
            }
            return sb.toString()
        }

        fun getParamByPlan(plan: PlanBean, havaProtectTime: Boolean): String {
            val sb = StringBuilder()

            var weekDay = 0
            // The weekday mask is only filled for custom repeats, and bit i mirrors repeatDay[i]
            // with index 0 as Sunday. For example, Monday and Wednesday set bits 1 and 3, giving
            // 10, and an enabled plan adds 128 to make 138, encoded as "8a".
            if (plan.repeatMode == REPEAT_CUSTOM) {
                for (i in plan.repeatDay.indices) {
                    if (plan.repeatDay[i]) {
                        weekDay += 1 shl i
                    }
                }
            }
            var hour_make = 0
            if (plan.isTakeOn) {
                hour_make += 1 shl 7
            }
            hour_make += weekDay
            // Minute uses bits 0-5, hour bits 6-10, repeatMode bits 11-13 and mode bits 14-15. For
            // 08:00, every day, irrigation: 0 + 512 + 2048 + 16384 = 0x4A00, which is sent swapped
            // as "004a".
            val temp = plan.minute + (plan.hour shl 6) + (plan.repeatMode shl 11) + (plan.mode shl 14)
            // transStr left-pads the lowercase hex to 2 chars per byte, so the flag byte is always
            // two chars. A default plan encodes as "80004a5802", 10 chars, which is the minimum
            // length the decoder accepts.
            var param = transStr(hour_make.toString(16), 1)
            // 16位数值高低字节互换
            param += transStr((((temp shl 8) or (temp shr 8)) and 0xffff).toString(16), 2)

            // With protect time requested, a plan without water volume writes its duration and a
            // zero word. A water-volume plan writes tempMaxProtectTime in the duration slot and
            // its volume in the extra word.
            if (havaProtectTime) {
                if (plan.waterVolume == 0F) {
                    val duration = plan.duration
                    param += transStr((((duration shl 8) or (duration shr 8)) and 0xffff).toString(16), 2)
                    param += transStr(0.toString(16), 2)
                } else {
                    val protectTime = plan.tempMaxProtectTime
                    param += transStr((((protectTime shl 8) or (protectTime shr 8)) and 0xffff).toString(16), 2)
                    // The volume is sent in tenths and truncated, so 2.5 becomes 25, which is
                    // 0x0019 and is sent as "1900". The decoder divides by 10 to get it back.
                    val mAngle = (plan.tempWaterVolume * 10).toInt()
                    param += transStr((((mAngle shl 8) or (mAngle shr 8)) and 0xffff).toString(16), 2)
                }
            } else {
                val duration = plan.duration
                param += transStr((((duration shl 8) or (duration shr 8)) and 0xffff).toString(16), 2)
            }

            sb.append(param)
            return sb.toString()
        }

        /**
         * 从硬件格式获取模型列表
         */
        fun getPlansByParam(param: String, port: Int): ArrayList<PlanBean>? {
            // Empty input returns null, whereas input with no usable segment returns an empty
            // list.
            if (param.isEmpty()) return null
            val plans: ArrayList<PlanBean> = ArrayList()

            val splits = param.split(",")
            for (i in splits.indices) {
                val paramStr = splits[i]
                // Segments shorter than 10 chars are skipped, but planIndex still comes from i, so
                // indices keep their positions in the string.
                if (paramStr.length < 10) continue
                val plan = getPlanByParam(paramStr, port)?.also {
                    it.planIndex = i
                }

                plan?.let {
                    plans.add(it)
                }
            }
            return plans
        }

        /**
         * 从硬件格式获取模型
         */
        fun getPlanByParam(param: String, port: Int): PlanBean? {
            if (param.isEmpty()) return null
            val splits = param.split(",")
            // Only a single segment is accepted. A string containing a comma is logged and
            // rejected with null.
            if (splits.size > 1) {
                Logger.logError("getPlansByParam","参数错误")
                return null
            }
            var plan: PlanBean? = null

            for (paramStr in splits) {
                if (paramStr.length < 10) continue
                plan = PlanBean(port = port)
                plan.port = port
                // Bits 0-6 of the first byte are copied to repeatDay whatever the repeat mode, and
                // bit 7 is the on/off flag.
                var hour_make = paramStr.substring(0, 2).toInt(16)
                for (i in 0..6) {
                    val isSel = ((hour_make shr i) and 1) == 1
                    plan.repeatDay[i] = isSel
                }

                plan.isTakeOn = ((hour_make shr 7) and 1) == 1

                hour_make = paramStr.substring(2, 6).toInt(16)
                // 16位数值高低字节互换
                hour_make = ((hour_make shl 8) or (hour_make shr 8)) and 0xffff
                // These masks match the field widths used in getParamByPlan: 6 bits for minute, 5
                // for hour, 3 for repeat mode and 2 for mode.
                plan.minute = hour_make and 63
                plan.hour = (hour_make shr 6) and 31
                plan.repeatMode = (hour_make shr 11) and 7
                plan.mode = (hour_make shr 14) and 3

                var duration = paramStr.substring(6, 10).toInt(16)
                duration = ((duration shl 8) or (duration shr 8)) and 0xffff
                plan.duration = duration

                // The water-volume word is optional, so a 10-char segment leaves waterVolume at 0F
                // and keeps the decoded duration.
                if (paramStr.length >= 14) {
                    duration = paramStr.substring(10, 14).toInt(16)
                    val mAngle: Float =
                        (((duration shl 8) + (duration shr 8)) and 0xffff) / 10f
                    // A nonzero volume marks the plan as water-usage (waterVolume = 1F). The word
                    // read as duration is really the protect time, so it moves to
                    // tempMaxProtectTime and duration falls back to 600, mirroring the encoder.
                    if (mAngle == 0F) {
                        plan.waterVolume = 0F
                    } else {
                        plan.waterVolume = 1F
                        plan.tempWaterVolume = mAngle
                        plan.tempMaxProtectTime = plan.duration
                        plan.duration = 600
                    }
                }

                // Set to 0 here. getPlansByParam then overwrites it with the segment position.
                plan.planIndex = 0
            }
            return plan
        }

        /**
         * Pads with leading zeros up to base*2 chars. A longer string is returned unchanged,
         * because the pad count is clamped at 0.
         */
        private fun transStr(str: String, base: Int) =
            if (str.length != (base * 2)) "0".repeat((base * 2 - str.length).coerceAtLeast(0)) + str else str

    }

    /**
     * 是否能执行
     */
    fun canExecute(date: T4Date): Boolean {
        // A plan whose start time of day is earlier than the given time is rejected. For example,
        // a plan at 8:00 (480) checked at 9:15 (555) returns false.
        if (hour * 60 + minute < date.hour * 60 + date.minute) {
            return false
        }
        when (repeatMode) {
            REPEAT_CUSTOM -> {
                val calendar = Calendar.getInstance()
                calendar.time = Date(date.dayTimeStamp)
                // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so week - 1 lines up with
                // repeatDay index 0 being Sunday. An unselected day falls through to false.
                val week = calendar[Calendar.DAY_OF_WEEK]
                if (repeatDay[week - 1]) {
                    return true
                }
            }
            REPEAT_ONCE, REPEAT_EVERYDAY -> {
                return true
            }
            REPEAT_ODD_DAY -> {
                // Odd and even days use the parity of the date's date field.
                return date.date % 2 == 1
            }
            REPEAT_EVEN_DAY -> {
                return date.date % 2 == 0
            }
        }
        return false
    }

    /**
     * 获取 周期
     */
    fun getRepeatTime(): String {
        return when (repeatMode) {
            REPEAT_EVERYDAY -> TextManager.TextLookup.getText(StringKey.PLAN_SETTINGS_REPEAT_EVERYDAY)
            REPEAT_ODD_DAY -> TextManager.TextLookup.getText(StringKey.PLAN_SETTINGS_REPEAT_ODD_DAY)
            REPEAT_EVEN_DAY -> TextManager.TextLookup.getText(StringKey.PLAN_SETTINGS_REPEAT_EVEN_DAY)
            REPEAT_CUSTOM -> {
                var dayText = ""
                // Days are listed Monday first with Sunday last, joined by commas. A custom plan
                // with no day selected yields an empty string.
                if (repeatDay[1]) {
                    dayText += if (dayText.isEmpty()) TextManager.TextLookup.getText(StringKey.WEEK_MONDAY_S) else
                        ",${TextManager.TextLookup.getText(StringKey.WEEK_MONDAY_S)}" //星期一
                }

                if (repeatDay[2]) {
                    dayText += if (dayText.isEmpty()) TextManager.TextLookup.getText(StringKey.WEEK_TUESDAY_S) else
                        ",${TextManager.TextLookup.getText(StringKey.WEEK_TUESDAY_S)}" //星期二
                }

                if (repeatDay[3]) {
                    dayText += if (dayText.isEmpty()) TextManager.TextLookup.getText(StringKey.WEEK_WEDNESDAY_S) else
                        ",${TextManager.TextLookup.getText(StringKey.WEEK_WEDNESDAY_S)}" //星期三

                }

                if (repeatDay[4]) {
                    dayText += if (dayText.isEmpty()) TextManager.TextLookup.getText(StringKey.WEEK_THURSDAY_S) else
                        ",${TextManager.TextLookup.getText(StringKey.WEEK_THURSDAY_S)}" //星期四
                }

                if (repeatDay[5]) {
                    dayText += if (dayText.isEmpty()) TextManager.TextLookup.getText(StringKey.WEEK_FRIDAY_S) else
                        ",${TextManager.TextLookup.getText(StringKey.WEEK_FRIDAY_S)}" //星期五
                }

                if (repeatDay[6]) {
                    dayText += if (dayText.isEmpty()) TextManager.TextLookup.getText(StringKey.WEEK_SATURDAY_S) else
                        ",${TextManager.TextLookup.getText(StringKey.WEEK_SATURDAY_S)}" //星期六
                }

                if (repeatDay[0]) {
                    dayText += if (dayText.isEmpty()) TextManager.TextLookup.getText(StringKey.WEEK_SUNDAY_S) else
                        ",${TextManager.TextLookup.getText(StringKey.WEEK_SUNDAY_S)}" //星期日
                }
                dayText
            }
            else ->
                TextManager.TextLookup.getText(StringKey.PLAN_SETTINGS_REPEAT_ONCE)
        }
    }

    /**
     * 获取 持续时间
     */
    fun getDurationTime(): String {
        // Controller plans show hours and minutes only, dropping seconds: 3720 gives 1 hour 2
        // minutes, and 30 gives 0 minutes. Pump plans also show seconds, so 3725 gives 1 hour 2
        // minutes 5 seconds.
        if (type == PlanType.TYPE_CONTROLLER) {
            var msg = ""
            val min = duration / 60 % 60
            val hour = duration / 60 / 60
            if (hour > 0) {
                msg += "$hour" + TextManager.TextLookup.getText(StringKey.TIME_HOUR_S)
            }

            msg += if (min > 0) "$min" + TextManager.TextLookup.getText(StringKey.TIME_MINUTE_S) else ""
            if (msg.isEmpty()) {
                msg = "0" + TextManager.TextLookup.getText(StringKey.TIME_MINUTE_S)
            }
            return msg
        } else {
            var msg = ""
            val hour = duration / 60 / 60
            val min = duration / 60 % 60
            val sec = duration % 60
            if (hour > 0) {
                msg += "$hour" + TextManager.TextLookup.getText(StringKey.TIME_HOUR_S)
            }
            if (min > 0) {
                msg += "$min" + TextManager.TextLookup.getText(StringKey.TIME_MINUTE_S)
            }
            msg += if (sec > 0) "$sec" + TextManager.TextLookup.getText(StringKey.TIME_SECOND_S) else ""
            if (msg.isEmpty()) {
                msg = "0" + TextManager.TextLookup.getText(StringKey.TIME_SECOND_S)
            }
            return msg
        }

    }

    /**
     * 获取开启时间
     */
    fun getStartTime(is12Hour: Boolean): String {
        // The 24-hour form zero-pads the hour. In the 12-hour form, hour 0 shows as 12 with the
        // morning label, 12 stays 12, and 13:05 becomes the afternoon label plus "01:05".
        val str = if (!is12Hour) {
            "" + if (hour < 10) "0$hour" else "$hour"
        } else {
            val tempStr =
                "" + (if (hour < 12) TextManager.TextLookup.getText(StringKey.DAY_MORNING) else TextManager.TextLookup.getText(StringKey.DAY_AFTERNOON)) + " "
            // The branch is chosen by comparing the built prefix with the morning text plus a
            // space, so both labels come from the same lookup.
            tempStr + if (tempStr == TextManager.TextLookup.getText(StringKey.DAY_MORNING) + " ") {
                if (hour != 0) if (hour >= 10) "$hour" else "0$hour" else "12"
            } else {
                if (hour != 12) if ((hour - 12) < 10) "0${hour - 12}" else "${hour - 12}" else "12"
            }
        }
        return "$str:" + if (minute < 10) "0$minute" else "$minute"
    }

    /**
     * 获取定时名称
     */
    fun getPositionName(): String {
        val str = StringBuffer()
        //定时
        str.append(TextManager.TextLookup.getText(StringKey.PLAN_TITLE))

        //空格
        if (Business.languageBean.needSpace) {
            str.append(" ")
        }

        // Plan positions 0 to 7 map to ordinal texts. Any other index leaves just the title, plus
        // the optional space.
        val temp = when (planIndex + 1) {
            1 -> TextManager.TextLookup.getText(StringKey.PLAN_INDEX_1)
            2 -> TextManager.TextLookup.getText(StringKey.PLAN_INDEX_2)
            3 -> TextManager.TextLookup.getText(StringKey.PLAN_INDEX_3)
            4 -> TextManager.TextLookup.getText(StringKey.PLAN_INDEX_4)
            5 -> TextManager.TextLookup.getText(StringKey.PLAN_INDEX_5)
            6 -> TextManager.TextLookup.getText(StringKey.PLAN_INDEX_6)

            7 -> TextManager.TextLookup.getText(StringKey.PLAN_INDEX_7)
            8 -> TextManager.TextLookup.getText(StringKey.PLAN_INDEX_8)
            else -> ""
        }
        str.append(temp)

        return str.toString()
    }

    /**
     * 定时保护时长
     */
    fun getProtectTime(): String {
        var msg = ""
        // Uses the same hours-and-minutes format as controller durations, so the default 3000
        // seconds shows as 50 minutes.
        val min = tempMaxProtectTime / 60 % 60
        val hour = tempMaxProtectTime / 60 / 60
        if (hour > 0) {
            msg += "$hour" + TextManager.TextLookup.getText(StringKey.TIME_HOUR_S)
        }

        msg += if (min > 0) "$min" + TextManager.TextLookup.getText(StringKey.TIME_MINUTE_S) else ""
        if (msg.isEmpty()) {
            msg = "0" + TextManager.TextLookup.getText(StringKey.TIME_MINUTE_S)
        }
        return msg
    }

    /**
     * 获取模式名
     */
    fun getModeName(): String {
        // Any mode other than MODE_IRRIGATION is shown as mist.
        return if (mode == MODE_IRRIGATION) {
            TextManager.TextLookup.getText(StringKey.CONTROLLER_IRRIGATION)
        } else {
            TextManager.TextLookup.getText(StringKey.CONTROLLER_MIST)
        }
    }

    /**
     * Recomputed on each read. Pump plans are always timed by duration, while controller plans
     * count as water-usage once waterVolume is nonzero, which is the same test the encoder uses.
     */
    val planControlMode: PlanControlMode get() {
        if (type == PlanType.TYPE_PUMP) return PlanControlMode.MODE_DURATION
        if (waterVolume == 0F) return PlanControlMode.MODE_DURATION
        return PlanControlMode.MODE_WATER_USAGE
    }


}
