package com.lorrotor.homgar.bean

import android.os.Parcelable
import app.text.DpCodec
import util.StringKey
import app.text.TextManager
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.constant.ProductModel
import java.util.Calendar
import java.util.TimeZone

class SubDevice : Parcelable {

    var mid: String? = null
    var modelCode: Int = 0
    var model: String = ""
    var displayModel: String? = null
    var portDescribe: String? = null

    fun get406RainDelayPort(): ArrayList<Int> {
        val ports = ArrayList<Int>()
        try {
            if (param.isNotEmpty()) {
                val dp = DpCodec.findDpModel(modelCode, 19, 0)
                val rainDelayValue = dp?.let {
                    DpCodec.parseParams(param)[dp.dpId.toString()] as String?
                } ?: ""
                // The port bitmask is the seventh byte, so at least 14 hex chars are needed.
                if (rainDelayValue.length >= 14) {
                    val value = rainDelayValue.substring(12, 14)
                    val portStartCode = value.toInt(16)
                    for (index in 0 until 4) {
                        // Bits 0 to 3 of the byte at chars 12-13 map to ports 1 to 4. For example,
                        // 0x05 gives ports 1 and 3.
                        val portFlag = (portStartCode shr  index) and 0x01
                        if (portFlag == 1) {
                            ports.add(index + 1)
                        }
                    }
                }
            }
        } catch (e: NumberFormatException) {
            e.printStackTrace()
        }
        return ports
    }

    fun get551LinkedSensors(): ArrayList<LinkedSensor> {
        val sensors = ArrayList<LinkedSensor>()
        if (param.isNotEmpty()) {
            val array = param.split(",")
            // The sixth comma field holds the links and must be at least 36 chars long before it
            // is parsed.
            if (array.size > 5 && array[5].length >= 36) {
                val configLinks = LinkedSensor.getLinkedSensorsByParam(array[5])
                var index = 0
                while (index < configLinks.size) {
                    val sensor = configLinks[index]
                    val subDevice = Business.getSubDevice(mid?:"", sensor.addr)
                    if (subDevice == null) {
                        // removeAt shifts later entries down, so the index only advances when the
                        // sensor is kept. Sensors whose address has no known sub device under this
                        // mid are dropped.
                        configLinks.removeAt(index)
                    } else {
                        index++
                    }
                }
                sensors.addAll(configLinks)
            }
        }
        return sensors
    }

    fun get801EnableZones(): ArrayList<Boolean> {
        val boolArr = Array(8) { false }
        val enables= ArrayList(boolArr.toList())
        try {
            if (param.isNotEmpty()) {
                val array = param.split("|")
                if (array.size > 1) {
                    val strArr = array[1].split(",")
                    for (index in strArr.indices) {
                        val strValue = strArr[index]
                        if (strValue.length >= 2) {
                            val enableStatus = strValue.substring(0, 2)
                            // Only bit 0 of each zone entry's first byte counts, and entry i maps
                            // to zone i+1. Zones with no entry stay false.
                            enables[index] = enableStatus.toInt(16) and 0x01 == 1
                        }
                    }
                }
            }
        } catch (e: NumberFormatException) {
        }
        return enables
    }

    fun get801LinkZones(enableBy: Int): ArrayList<Int> {
        val enableZones = ArrayList<Int>()
        try {
            if (param.isNotEmpty()) {
                val array = param.split("|")
                if (array.size > 1) {
                    val strArr = array[1].split(",")
                    for (index in strArr.indices) {
                        val strValue = strArr[index]
                        if (strValue.length >= 6) {
                            val enableStatus = strValue.substring(4, 6)
                            // The third byte of each zone entry is compared with enableBy, and
                            // matching entries are returned as 1-based zone numbers.
                            if (enableStatus.toInt(16) == enableBy) {
                                enableZones.add(index + 1)
                            }
                        }
                    }
                }
            }
        } catch (e: NumberFormatException) {
        }
        return enableZones
    }

    fun get801MonthPlanSeasonAdjustParam(month: Int): Int {
        val planSeasonAdjustParams = get801PlanSeasonAdjustParams()
        // The month is 1-based, so January reads index 0.
        return planSeasonAdjustParams[month - 1]
    }

    fun get801NextPlan(): String {
        val sBuilder = StringBuilder()
        val plans = this.get801Plans()
        val availablePlans = ArrayList<MultiZonePlanBean>()
        for (plan in plans) {
            if (plan.isTakeOn) {
                availablePlans.add(plan)
            }
        }
        // An empty string means no enabled plan.
        if (availablePlans.isEmpty()) {
            return ""
        }
        val calendar = Calendar.getInstance()
        val curTimeStamp = calendar.timeInMillis
        val irrEndTimeStamp = get406IrrigationEndTime() ?: 0L
        // The irrigation end time is in seconds and the current time is in milliseconds. Whichever
        // is later is used, so a running irrigation pushes the search past its end.
        val start = if (irrEndTimeStamp * 1000 > curTimeStamp) irrEndTimeStamp * 1000 else curTimeStamp
        val startDate = T4Date.getTimeByTimeStamp(start)
        val rainByPass = get801RainByPass()
        val rainByPassPorts = get801RainByPassZones()
        val needCalPlans = ArrayList<MultiZonePlanBean>()
        var currentDate = startDate
        // This moves forward one day at a time from the start date and stops on the first day
        // where at least one enabled plan can execute. That day becomes the date part of the
        // result.
        while (needCalPlans.size == 0) {
            for (plan in availablePlans) {
                if (plan.canExecute(currentDate, rainByPassPorts, rainByPass, 0)) {
                    needCalPlans.add(plan)
                }
            }
            if (needCalPlans.size == 0) {
                val nextDate = T4Date.getNextDateByTimeStamp(currentDate.dayTimeStamp)
                currentDate = nextDate
            }
        }
        var lastPlan: MultiZonePlanBean? = null
        for (i in needCalPlans.indices) {
            val plan = needCalPlans[i]
            plan.calculatePlanStartTime(currentDate, rainByPassPorts, rainByPass)
            // Of the plans that can run on the found day, the one with the earliest port start
            // time is chosen.
            if (lastPlan == null || plan.portStartTimeInMills < lastPlan.portStartTimeInMills) {
                lastPlan = plan
            }
        }
        val timeZoneId = Business.mHome?.timeZone
        // The hour and minute come from the home's time zone, while the date part comes from
        // currentDate.
        val calendar2 = Calendar.getInstance(TimeZone.getTimeZone(timeZoneId))
        calendar2.timeInMillis = lastPlan?.portStartTimeInMills ?: 0
        val hour = calendar2.get(Calendar.HOUR_OF_DAY)
        val minute = calendar2.get(Calendar.MINUTE)
        // Month, day, hour and minute are zero-padded to two digits, giving the form yyyy/MM/dd
        // HH:mm.
        val month = if (currentDate.month < 10) "0${currentDate.month}" else currentDate.month.toString()
        val date = if (currentDate.date < 10) "0${currentDate.date}" else currentDate.date.toString()
        val hour2 = if (hour < 10) "0$hour" else hour.toString()
        val minute2 = if (minute < 10) "0$minute" else minute.toString()
        sBuilder.append(currentDate.year).append("/").append(month).append("/").append(date).append(" ").append(hour2).append(":").append(minute2)
        return sBuilder.toString()
    }

    fun get801PlanSeasonAdjustParams(): Array<Int> {
        // The default is 100 for every month when the field is missing or malformed.
        var seasonAdjustParams = Array(12) { 100 }
        try {
            if (param.isNotEmpty()) {
                val array = param.split("|")
                if (array.size > 3) {
                    val adjustParam = array[3]
                    if (adjustParam.length == 24) {
                        // The values are parsed into a separate array, so a failed parse leaves
                        // every month at the default of 100. For example, "64" decodes to 100.
                        // Only exactly 24 hex chars, two per month, are accepted.
                        val adjustValues = Array(12) { 100 }
                        for (i in 0 until 12) {
                            val adjustValue = adjustParam.substring(i * 2, (i + 1) * 2)
                            val decodeValue = adjustValue.toInt(16)
                            adjustValues[i] = decodeValue
                        }
                        seasonAdjustParams = adjustValues
                    }
                }
            }
        } catch (e: NumberFormatException) {
        } catch (e: IndexOutOfBoundsException) {
        }
        return seasonAdjustParams
    }

    fun get801Plans(): ArrayList<MultiZonePlanBean> {
        val zonePlans = ArrayList<MultiZonePlanBean>()
        try {
            if (param.isNotEmpty()) {
                val array = param.split("|")
                if (array.size > 2) {
                    val plansParam = array[2]
                    val plans = MultiZonePlanBean.getPlansByParam(plansParam)
                    if (plans != null) {
                        zonePlans.addAll(plans)
                    }
                }
            }
        } catch (e: NumberFormatException) {
        }
        return zonePlans
    }

    fun get801RainByPass(): T4Date {
        var date = T4Date()
        try {
            if (param.isNotEmpty()) {
                val array = param.split("|")
                if (array.isNotEmpty()) {
                    val rainByPassParam = array[0]
                    if (rainByPassParam.length >= 12) {
                        val passDateValue = rainByPassParam.substring(4, 12).toLong(16)
                        // The four bytes of the 8-hex-digit field are stored low byte first, so
                        // this reverses their order. For example, "11223344" gives 0x44332211. The
                        // mask keeps the result to 32 bits before it becomes a date.
                        val timeStamp = (((passDateValue shr 8) and 0xffL) shl 16) or ((passDateValue and 0xffL) shl  24) or (((passDateValue shr 16) and 0xffL) shl  8) or (passDateValue shr 24)
                        date = T4Date.getT4DateByParam(timeStamp and 0xffffffffL)
                    }
                }
            }
        } catch (e: NumberFormatException) {
            //Don't care
        }
        return date
    }

    fun get801RainByPassZones(): ArrayList<Int> {
        val rainZones = ArrayList<Int>()
        try {
            if (param.isNotEmpty()) {
                val array = param.split("|")
                if (array.isNotEmpty()) {
                    val rainByPassParam = array[0]
                    if (rainByPassParam.length >= 14) {
                        val alarmEnableValue = rainByPassParam.substring(12, 14).toInt(16)
                        for (index in 0 until 8) {
                            // Bits 0 to 7 of the byte at chars 12-13 map to zones 1 to 8. For
                            // example, 0x81 gives zones 1 and 8.
                            val zoneFlag = (alarmEnableValue shr index) and 0x01
                            if (zoneFlag == 1) {
                                rainZones.add(index + 1)
                            }
                        }
                    }
                }
            }
        } catch (e: NumberFormatException) {
        }
        return rainZones
    }

    fun get801ZoneDetectEnable(): Boolean {
        var isDetectEnable = false
        try {
            if (param.isNotEmpty()) {
                val array = param.split("|")
                if (array.isNotEmpty()) {
                    val deviceStatus = array[0]
                    if (deviceStatus.length >= 12) {
                        val alarmEnableValue = deviceStatus.substring(0, 2).toInt(16)
                        // Bit 4 of the first byte is cleared when detection is enabled. For
                        // example, 0x10 gives false and 0x00 gives true.
                        val status = (alarmEnableValue shr 4) and 0x01
                        isDetectEnable = status == 0
                    }
                }
            }
        } catch (e: NumberFormatException) {
        }
        return isDetectEnable
    }

    fun getAddrId(): String {
        // An address id needs both a non-empty mid and a positive addr. Otherwise it is empty.
        if (mid.isNullOrEmpty() || addr <= 0) {
            return ""
        }
        return "${mid}_${addr}"
    }

    fun getDescByPort(port: Int): String {
        var desc = ""
        if (portNumber == 1) {// with one port, the whole portDescribe is its description
            if (!portDescribe.isNullOrEmpty()) {
                desc = portDescribe!!
            }
        } else {
           if (!portDescribe.isNullOrEmpty()) {
               val portDescArr = portDescribe!!.split("|")
               // The port is 1-based. A port beyond the number of "|" parts gives an empty
               // description.
               if (portDescArr.isNotEmpty() && portDescArr.size >= port) {
                   desc = portDescArr[port - 1]
               }
           }
        }
        return desc
    }

    fun getDisplayName(): String {
        // The order of preference is the user name, then the display model, then the model, then a
        // fixed model name for known model codes.
        return when {
            name.isNullOrEmpty().not() -> name!!
            displayModel.isNullOrEmpty().not() -> displayModel!!
            model.isNotEmpty() -> model
            modelCode == ProductModel.FIRST_FALLBACK_MODEL.modelCode -> ProductModel.FIRST_FALLBACK_MODEL.model
            modelCode == ProductModel.SECOND_FALLBACK_MODEL.modelCode -> ProductModel.SECOND_FALLBACK_MODEL.model
            modelCode == ProductModel.THIRD_FALLBACK_MODEL.modelCode -> ProductModel.THIRD_FALLBACK_MODEL.model
            else -> ""
        }
    }

    fun getFlowMeterCorrection(): Int {
        var flowMeterCorrection = 0
        if (param.isNotEmpty()) {
            val array = param.split(",")
            if (array.isNotEmpty()) {
                try {
                    val correction = array[0]
                    if (correction.length > 2) {
                        val correctionValue = correction.substring(0, 2)
                        var correctionFinalValue = correctionValue.toInt(16)
                        if (correctionFinalValue > 127) {
                            // This turns a byte above 127 into a negative value. For example, 0xFE
                            // gives 253, then xor 0x7F and mask 0x7F gives 2, so the result is -2.
                            // A value outside -20..20 leaves the result at 0.
                            correctionFinalValue =
                                ((correctionFinalValue - 1) xor 0x7F and 0x7F) * -1
                        }
                        if (correctionFinalValue in -20..20) {
                            flowMeterCorrection = correctionFinalValue
                        }
                    }
                } catch (e: NumberFormatException) {
                    e.printStackTrace()
                }
            }
        }
        return flowMeterCorrection
    }

    fun getFlowMeterPressureFactor(): Int {
        var pressureFactor = 0
        if (param.isNotEmpty()) {
            val array = param.split(",")
            if (array.isNotEmpty()) {
                try {
                    val correction = array[0]
                    if (correction.length >= 4) {
                        val correctionValue = correction.substring(2, 4)
                        var correctionFinalValue = correctionValue.toInt(16)
                        if (correctionFinalValue > 127) {
                            // This uses the same negative-byte decoding as the flow meter
                            // correction, so 0xFE gives -2. A value outside -100..100 leaves the
                            // factor at 0.
                            correctionFinalValue =
                                ((correctionFinalValue - 1) xor 0x7F and 0x7F) * -1
                        }
                        if (correctionFinalValue in -100..100) {
                            pressureFactor = correctionFinalValue
                        }
                    }
                } catch (e: NumberFormatException) {
                    e.printStackTrace()
                }
            }
        }
        return pressureFactor
    }

    fun getFlowMeterWarningDuration(): Int {
        var warningDuration = 0
        if (param.isNotEmpty()) {
            val array = param.split(",")
            if (array.size > 1) {
                try {
                    val durationValueStr = array[1]
                    if (durationValueStr.length >= 2) {
                        val durationValue = durationValueStr.substring(0, 2)
                        val durationValueInt: Int = durationValue.toInt(16)
                        // A first byte outside 0..24 leaves the duration at 0.
                        if (durationValueInt in 0..24) {
                            warningDuration = durationValueInt
                        }
                    }
                } catch (e: NumberFormatException) {
                    e.printStackTrace()
                }
            }
        }
        return warningDuration
    }

    fun getFlowMeterWarningValue(): Int {
        var warningValue = 0
        if (param.isNotEmpty()) {
            val array = param.split(",")
            if (array.size > 1) {
                try {
                    val valueStr = array[1]
                    if (valueStr.length >= 6) {
                        val value = valueStr.substring(2, 6)
                        val valueInt: Int = value.toInt(16)
                        // The two bytes are stored low byte first, so this swaps them. For
                        // example, "3412" reads as 0x3412 and becomes 0x1234, which is 4660.
                        val valueTurnInt = ((valueInt shl 8) or ((valueInt shr 8))) and 0xffff
                        if (valueTurnInt in 0..65535) {
                            warningValue = valueTurnInt
                        }
                    }
                } catch (e: NumberFormatException) {
                    e.printStackTrace()
                }
            }

        }
        return warningValue
    }

    fun getLowHumidityIrrByPort(port: Int): String {
        var actRelate = ""
        val relateAct = getParamByPort(port)
        // BLE devices keep the value in a dp map keyed by dp id. Other devices use the third comma
        // field, but only when isNewParam is set.
        if (Business.isBleDevice(pcode, modelCode)) {
           val dp = DpCodec.findDpModel(modelCode, 17, port)
           val relateStr = dp?.let {
               DpCodec.parseParams(relateAct)[dp.dpId.toString()] as String?
           }
           if ( relateStr != null) {
               actRelate = relateStr
           }
        } else if (relateAct.isNotEmpty() && isNewParam) {
            val relateActArray = relateAct.split(",")
            if (relateActArray.size > 2) {
                actRelate = relateActArray[2]
            }
        }
        return actRelate
    }

    fun getLowHumidityIrrStatusByPort(port: Int): String {
        var status = TextManager.getText(StringKey.DEVICE_DISABLE)
        val relateAct = getParamByPort(port)
        var lowHumidityFun = ""
        if (relateAct.isNotEmpty()) {
            if (Business.isBleDevice(pcode, modelCode)) {
                val dp = DpCodec.findDpModel(modelCode, 17, port)
                lowHumidityFun = dp?.let {
                    DpCodec.parseParams(relateAct)[dp.dpId.toString()] as String?
                } ?: ""
            }  else if (isNewParam) {
                val relateActArray = relateAct.split(",")
                if (relateActArray.size > 2) {
                    lowHumidityFun = relateActArray[2]
                }
            }
        }
        // Fewer than 16 chars is treated as no setting, so the disabled text is returned.
        if (lowHumidityFun.isNotEmpty() && lowHumidityFun.length >= 16) {
            try {
                val portStartCode = lowHumidityFun
                    .substring(
                        0,
                        2
                    )
                    .toInt(16)
                // Bit 7 of the first byte is the enable flag. For example, 0x80 gives the enabled
                // text. Any other case keeps the disabled text.
                val enableStatus = (portStartCode shr 7) and 0x01
                if (enableStatus == 1) {
                    status = TextManager.getText(StringKey.DEVICE_ENABLE)
                }
            } catch (e: NumberFormatException) {
                e.printStackTrace()
            }
        }
        return status
    }

}
