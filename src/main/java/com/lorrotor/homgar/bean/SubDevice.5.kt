package com.lorrotor.homgar.bean

import android.os.Parcelable
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.constant.ProductModel
import com.lorrotor.homgar.utils.GlobalModelUtils
import app.text.DpCodec
import util.Logger

// Accessors that work out plan times, power, and sensor and soil settings from the device parameters.
data class SubDevice(
    var mid: String?,
    var model: String?,
    var modelCode: Int,
    var pcode: Int
) : Parcelable {
    fun getPortNextPlanTimeNew(port: Int, nowStamp: Long): String {
        // An empty string means there is no next run. This covers param that yields no plans, as
        // well as the checks below.
        val allPlansByParam = PlanBeanNew.getPlansByParam(getPlanParamByPort(port), port, Business.isBleDevice(pcode, modelCode)) ?: return ""
        val nextPlans = ArrayList<PlanBeanNew>()
        val nextPlansPeriod = ArrayList<PlanBeanNew>()

        val findModelByModelCode = GlobalModelUtils.findModelByModelCode(modelCode)
        if (findModelByModelCode?.panelId == ProductModel.MODE_PLAN_PANEL.modelCode.toString()) {
            if (allPlansByParam.size > 0) {
                // 第一个计划特殊处理
                val firstPlanBean = allPlansByParam[0]
                // In panel mode, a first plan with mode 1 is a single plan. It counts only when
                // on, with a duration and a repeat rule.
                if (firstPlanBean.mode == 1
                    && firstPlanBean.isTakeOn // 开启
                    && firstPlanBean.duration > 0 // 持续时间
                    && firstPlanBean.repeatMode > 0 // 启用重复周期规则
                ) {
                    when (firstPlanBean.repeatMode) {
                        4 -> { // 自定义日期重复
                            // A custom-day plan counts only if at least one day is set. The break
                            // adds it once, however many days are set.
                            for (isRepeat in firstPlanBean.repeatDay) {
                                if (isRepeat) {
                                    nextPlans.add(firstPlanBean)
                                    break
                                }
                            }
                        }

                        5 -> { // 日期间隔循环
                            nextPlansPeriod.add(firstPlanBean)
                        }

                        else -> {
                            nextPlans.add(firstPlanBean)
                        }
                    }
                } else if (firstPlanBean.mode == 2) {
                    val planSize = allPlansByParam.size
                    for (planIndex in 0 until planSize) {
                        // With mode 2, the first entry is skipped and only the entries after it
                        // are treated as plans.
                        if (planIndex > 0) {
                            val planBeanNew = allPlansByParam[planIndex]
                            if (!planBeanNew.isTakeOn) { // 未开启
                                continue
                            }

                            when (planBeanNew.repeatMode) {
                                4 -> { // 自定义日期重复
                                    for (isRepeat in planBeanNew.repeatDay) {
                                        if (isRepeat) {
                                            nextPlans.add(planBeanNew)
                                            break
                                        }
                                    }
                                }

                                5 -> { // 日期间隔循环
                                    nextPlansPeriod.add(planBeanNew)
                                }

                                else -> {
                                    nextPlans.add(planBeanNew)
                                }
                            }
                        }
                    }
                }
            }
        } else {
            for (planBeanNew in allPlansByParam) {
                if (!planBeanNew.isTakeOn) { // 未开启
                    continue
                }
                when (planBeanNew.repeatMode) {
                    4 -> { // 自定义日期重复
                        for (isRepeat in planBeanNew.repeatDay) {
                            if (isRepeat) {
                                nextPlans.add(planBeanNew)
                                break
                            }
                        }
                    }

                    5 -> { // 日期间隔循环
                        nextPlansPeriod.add(planBeanNew)
                    }

                    else -> {
                        nextPlans.add(planBeanNew)
                    }
                }
            }
        }

        if (nextPlans.size <= 0 && nextPlansPeriod.size <= 0) {
            return ""
        }

        // Start from the rain delay date when it is on, else from the current time
        var currentDate: T4Date = if (pcode == ProductModel.BLE_CONTROLLER_1.pCode || pcode == ProductModel.BLE_CONTROLLER_2.pCode) {
            var rainDelayDate: T4Date? = null
            val portParams = getPortParamByPort(port)
            val portParam = ControllerPortParam.getBlePortParam(portParams, this, port)
            if (portParam?.rainDelayDate?.isOpen == true) {
                rainDelayDate = portParam.rainDelayDate
            }
            (rainDelayDate ?: T4Date.getT4DateCurrentTime())
        } else if (pcode == ProductModel.PUMP.pCode) {
            var rainDelayDate: T4Date? = null
            val portParams = getPortParamByPort(port)
            val portParam = PumpParam.getPumpPortParam(portParams, modelCode, 1)
            if (portParam?.rainDelayDate?.isOpen == true) {
                rainDelayDate = portParam.rainDelayDate
            }
            (rainDelayDate ?: T4Date.getT4DateCurrentTime())
        } else if (pcode == ProductModel.CONTROLLER_1.pCode || pcode == ProductModel.CONTROLLER_2.pCode
            || pcode == ProductModel.CONTROLLER_3.pCode || pcode == ProductModel.CONTROLLER_4.pCode
        ) {
            var rainDelayDate: T4Date? = null
            val portParams = getPortParamByPort(port)
            val portParam = ControllerPortParam.getPortParam(portParams)
            if (portParam?.rainDelayDate?.isOpen == true) {
                rainDelayDate = portParam.rainDelayDate
            }
            (rainDelayDate ?: T4Date.getT4DateCurrentTime())
        } else {
            T4Date.getT4DateCurrentTime()
        }
        if (currentDate.timeStamp < nowStamp) {
            // timeStamp is compared with nowStamp directly but nowStamp is passed times 1000, so
            // getTimeByTimeStamp takes milliseconds while timeStamp is in seconds.
            currentDate = T4Date.getTimeByTimeStamp(1000 * nowStamp)
        }

        // Keep the start day, rain delay or now, before the weekly search below moves currentDate
        // forward. Interval plans count from it.
        val refuseWaterDate = currentDate.copy()
        val canUsedList: ArrayList<PlanBeanNew> = ArrayList<PlanBeanNew>()
        if (nextPlans.isNotEmpty()) {
            // Move forward one day at a time until at least one weekly plan can run on
            // currentDate.
            while (canUsedList.size == 0) {
                for (planBeanNew in nextPlans) {
                    if (planBeanNew.canExecute(currentDate)) {
                        canUsedList.add(planBeanNew)
                    }
                }

                if (canUsedList.size == 0) {
                    currentDate = T4Date.getNextDateByTimeStamp(currentDate.dayTimeStamp)
                }
            }
        }

        if (nextPlansPeriod.isNotEmpty()) {
            for (planBeanNew in nextPlansPeriod) {
                planBeanNew.getIntervalNextDay(refuseWaterDate, currentDate, canUsedList.isNotEmpty()) { nextDate: T4Date ->
                    // Keep only the plans of the earliest day
                    if (canUsedList.isEmpty() || nextDate.dayTimeStamp < currentDate.dayTimeStamp) {
                        canUsedList.clear()
                        currentDate = nextDate
                    }
                    if (nextDate.dayTimeStamp == currentDate.dayTimeStamp) {
                        canUsedList.add(planBeanNew)
                    }
                }
            }
        }

        if (canUsedList.isEmpty()) {
            return ""
        }

        var nextPlan = PlanBeanNew(port = port)
        for (index in canUsedList.indices) {
            val plan = canUsedList[index]
            if (plan.repeatMode == 6) {
                val effectiveDate = plan.effectiveDate
                val intervalStartTime: Long = if (effectiveDate != null) {
                    val copyDate = effectiveDate.copy()
                    copyDate.hour = plan.hour
                    copyDate.minute = plan.minute
                    copyDate.timeStampInMillis / 60000
                } else {
                    0L
                }
                // intervalNum is in hours, so this is the interval in minutes.
                val interval = plan.intervalNum * 60
                val s = currentDate.copy()
                s.hour = 0
                s.minute = 0
                s.date = s.date + 1
                // temp is the number of minutes from the plan's first run on its effective date to
                // the next midnight. timeStamp is in seconds, so /60 gives minutes, and
                // timeStampInMillis/60000 gives the same unit.
                val temp = s.timeStamp / 60 - intervalStartTime
                val intervalLong = interval.toLong()
                // Earliest run of the day that is not before the current time
                var startTime = 24 * 60 - temp % intervalLong
                while (true) {
                    val earlierTime = startTime - intervalLong
                    if (earlierTime <= 0L) {
                        break
                    }
                    if (earlierTime < currentDate.hour * 60 + currentDate.minute) {
                        break
                    }
                    startTime = earlierTime
                }
                val startMinutes = startTime.toInt()
                plan.hour = startMinutes / 60
                plan.minute = startMinutes % 60
            }

            // Of the plans on the chosen day, take the one with the earliest time of day. The
            // first plan is always taken so nextPlan never stays as the empty placeholder.
            if (index == 0 || plan.hour * 60 + plan.minute < nextPlan.hour * 60 + nextPlan.minute) {
                nextPlan = plan
            }
        }
        // Output is year/MM/dd HH:mm with zero padding, so month 3 becomes "03".
        val month = if (currentDate.month < 10) "0${currentDate.month}" else currentDate.month.toString()
        val date = if (currentDate.date < 10) "0${currentDate.date}" else currentDate.date.toString()
        val hour = if (nextPlan.hour < 10) "0${nextPlan.hour}" else nextPlan.hour.toString()
        val minute = if (nextPlan.minute < 10) "0${nextPlan.minute}" else nextPlan.minute.toString()
        return "${currentDate.year}/$month/$date $hour:$minute"
    }

    fun getPortParamByPort(port: Int): String {
        val paramByPort = getParamByPort(port)
        return when {
            Business.isBleDevice(this.pcode, this.modelCode) -> paramByPort
            // For non-BLE devices the port entry is comma separated and the first field is the
            // port parameter. limit = 2 stops after the first comma.
            paramByPort.isNotEmpty() -> paramByPort.split(",", limit = 2)[0]
            else -> ""
        }
    }

    fun getPowerStationLinkedModules(queryAll: Boolean): ArrayList<ModuleBean> {
        val list = ArrayList<ModuleBean>()
        var str: String
        if (param.length > 0) {
            val split: List<String> = param.split(",")
            if (split.size > 5) {
                str = split[5]
                // Nine slots of 4 hex characters each. A shorter field is read as all zeros, which
                // means nine empty slots.
                if (str.length < 36) {
                    str = "000000000000000000000000000000000000"
                }
                for (i in 0..8) {
                    val substring = str.substring(i * 4, (i + 1) * 4)
                    // Each slot is an address byte then a port byte, so "0A03" gives address 10
                    // and port 3.
                    val parseInt = substring.substring(0, 2).toInt(16)
                    val parseInt2 = substring.substring(2, 4).toInt(16)
                    if (queryAll) {
                        val midStr = mid ?: ""
                        val bean = ModuleBean()
                        bean.addr = parseInt
                        bean.port = parseInt2
                        bean.panel = Business.getSubDevicePanel(Business.deviceList, midStr, parseInt, parseInt2, 0)
                        list.add(bean)
                    } else if (!(parseInt == 0 || parseInt2 == 0)) {
                        val midStr = mid ?: ""
                        val bean = ModuleBean()
                        bean.addr = parseInt
                        bean.port = parseInt2
                        bean.panel = Business.getSubDevicePanel(Business.deviceList, midStr, parseInt, parseInt2, 0)
                        list.add(bean)
                    }
                }
            }
        }
        return list
    }

    fun getRFPower(): Int {
        val findDpModel = DpCodec.findDpModel(modelCode, 5, 0)
        if (findDpModel != null) {
            val powerStr = DpCodec.parseParams(param)[findDpModel.dpId.toString()]
            if (powerStr == null || powerStr.isEmpty()) {
                return 1 // 默认值为1
            }
            try {
                // The power value is hex, so "0A" gives 10. A missing, empty or unparsable value
                // gives 1.
                return powerStr.toInt(16)
            } catch (e: Exception) {
                e.printStackTrace()
                Logger.e("SubDevice", "getRFPower error parse, powerStr=${powerStr}")
            }
        }
        return 1
    }

    fun getRainfallCorrectionParam(): String {
        var result = "00"
        if (param.length > 0) {
            val split: List<String> = param.split(",")
            if (split.isNotEmpty()) {
                result = split[0]
            }
        }
        return result
    }

    fun getRelayCommParam(): String {
        if (param.isEmpty()) {
            return "00"
        }
        // Empty param gives "00". Otherwise the first field is returned, even if that field is
        // empty.
        return param.split(",")[0]
    }

    fun getSeasonParam(sendType: Int): String {
        if (param.length <= 0) {
            return ""
        }
        // The season value exists only as a BLE data point. Non-BLE devices always get "".
        if (!Business.isBleDevice(pcode, modelCode)) {
            return ""
        }
        val findDpModel = DpCodec.findDpModel(modelCode, 22, sendType)
        if (findDpModel != null) {
            DpCodec.parseParams(param)[findDpModel.dpId.toString()]?.let { return it }
        }
        return ""
    }

    fun getSensorAirPressureFunc(): Boolean {
        if (function.isNullOrEmpty()) {
            return false
        }
        try {
            val parseInt: Int? = function?.toInt()
            // function is a decimal bit set. Bit 0 is temperature, bit 1 is humidity and bit 2 is
            // air pressure. For example, "5" turns on temperature and air pressure but not
            // humidity.
            return parseInt != null && (parseInt ushr 2 and 1) == 1
        } catch (e: NumberFormatException) {
            e.printStackTrace()
            return false
        }
    }

    fun getSensorDPWarningParam(sendType: Int): String {
        if (param.length > 0) {
            return if (Business.isBleDevice(pcode, modelCode)) {
                val dpModel = DpCodec.findDpModel(modelCode, 23, sendType)
                // BLE devices read data point 23 by its dpId, and non-BLE devices read the fourth
                // comma field. Both fall back to "00".
                dpModel?.let { DpCodec.parseParams(param)[it.dpId.toString()] } ?: "00"
            } else {
                val split: List<String> = param.split(",")
                if (split.size > 3) {
                    split[3]
                } else {
                    "00"
                }
            }
        }
        return "00"
    }

    fun getSensorHumidityFunc(): Boolean {
        if (function.isNullOrEmpty()) {
            return false
        }
        try {
            val parseInt: Int? = function?.toInt()
            return parseInt != null && (parseInt ushr 1 and 1) == 1
        } catch (e: NumberFormatException) {
            e.printStackTrace()
            return false
        }
    }

    fun getSensorTempFunc(): Boolean {
        if (function.isNullOrEmpty()) {
            return false
        }
        try {
            val parseInt: Int? = function?.toInt()
            return parseInt != null && (parseInt and 1) == 1
        } catch (e: NumberFormatException) {
            e.printStackTrace()
            return false
        }
    }

    fun getSoilAttentionCorrectionValue(): Int {
        var result = 0
        if (param.isNotEmpty()) {
            val split: List<String> = param.split(",")
            if (split.size >= 4) {
                val hexStr = split[3]
                result = hexStr.toInt(16)
                // The byte is a signed two's complement value, so "FE" (254) becomes -2 and "7F"
                // stays 127.
                if (result > 127) {
                    result -= 256
                }
            }
        }

        return result
    }

    fun getSoilHumidityCalibrationValue(): Int {
        var result = 0
        if (param.isEmpty()) {
            return 0
        }
        val split: List<String> = param.split(",")
        if (split.size >= 3) {
            val hexStr = split[2]
            // Unlike the attention and temperature corrections, this byte is kept unsigned, 0 to
            // 255.
            result = hexStr.toInt(16)
        }
        return result
    }

    fun getSoilTemperatureCorrectionValue(): Int {
        var result: Int = 0
        if (param.isNotEmpty()) {
            val split: List<String> = param.split(",")
            if (split.size >= 5) {
                val hexStr = split[4]
                result = hexStr.toInt(16)
                if (result > 127) {
                    result -= 256
                }
            }
        }

        return result
    }

    fun getSoilType(): Int {
        if (param.isEmpty()) {
            return 0
        }
        val split = param.split(",")
        // The soil field must be exactly 24 characters. Its first byte, in hex, is the soil type,
        // so a field starting "03" gives 3. Any other length gives 0.
        return if (split.size >= 2 && split[1].length == 24) {
            split[1].substring(0, 2).toInt(16)
        } else 0
    }

    fun getSoilTypeParam(): String {
        if (param.isEmpty()) {
            return ""
        }
        val split = param.split(",")
        if (split.size >= 2) {
            return split[1]
        }
        return ""
    }

}
