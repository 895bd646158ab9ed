/*
 * Represents one sub-device under a hub (mid) at a bus address (addr), and translates its
 * configuration string param, plus the module list kept in style, to and from typed values for the
 * device screens. Readers split param by "|" into port or section parts and by "," into fields,
 * take hex bytes at fixed character offsets, and return defaults such as 0, "" or "00" when a
 * field is short or not hex. When Business.isBleDevice(pcode, modelCode) holds, the same data is
 * addressed as dp entries through DpCodec.findDpModel, parseParams and buildDpParams. Setters
 * rebuild the whole string and assign param again, so each later read or write sees the previous
 * change. The next-run helpers parse plans or timers, step forward one day at a time until a plan
 * can run, and format the result as "yyyy/MM/dd HH:mm". Parceling writes the constructor fields in
 * a fixed order, with a 0/1 flag before each nullable number or list, and Creator reads them back
 * in that order.
 */
package com.lorrotor.homgar.bean

import android.os.Parcelable
import app.text.DpCodec
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.utils.GlobalSoilTypeUtils
import java.util.Calendar
import java.util.TimeZone
import app.dialog.MiscUtils
import text.StringKey
import app.text.TextManager
import com.lorrotor.homgar.constant.ProductModel
import com.lorrotor.homgar.utils.GlobalModelUtils
import java.util.ArrayList
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import app.text.Logger
import android.os.Parcel
import com.lorrotor.homgar.api.http.response.RecDeviceDpModel
import codec.toHexString
import app.text.DpCodec.buildDpParams
import app.text.DpCodec.findDpModel
import app.text.DpCodec.parseParams
import java.util.Locale

/**
 * Only the primary-constructor properties take part in writeToParcel, Creator, equals, hashCode
 * and toString. The properties declared in the body, such as manualMode, battery, rssi, param51
 * and paramV2, are neither parcelled nor compared. So two devices that differ only there are
 * equal, and a parcelled copy comes back with those properties at their defaults. param is the
 * non-null configuration string that nearly every member below reads or rewrites, and style holds
 * the weather-station module list.
 */
data class SubDevice(
    var sid: String = "",
    var mid: String? = "",
    var addr: Int = -1,
    var did: String?,
    var pcode: Int,
    var modelCode: Int,
    var name: String?,
    var model: String,
    var displayModel: String? = "",
    var softVer: String?,
    var portDescribe: String?,
    var param: String,
    var style: String? = "",
    var function: String?,
    var portNumber: Int? = 1,
    var alerts: ArrayList<WarningTextBean> = arrayListOf(),
    var mac: String?,
    var paramVersion: Long? = -1L,
    var attributeKv: ArrayList<DeviceAttribute>? = arrayListOf(),
    var planJson: String? = "",
    var enabled: Int?,
) : Parcelable {

    /** The customer_model column (displayModel), under the name the device screens read. */
    val customerModel: String? get() = displayModel

    /**
     * When supportSensorSoilType holds, forces param into five comma fields. An empty param
     * becomes "01", then the param of the first entry of GlobalSoilTypeUtils.getSoilTypes(), then
     * "00,00,00". Otherwise fields 0 to 4 are copied, and any missing one is filled: field 1 with
     * that first soil type's param, the others with "00". Fields after index 4 are dropped.
     * needComplete021Param decides whether a call is needed, and setRelayCommParam pads in the
     * same way.
     */
    open fun complete021Param() {
        if (supportSensorSoilType){
            if (param.isNullOrEmpty()){
                param = "01,"+ GlobalSoilTypeUtils.getSoilTypes()[0].param+",00,00,00"
            }else{
                val params = param.split(",").toMutableList()
                var newParam = ""
                // Example: param "05,AB" has two fields, so indexes 0 and 1 copy "05" and "AB" and
                // indexes 2 to 4 add "00", giving "05,AB,00,00,00"; "1,2,3,4,5,6" loses its "6".
                for (index in 0..4){
                    if (index <= params.size -1){
                        newParam += params[index]
                    }else{
                        when(index){
                            0 -> newParam += "00"
                            1 -> newParam += GlobalSoilTypeUtils.getSoilTypes()[0].param
                            2 -> newParam += "00"
                            3 -> newParam += "00"
                            4 -> newParam += "00"
                        }
                    }
                    // A comma follows every field but the fifth, so the result never ends with a
                    // separator.
                    if (index != 4){
                        newParam += ","
                    }
                }
                param = newParam
            }
        }
    }

    /**
     * Replaces the first module of v7WeatherStationModules whose addr and pCode both match the
     * given one, and returns that list encoded by ModuleBean.getParamByModules. param is not
     * changed; the caller has to store the returned string. With no match, the unchanged list is
     * encoded.
     */
    open fun alterV7WeatherStationModule(module: ModuleBean): String{
        val modules = v7WeatherStationModules
        for (index in 0 until modules.size){
            val moduleOrigin = modules[index]
            if (moduleOrigin.addr == module.addr && moduleOrigin.pCode == module.pCode){
                modules[index] = module
                break
            }
        }
        val newParam = ModuleBean.getParamByModules(modules)
        return newParam
    }

    /**
     * Removes every module with this addr from the list decoded out of style and returns the
     * re-encoded list without assigning it. Each pass of the outer loop scans from the start and
     * removes the first match. The loop ends on the first pass that finds none, so duplicate
     * addresses are all removed. mid must not be null, since it is forced with !!.
     */
    open fun deleteWeatherStationModule(addr:Int):String{
        val modules = ModuleBean.getModuleBeansByParam(mid!!,style)
        var finishDelete = false
        while (!finishDelete){
            var needDeleteIndex = -1
            for (index in 0 until modules.size){
                val moduleOrigin = modules[index]
                if (moduleOrigin.addr == addr){
                    needDeleteIndex = index
                    break
                }
            }
            if (needDeleteIndex >= 0){
                modules.removeAt(needDeleteIndex)
            }else{
                finishDelete = true
            }
        }
        val newParam = ModuleBean.getParamByModules(modules)
        return newParam
    }

    /**
     * Same removal as deleteWeatherStationModule(Int), but on the modules decoded from param
     * rather than style; the result is returned and param is left as it was. Example: modules at
     * addr 2, 5 and 2 with addr 2 give the encoding of the single addr-5 module.
     */
    open fun deleteVD201Module(addr : Int) : String{
        val modules = ModuleBean.getModuleBeansByParam(mid!!,param)
        var finishDelete = false
        while (!finishDelete){
            var needDeleteIndex = -1
            for (index in 0 until modules.size){
                val moduleOrigin = modules[index]
                if (moduleOrigin.addr == addr){
                    needDeleteIndex = index
                    break
                }
            }
            if (needDeleteIndex >= 0){
                modules.removeAt(needDeleteIndex)
            } else{
                finishDelete = true
            }
        }
        val newParam = ModuleBean.getParamByModules(modules)
        return newParam
    }

    /**
     * Decodes the modules from param, replaces the first one matching both addr and pCode, and
     * returns the re-encoded list for the caller to store. mid is forced with !!, so it must be
     * set.
     */
    open fun alterVD201Module(module : ModuleBean) : String{
        val modules = ModuleBean.getModuleBeansByParam(mid!!,param)
        for(index in 0 until modules.size){
            val moduleOrigin = modules[index]
            if(moduleOrigin.addr == module.addr && moduleOrigin.pCode == module.pCode){
                modules[index] = module
                break
            }
        }
        val newParam = ModuleBean.getParamByModules(modules)
        return newParam
    }

    /**
     * Works on weatherStationModules, which moves the station's own addr-1 module to the front or
     * inserts one. So the returned encoding always has that module first, even when style held
     * none. Only the first module matching both addr and pCode is replaced.
     */
    open fun alterWeatherStationModule(module: ModuleBean):String{
        val modules = weatherStationModules
        for (index in 0 until modules.size){
            val moduleOrigin = modules[index]
            if (moduleOrigin.addr == module.addr && moduleOrigin.pCode == module.pCode){
                modules[index] = module
                break
            }
        }
        val newParam = ModuleBean.getParamByModules(modules)
        return newParam
    }

    /**
     * Unlinks a sensor from the linked-sensor slots held in comma field 5 of param. A slot whose
     * addr equals needUnlinkSensorAddr gets addr and icon 0. When mid is known, a slot whose addr
     * has no sub-device in Business.getSubDevice is cleared too, so stale links go in the same
     * pass. Field 5 must be at least 36 characters, or param stays as it is.
     */
    open fun clear551LikedSensor(needUnlinkSensorAddr: Int){
        if (param.isNotEmpty()) {
            val params = param.split(",").toMutableList()
            if (params.size > 5 && params[5].length >= 36){
                val sensorList = LinkedSensor.getLinkedSensorsByParam(params[5])
                for (sensor in sensorList){
                    if (sensor.addr == needUnlinkSensorAddr){
                        sensor.addr = 0
                        sensor.icon = 0
                    }else if (mid != null){
                        val subDevice = Business.getSubDevice(mid!!,sensor.addr)
                        if (subDevice == null){
                            sensor.addr = 0
                            sensor.icon = 0
                        }
                    }
                }

                // Only field 5 is re-encoded; when the list is rejoined with commas below, the
                // other fields keep their order and text.
                params[5] = LinkedSensor.getParamByLinkedSensors(sensorList)
                var newParam = ""
                for (index in 0 until params.size){
                    newParam += params[index]
                    if(index != params.size - 1){
                        newParam += ","
                    }
                }
                this.param = newParam

            }
        }
    }

    /**
     * Section 1 of the "|"-split param holds one comma entry per zone. The hex byte at characters
     * 4 to 6 of each entry is the linked address that get801LinkZones compares. Every entry whose
     * byte equals needUnlinkSensorAddr gets "00" there, and the rest of the entry is kept. A param
     * with no section 1 is not touched.
     */
    open fun clear801LinkZones(needUnlinkSensorAddr: Int){
        try {
            if (param.isNotEmpty()) {
                val modules = param.split("|")
                val newModules = modules.toMutableList()
                if (newModules.size > 1) {
                    val planArr = newModules[1].split(",")
                    val newPlanArr = planArr.toMutableList()
                    var newModuleParam = ""
                    for (index in 0 until newPlanArr.size) {
                        val moduleParam: String = newPlanArr[index]
                        if (moduleParam.length >= 6) {
                            // Example: unlinking 3 turns "010003FF" into "010000FF", since
                            // characters 4 to 6 read "03". Entries shorter than six characters are
                            // copied unchanged. A non-hex byte throws before param is assigned, so
                            // param keeps its old value.
                            val zone = moduleParam.substring(4, 6).toInt(16)
                            if (zone == needUnlinkSensorAddr) {
                                newPlanArr[index] = moduleParam.substring(0, 4) + "00" + moduleParam.substring(6)
                            }
                        }
                        newModuleParam += newPlanArr[index]
                        if (index < newPlanArr.size - 1) {
                            newModuleParam += ","
                        }
                    }

                    // Rejoins the sections with "|", taking the rebuilt section 1 and the others
                    // as they were, so the section count does not change.
                    var newParam = ""
                    for (index in 0 until newModules.size) {
                        if (index == 1) {
                            newParam += newModuleParam
                        } else {
                            newParam += newModules[index]
                        }
                        if (index < newModules.size - 1) {
                            newParam += "|"
                        }
                    }

                    this.param = newParam
                }
            }
        }catch (e: NumberFormatException){
            e.printStackTrace()
        }
    }

    /**
     * Reads the dp found for dp code 19 on port 0 of modelCode and decodes characters 4 to 12 of
     * its value as a 32-bit number stored low byte first. A missing dp, a value shorter than 14
     * characters, a non-hex string or a zero time all give null. get406RainDelayPort reads the
     * port mask from characters 12 to 14 of the same value, and turnOff406RainBypass zeroes both
     * parts.
     */
    open fun get406RainDelayDate(): T4Date? {
        try {
            if(param.isNotEmpty()) {
                val dpModel = DpCodec.findDpModel(modelCode, 19, 0)
                val valueParam = if (dpModel == null) {
                    null
                } else {
                    val map = DpCodec.parseParams(param)
                    map[dpModel.dpId.toString()]
                } ?: ""

                if (valueParam.length >= 14){
                    val delayDateParam = valueParam.substring(4, 12)
                    val rainDelayMillis = delayDateParam.toLong(16)
                    // Reverses the byte order before T4Date.getT4DateByParam gets the value:
                    // "12345678" is 0x12345678, and the shifts give 0x78563412. The mask keeps the
                    // value within unsigned 32 bits.
                    val rainDelayTimeStamp = (((((((rainDelayMillis and 0xFF) shl 24) or
                            (((rainDelayMillis shr 8) and 0xFF) shl 16)) or
                            (((rainDelayMillis shr 16) and 0xFF) shl 8)) or
                            (rainDelayMillis shr 24)) and 0xFFFFFFFFL))
                    if (rainDelayTimeStamp == 0L) return null
                    return T4Date.getT4DateByParam(rainDelayTimeStamp)
                }
            }
        } catch (exc: NumberFormatException) {
            exc.printStackTrace()
        }
        return null
    }

    /**
     * Finds this device's port-1 panel among Business.getDeviceList() and returns its
     * irrigationEndTime only while workMode is 1 or 2. An empty param, no panel or any other mode
     * gives null. Both next-plan methods multiply the value by 1000 before comparing it with the
     * clock in milliseconds.
     */
    open fun get406IrrigationEndTime(): Long? {
        try {
            if(param.isNotEmpty()) {
                val deviceList = Business.getDeviceList()
                val subDevicePanel = Business.getSubDevicePanel(deviceList,mid ?: "",this.addr,1,0)
                if (subDevicePanel != null){
                    if(subDevicePanel.workMode == 1 || subDevicePanel.workMode == 2){
                        return subDevicePanel.irrigationEndTime
                    }
                }
            }
        } catch (exc: NumberFormatException) {
            exc.printStackTrace()
        }
        return null
    }

    /**
     * Finds when the next enabled multi-zone plan starts and returns it as "yyyy/MM/dd HH:mm", or
     * "" when no plan is enabled. The search day starts at the later of now and the end of a
     * running irrigation. Every enabled plan is tested with canExecute against that day, the
     * rain-delay ports and the rain-delay date. The day moves forward one at a time until at least
     * one plan passes. Among those plans, calculatePlanStartTime fills portStartTimeInMills and
     * the smallest value is the answer.
     */
    open fun get406NextPlan(): String {
        val plans = get406Plans()
        val runnablePlans = arrayListOf<MultiZonePlanBean>()
        for (plan in plans){
            if (plan.isTakeOn){
                runnablePlans.add(plan)
            }
        }

        if (runnablePlans.isEmpty()) return ""

        val nowDate = Calendar.getInstance().timeInMillis
        // Example: an end time of 1,700,000,000 seconds becomes 1,700,000,000,000 ms. When that is
        // not later than now, or there is no end time (0), the current time is used instead.
        val irrigationEndTime = ((get406IrrigationEndTime() ?: 0L) * 1000L).let {
            if(it > nowDate){
                it
            }else{
                nowDate
            }
        }
        var lastRunnableDate = T4Date.getTimeByTimeStamp(irrigationEndTime)

        // Without a rain-delay date the start day itself is passed, so canExecute always gets a
        // date to compare with.
        val rainDelayDate = get406RainDelayDate() ?: lastRunnableDate
        val rainDelayZones = get406RainDelayPort()

        val canExecutePlans = arrayListOf<MultiZonePlanBean>()
        // The loop ends only once canExecute accepts at least one plan for the day being tried;
        // each failed day is replaced by the next day's date.
        while (canExecutePlans.size == 0){
            for (plan in runnablePlans){
                if (plan.canExecute(lastRunnableDate,rainDelayZones,rainDelayDate,0)){
                    canExecutePlans.add(plan)
                }
            }

            if (canExecutePlans.size == 0) {
                // no plan can run on this date, try the next day
                lastRunnableDate = T4Date.getNextDateByTimeStamp(lastRunnableDate.dayTimeStamp)
            }
        }

        // calculatePlanStartTime must run before portStartTimeInMills is read. The plan with the
        // earliest start on the chosen day is kept.
        var nextPlan : MultiZonePlanBean? = null
        for (plan in canExecutePlans){
            plan.calculatePlanStartTime(lastRunnableDate,rainDelayZones,rainDelayDate)
            if (nextPlan == null || plan.portStartTimeInMills < nextPlan.portStartTimeInMills) {
                nextPlan = plan
            }
        }

        // The hour and minute come from the start time read in the home's time zone
        // (Business.mHome), while year, month and day come from the chosen T4Date.
        val timezone = Business.mHome?.timeZone
        val calendar = Calendar.getInstance(TimeZone.getTimeZone(timezone)).apply {
            this.timeInMillis = nextPlan?.portStartTimeInMills ?: 0L
        }
        val hour = calendar.get(Calendar.HOUR_OF_DAY)
        val minute = calendar.get(Calendar.MINUTE)
        // Month, day, hour and minute are padded to two digits, so month 3, day 5 and 7:04 give
        // "03", "05" and "07:04".
        val formattedMonth = if (lastRunnableDate.month < 10){
            "0${lastRunnableDate.month}"
        }else{
            lastRunnableDate.month.toString()
        }
        val formattedDate = if (lastRunnableDate.date < 10){
            "0${lastRunnableDate.date}"
        }else{
            lastRunnableDate.date.toString()
        }
        val formattedHour = if (hour < 10){
            "0$hour"
        }else{
            hour.toString()
        }
        val formattedMinute = if (minute < 10){
            "0$minute"
        }else{
            minute.toString()
        }
        return "${lastRunnableDate.year}/${formattedMonth}/${formattedDate} ${formattedHour}:${formattedMinute}"
    }

    /**
     * Returns the plans stored in the dp for dp code 21 on port 0. The stored value separates
     * entries with "/", which is turned into "," before MultiZonePlanBean.getDpPlansByParam parses
     * it. An empty param, no dp, a null result or a non-hex value give an empty list; the
     * NumberFormatException is swallowed. set406PlanParam writes the same dp (0x15 is 21) and
     * turns "," back into "/".
     */
    open fun get406Plans(filterZone: Int = 0): ArrayList<MultiZonePlanBean> {
        val plans = arrayListOf<MultiZonePlanBean>()
        try {
            if (param.isNotEmpty()) {
                val dpModel = DpCodec.findDpModel(modelCode, 21, 0)
                val valueParam = if (dpModel == null) {
                    null
                } else {
                    val map = DpCodec.parseParams(param)
                    map[dpModel.dpId.toString()]
                } ?: ""

                val planParam = valueParam.replace("/", ",")
                val dpPlans = MultiZonePlanBean.getDpPlansByParam(planParam)
                // With filterZone above 0, only plans whose zones contain that zone stay. The
                // index advances only when a plan is kept, because removeAt moves the next plan
                // into the same slot. A filterZone of 0 or less keeps every plan.
                if (filterZone > 0){
                    var planIndex = 0
                    while (planIndex < (dpPlans?.size ?: 0)){
                        val plan = dpPlans?.get(planIndex)
                        // 移除非筛选指定分区的plan
                        if(dpPlans != null && plan != null && (plan.zones?.contains(filterZone) == true)){
                            planIndex++
                        }else{
                            dpPlans?.removeAt(planIndex)
                        }
                    }
                }
                if (dpPlans != null) {
                    plans.addAll(dpPlans)
                }
            }
        } catch (e: NumberFormatException) {
        }
        return plans
    }

    /**
     * 获取指定端口的参数
     * @param port Int : 端口号
     * @return String : 该端口参数
     */
    private fun getParamByPort(port: Int): String {
        // Chooses the slice of param that belongs to one port. BLE devices keep dp entries, so the
        // parsed map is rebuilt for that port with buildDpParams. Otherwise a one-port device owns
        // the whole param, and a multi-port param has one "|" section per port, port 1 first. A
        // port past the last section, or an empty param, gives "". Example: "a,b|c,d" with port 2
        // gives "c,d".
        return if (Business.isBleDevice(pcode,modelCode)){
            val dpParams = DpCodec.parseParams(param)
            DpCodec.buildDpParams(modelCode,dpParams,port)
        }else {
            // A null portNumber is not treated as one port; it goes through the "|" split like a
            // multi-port device.
            if (portNumber != null && portNumber == 1) {
                return param
            }
            if (param.isNotEmpty()) {
                val splitList = param.split("|")
                if (splitList.size >= port) {
                    return splitList[port - 1]
                }
            }
            ""
        }
    }

    /**
     * 在参数的指定位置写入值，长度不足时以空值补齐
     */
    private fun setWeatherSensorParam(weatherParamNew: String,index:Int) {
        // Example: with param "01,02", index 4 appends two empty fields and the value, giving
        // "01,02,,,X", while index 1 replaces "02" in place. An empty param splits into one empty
        // field, so index 3 on "" gives ",,,X".
        val paramParts = param.split(",").toMutableList()
        var newParamParts = paramParts.toMutableList()
        if (paramParts.size > index) {
            newParamParts[index] = weatherParamNew
        } else {
            for (i in 0..index) {
                if (i < paramParts.size) {
                    if (i == index){
                        newParamParts[i] = weatherParamNew
                    }
                } else {
                    if (i == index) {
                        newParamParts.add(weatherParamNew)
                    } else {
                        newParamParts.add("")
                    }
                }
            }
        }


        var newParam = ""
        for (i in 0 until newParamParts.size) {
            newParam += newParamParts[i]
            if (i < newParamParts.size - 1) {
                newParam += ","
            }
        }
        param = newParam
    }

    /**
     * Compares two plans that both run once a day. It returns how many times the relevant plan's
     * tempDuration fits into the free time before the other plan starts. Start times are seconds
     * after midnight from MiscUtils.computeMinuteOffset, with the hour in seconds as base.
     * t1DeltaSeconds always ends up as the ratio of the plan that starts first: the gap to the
     * later start over its own duration. t2DeltaSeconds is that of the later plan: the gap across
     * midnight (hence the added 86400) over its own duration. Equal start times give 0.
     */
    private fun checkDailyConflict(t1Plan: PlanBeanNew, t2Plan: PlanBeanNew, reversed: Boolean = true): Double {
        val t1StartSeconds = MiscUtils.computeMinuteOffset(t1Plan, 60,(60 * 60) * t1Plan.hour)
        val t2StartSeconds = MiscUtils.computeMinuteOffset(t2Plan, 60,(60 * 60) * t2Plan.hour)
        var t1DeltaSeconds: Double
        var t2DeltaSeconds: Double
        // Example: t1 at 06:00 (21600 s) and t2 at 08:00 (28800 s), both with tempDuration 3600.
        // Then t1DeltaSeconds = 7200 / 3600 = 2.0 and t2DeltaSeconds = (21600 + 86400 − 28800) /
        // 3600 = 22.0. The reversed call returns 2.0, so a multiple above 2 would run t1 into t2.
        if(t1StartSeconds < t2StartSeconds){
            // t1在t2的左边，t1计划开始时间至t2计划开始时间的间隔即为不冲突时间
            t1DeltaSeconds = (t2StartSeconds - t1StartSeconds).toDouble() / t1Plan.tempDuration
            t2DeltaSeconds = (t1StartSeconds + 86400.0 - t2StartSeconds) / t2Plan.tempDuration//冲突时间要去到0点之后
            // A water-usage plan gives no proportional ratio. Less than one run of free time
            // becomes 0 and anything else 5.0, the cap that getPortMaxSeasonMultiple starts from.
            // In the else branch the roles swap, so t1DeltaSeconds is tested against t2Plan's
            // mode.
            if (t1Plan.planControlMode == PlanBeanNew.PlanControlMode.MODE_WATER_USAGE){
                t1DeltaSeconds = if (t1DeltaSeconds < 1.0) 0.0 else 5.0
            }
            if (t2Plan.planControlMode == PlanBeanNew.PlanControlMode.MODE_WATER_USAGE){
                t2DeltaSeconds = if (t2DeltaSeconds < 1.0) 0.0 else 5.0
            }
        }else{
            // t2在t1的左边，t2计划开始时间至t1计划开始时间的间隔即为不冲突时间
            t1DeltaSeconds = (t1StartSeconds - t2StartSeconds).toDouble() / t2Plan.tempDuration
            t2DeltaSeconds = (t2StartSeconds + 86400.0 - t1StartSeconds) / t1Plan.tempDuration//冲突时间要去到0点之后
            if (t2Plan.planControlMode == PlanBeanNew.PlanControlMode.MODE_WATER_USAGE){
                t1DeltaSeconds = if (t1DeltaSeconds < 1.0) 0.0 else 5.0
            }
            if (t1Plan.planControlMode == PlanBeanNew.PlanControlMode.MODE_WATER_USAGE){
                t2DeltaSeconds = if (t2DeltaSeconds < 1.0) 0.0 else 5.0
            }
        }
        // With reversed, the smaller ratio wins. reversed = false always returns the ratio of the
        // earlier-starting plan, which the weekly and interval cases use when both runs fall on
        // the same day.
        if(t1DeltaSeconds > t2DeltaSeconds && reversed){
            return t2DeltaSeconds
        }else{
            return t1DeltaSeconds
        }
    }

    /**
     * Decodes the rain-delay port mask from characters 12 to 14 of the dp 19 value. Bit 0 is port
     * 1, up to bit 3 for port 4; higher bits are ignored. Example: "05" gives [1, 3]. A missing
     * dp, a value shorter than 14 characters or a non-hex byte give an empty list.
     */
    fun get406RainDelayPort(): ArrayList<Int> {
        val ports = ArrayList<Int>()
        try {
            if (param.isNotEmpty()) {
                val dp = DpCodec.findDpModel(modelCode, 19, 0)
                val rainDelayValue = dp?.let {
                    DpCodec.parseParams(param)[dp.dpId.toString()] as String?
                } ?: ""
                if (rainDelayValue.length >= 14) {
                    val value = rainDelayValue.substring(12, 14)
                    val portStartCode = value.toInt(16)
                    for (index in 0 until 4) {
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

    /**
     * Decodes the linked sensors from comma field 5 (at least 36 characters) and drops every slot
     * whose addr has no sub-device under mid. This also drops empty slots when no device sits at
     * their address. Unlike clear551LikedSensor, it does not modify param.
     */
    fun get551LinkedSensors(): ArrayList<LinkedSensor> {
        val sensors = ArrayList<LinkedSensor>()
        if (param.isNotEmpty()) {
            val array = param.split(",")
            if (array.size > 5 && array[5].length >= 36) {
                val configLinks = LinkedSensor.getLinkedSensorsByParam(array[5])
                var index = 0
                while (index < configLinks.size) {
                    val sensor = configLinks[index]
                    val subDevice = Business.getSubDevice(mid?:"", sensor.addr)
                    if (subDevice == null) {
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

    /**
     * Returns eight flags, all false at first. Each comma entry of section 1 sets the flag at its
     * own index from bit 0 of its first hex byte, so "01…" is true and "02…" false. Entries
     * shorter than two characters keep false. A non-hex byte stops the loop, and the flags set so
     * far are kept.
     */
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
                            enables[index] = enableStatus.toInt(16) and 0x01 == 1
                        }
                    }
                }
            }
        } catch (e: NumberFormatException) {
        }
        return enables
    }

    /**
     * Lists the 1-based zones whose section-1 entry has the hex byte enableBy at characters 4 to
     * 6, the byte that clear801LinkZones resets to "00". Example: entries "010003" and "010105"
     * with enableBy 3 give [1]. Short entries are skipped, and a non-hex byte ends the scan with
     * the zones found so far.
     */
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

    /**
     * month runs from 1 to 12 and indexes the twelve-entry array at month − 1; any other value is
     * out of range.
     */
    fun get801MonthPlanSeasonAdjustParam(month: Int): Int {
        val planSeasonAdjustParams = get801PlanSeasonAdjustParams()
        return planSeasonAdjustParams[month - 1]
    }

    /**
     * Same search as get406NextPlan, with the 801 layout instead of the dp values. Plans come from
     * section 2 of param, the rain bypass date from get801RainByPass and its zone list from
     * get801RainByPassZones. The irrigation end time is still taken from get406IrrigationEndTime,
     * that is, from the device panel. Returns "" when no plan is enabled.
     */
    fun get801NextPlan(): String {
        val sBuilder = StringBuilder()
        val plans = this.get801Plans()
        val availablePlans = ArrayList<MultiZonePlanBean>()
        for (plan in plans) {
            if (plan.isTakeOn) {
                availablePlans.add(plan)
            }
        }
        if (availablePlans.isEmpty()) {
            return ""
        }
        val calendar = Calendar.getInstance()
        val curTimeStamp = calendar.timeInMillis
        val irrEndTimeStamp = get406IrrigationEndTime() ?: 0L
        // irrEndTimeStamp is in seconds; the later of it (as ms) and now is the first day
        // searched.
        val start = if (irrEndTimeStamp * 1000 > curTimeStamp) irrEndTimeStamp * 1000 else curTimeStamp
        val startDate = T4Date.getTimeByTimeStamp(start)
        val rainByPass = get801RainByPass()
        val rainByPassPorts = get801RainByPassZones()
        val needCalPlans = ArrayList<MultiZonePlanBean>()
        var currentDate = startDate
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
            if (lastPlan == null || plan.portStartTimeInMills < lastPlan.portStartTimeInMills) {
                lastPlan = plan
            }
        }
        val timeZoneId = Business.mHome?.timeZone
        val calendar2 = Calendar.getInstance(TimeZone.getTimeZone(timeZoneId))
        calendar2.timeInMillis = lastPlan?.portStartTimeInMills ?: 0
        val hour = calendar2.get(Calendar.HOUR_OF_DAY)
        val minute = calendar2.get(Calendar.MINUTE)
        val month = if (currentDate.month < 10) "0${currentDate.month}" else currentDate.month.toString()
        val date = if (currentDate.date < 10) "0${currentDate.date}" else currentDate.date.toString()
        val hour2 = if (hour < 10) "0$hour" else hour.toString()
        val minute2 = if (minute < 10) "0$minute" else minute.toString()
        sBuilder.append(currentDate.year).append("/").append(month).append("/").append(date).append(" ").append(hour2).append(":").append(minute2)
        return sBuilder.toString()
    }

    /**
     * Section 3 holds 12 hex bytes, one per month, month 1 at characters 0 to 2. Each byte is read
     * as 0 to 255, so "64" stands for 100. All twelve values stay 100 unless the section is
     * exactly 24 characters and every byte parses. The decoded array replaces the defaults only
     * after the whole loop succeeds.
     */
    fun get801PlanSeasonAdjustParams(): Array<Int> {
        var seasonAdjustParams = Array(12) { 100 }
        try {
            if (param.isNotEmpty()) {
                val array = param.split("|")
                if (array.size > 3) {
                    val adjustParam = array[3]
                    if (adjustParam.length == 24) {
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

    /**
     * Parses section 2 of the "|"-split param with MultiZonePlanBean.getPlansByParam. A param with
     * fewer than three sections, a null result or a NumberFormatException give an empty list.
     * get801Plans(Int) returns the same list filtered by zone.
     */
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

    /**
     * Decodes characters 4 to 12 of section 0 as a 32-bit value stored low byte first, as
     * get406RainDelayDate does: "12345678" becomes 0x78563412 before T4Date.getT4DateByParam. A
     * section shorter than 12 characters, or a non-hex value, leaves a fresh T4Date(). Unlike the
     * 406 reader, a zero value is still converted rather than mapped to null.
     */
    fun get801RainByPass(): T4Date {
        var date = T4Date()
        try {
            if (param.isNotEmpty()) {
                val array = param.split("|")
                if (array.isNotEmpty()) {
                    val rainByPassParam = array[0]
                    if (rainByPassParam.length >= 12) {
                        val passDateValue = rainByPassParam.substring(4, 12).toLong(16)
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

    /**
     * Each set bit of the hex byte at characters 12 to 14 of section 0 adds a zone, bit 0 for zone
     * 1 up to bit 7 for zone 8. Example: "81" gives [1, 8]. Short or non-hex input gives an empty
     * list.
     */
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

    /**
     * Takes the first hex byte of section 0, which must be at least 12 characters long; detection
     * counts as enabled when bit 4 is clear. Example: "00" and "0F" give true, "10" and "1F" give
     * false. Short or non-hex input gives false.
     */
    fun get801ZoneDetectEnable(): Boolean {
        var isDetectEnable = false
        try {
            if (param.isNotEmpty()) {
                val array = param.split("|")
                if (array.isNotEmpty()) {
                    val deviceStatus = array[0]
                    if (deviceStatus.length >= 12) {
                        val alarmEnableValue = deviceStatus.substring(0, 2).toInt(16)
                        val status = (alarmEnableValue shr 4) and 0x01
                        isDetectEnable = status == 0
                    }
                }
            }
        } catch (e: NumberFormatException) {
        }
        return isDetectEnable
    }

    /**
     * Joins mid and addr with "_", so mid "M1" and addr 5 give "M1_5". An empty or null mid, or an
     * addr of 0 or below, gives "". getRnId builds on this value.
     */
    val addrId: String get() {
        if (mid.isNullOrEmpty() || addr <= 0) {
            return ""
        }
        return "${mid}_${addr}"
    }

    /**
     * With more than one port, portDescribe holds one "|" part per port, port 1 first. A port past
     * the last part, or an empty portDescribe, gives "". A null portNumber counts as more than one
     * port here. setDescByPort writes the same layout.
     */
    fun getDescByPort(port: Int): String {
        var desc = ""
        if (portNumber == 1) {// with one port, the whole portDescribe is its description
            if (!portDescribe.isNullOrEmpty()) {
                desc = portDescribe!!
            }
        } else {
           if (!portDescribe.isNullOrEmpty()) {
               val portDescArr = portDescribe!!.split("|")
               if (portDescArr.isNotEmpty() && portDescArr.size >= port) {
                   desc = portDescArr[port - 1]
               }
           }
        }
        return desc
    }

    /**
     * Returns the first non-empty of name, displayModel and model. Only when all three are empty
     * does modelCode select one of three fallback product model names; any other code gives "".
     */
    val displayName: String get() {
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

    /**
     * Reads the first hex byte of comma field 0 as a signed correction and keeps it only within
     * −20..20, else 0. Field 0 has to be longer than two characters, so "EC" alone gives 0 while
     * "EC00" is read. setFlowMeterCorrection writes the counterpart.
     */
    val flowMeterCorrection: Int get() {
        var flowMeterCorrection = 0
        if (param.isNotEmpty()) {
            val array = param.split(",")
            if (array.isNotEmpty()) {
                try {
                    val correction = array[0]
                    if (correction.length > 2) {
                        val correctionValue = correction.substring(0, 2)
                        var correctionFinalValue = correctionValue.toInt(16)
                        // Turns bytes above 127 into their negative value. For 0xEC: (0xEC − 1) =
                        // 0xEB, xor 0x7F gives 0x94, and 0x7F leaves 0x14 = 20; times −1 gives
                        // −20, the same as 0xEC − 256.
                        if (correctionFinalValue > 127) {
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

    /**
     * Reads the second hex byte of field 0 (characters 2 to 4) as a signed value, with the same
     * negation step as flowMeterCorrection, and keeps it only within −100..100. Example: "EC9C"
     * gives 0x9C = 156, which maps to −100. Field 0 must be at least four characters.
     */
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

    /**
     * The first hex byte of comma field 1 is the warning duration, and only 0..24 is kept. Any
     * other value, or a short or non-hex field, gives 0. setFLowMeterWarningDuration writes the
     * same byte.
     */
    val flowMeterWarningDuration: Int get() {
        var warningDuration = 0
        if (param.isNotEmpty()) {
            val array = param.split(",")
            if (array.size > 1) {
                try {
                    val durationValueStr = array[1]
                    if (durationValueStr.length >= 2) {
                        val durationValue = durationValueStr.substring(0, 2)
                        val durationValueInt: Int = durationValue.toInt(16)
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

    /**
     * Characters 2 to 6 of field 1 hold a 16-bit value stored low byte first. Example: "0C3412"
     * gives 0x3412, swapped to 0x1234 = 4660. A field shorter than six characters, or non-hex
     * text, gives 0. setFlowMeterWarningValue writes it back in the same order.
     */
    val flowMeterWarningValue: Int get() {
        var warningValue = 0
        if (param.isNotEmpty()) {
            val array = param.split(",")
            if (array.size > 1) {
                try {
                    val valueStr = array[1]
                    if (valueStr.length >= 6) {
                        val value = valueStr.substring(2, 6)
                        val valueInt: Int = value.toInt(16)
                        // Swaps the two bytes; the mask drops the bits shifted above 16.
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

    /**
     * Returns the low-humidity irrigation setting of one port. BLE devices take the dp for dp code
     * 17 and this port from the port's slice. Others take field 2 of the port's slice, but only
     * when param uses the "/" format (isNewParam). Anything else gives "".
     */
    fun getLowHumidityIrrByPort(port: Int): String {
        var actRelate = ""
        val relateAct = getParamByPort(port)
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

    /**
     * Returns localized enable or disable text for the low-humidity setting of one port, read as
     * in getLowHumidityIrrByPort. It reads enabled only when the value has at least 16 characters
     * and bit 7 of its first hex byte is set. "80…" or "FF…" read enabled; "7F…" reads disabled.
     */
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
        if (lowHumidityFun.isNotEmpty() && lowHumidityFun.length >= 16) {
            try {
                val portStartCode = lowHumidityFun
                    .substring(
                        0,
                        2
                    )
                    .toInt(16)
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
    // 是否打开总阀 即p1的第一个字节的bit0
    val mainValve: Boolean get() {
        // Uses dp code 19 on port 0, the same dp whose characters 4 to 14 get406RainDelayDate and
        // get406RainDelayPort decode.
        val findDpByPcodeAndDpCode = DpCodec.findDpModel(modelCode, 19, 0)
        val p1 = findDpByPcodeAndDpCode?.let {
            DpCodec.parseParams(param)[it.dpId.toString()]?.toString()
        } ?: ""

        var p1BeInOpen = false
        if (p1.length >= 2) {
            try {
                // The first two characters are read as a hex byte and bit 0 decides, e.g.
                // "03" gives open; non-hex characters leave the result false.
                val p1Data = p1.substring(0, 2).toInt(16)
                if (p1Data and 0x1 == 0x1) {
                    p1BeInOpen = true
                }
            } catch (_: NumberFormatException) {

            }
        }

        return p1BeInOpen
    }
    /**
     * Returns the smallest per-port limit from getPortMaxSeasonMultiple over ports 1 to portNumber
     * (1 when null), never above 500. Example: ports giving 320 and 180 yield 180.
     */
    val maxSeasonMultiple: Int get() {
        var maxValue = 500
        for (index in 1..(portNumber ?: 1)){
            getPortMaxSeasonMultiple(index).apply {
                if (maxValue > this){
                    maxValue = this
                }
            }
        }
        return maxValue
    }
    /**
     * Looks up the main device under mid; inside apply, modelCode and softVer are the main
     * device's, not this sub-device's. Only LCD_HUB and LCD_HUB_ALT main devices can return true.
     * softVer "a.b.c" must have a major above 1, or major 1 and minor above 1, or be 1.1 with the
     * third part at least "1011" compared as text. Example: "2.0.0" and "1.1.1011" give true,
     * "1.0.5000" false. A missing main device, another model or a non-numeric part give false.
     */
    val newLCDLangSupport: Boolean get() {
        Business.getMainDevice(mid ?: "")?.apply {
            if (modelCode == ProductModel.LCD_HUB.modelCode || modelCode == ProductModel.LCD_HUB_ALT.modelCode){
                val varVer = (softVer ?: "").split(".")
                try {
                    if (varVer.size >= 3){
                        if (varVer[0].toInt() > 1){
                            return true
                        }else if (varVer[0].toInt() < 1){
                            return false
                        }
                        if (varVer[1].toInt() > 1){
                            return true
                        }else if (varVer[1].toInt() < 1){
                            return false
                        }
                        if (varVer[2] >= "1011"){
                            return true
                        }
                    }
                }catch (e:NumberFormatException){
                    e.printStackTrace()
                }
                return false
            }
        }
        return false
    }
    /**
     * Uses the same lookup pattern as newLCDLangSupport: inside apply, modelCode and softVer
     * belong to the main device, and the local model shadows the property of that name. A main
     * model without default sub-devices needs a version newer than 1.3.1018 when it is PORT_HUB or
     * PORT_HUB_ALT, and is otherwise true. One with a single DEFAULT_SUB_DEVICE needs newer than
     * 1.1.1024, and every other model is true. The third part is compared as text. With no main
     * device the result is false.
     */
    val newPortParam: Boolean get() {
        Business.getMainDevice(mid ?: "")?.apply {
            val model = GlobalModelUtils.findModelByModelCode(modelCode)
            if (model?.defaultSubDevice?.size == 0 || model?.defaultSubDevice?.size == null){
                if (modelCode == ProductModel.PORT_HUB.modelCode || modelCode == ProductModel.PORT_HUB_ALT.modelCode){
                    val varVer = (softVer ?: "").split(".")
                    try {
                        if (varVer.size >= 3){
                            if (varVer[0].toInt() > 1){
                                return true
                            }else if (varVer[0].toInt() < 1){
                                return false
                            }
                            if (varVer[1].toInt() > 3){
                                return true
                            }else if (varVer[1].toInt() < 3){
                                return false
                            }
                            if (varVer[2] > "1018"){
                                return true
                            }
                        }
                    }catch (e:NumberFormatException){
                        e.printStackTrace()
                    }
                    return false
                }else{
                    return true
                }
            }else if (model.defaultSubDevice?.size == 1 && model.defaultSubDevice!![0].modelCode == ProductModel.DEFAULT_SUB_DEVICE.modelCode){
                val varVer = (softVer ?: "").split(".")
                try {
                    if (varVer.size >= 3){
                        if (varVer[0].toInt() > 1){
                            return true
                        }else if (varVer[0].toInt() < 1){
                            return false
                        }
                        if (varVer[1].toInt() > 1){
                            return true
                        }else if (varVer[1].toInt() < 1){
                            return false
                        }
                        if (varVer[2] > "1024"){
                            return true
                        }
                    }
                }catch (e:NumberFormatException){
                    e.printStackTrace()
                }
                return false
            }else{
                return true
            }
        }
        return false
    }
    /**
     * Returns the next run of a timer of the given mode on this port as "yyyy/MM/dd HH:mm", or ""
     * when none qualifies. Timers come from getTimerParamByPort. An enabled timer with repeatMode
     * other than 0 is always a candidate; one with repeatMode 0 only while canTakeOn holds.
     * Starting today, each day is tried with canExecute until one candidate passes, and on that
     * day the earliest hour and minute win.
     */
    fun getNextTimerTime(timerMode: Int,port:Int):String{
        val timerBeanList = TimerBean.getTimersByParam(getTimerParamByPort(port),port)
        if (timerBeanList != null){
            val canTakeOpenBeanList = ArrayList<TimerBean>()
            timerBeanList.forEach {
                if (it.isTakeOn && it.mode == timerMode){
                    if (it.repeatMode != 0){
                        canTakeOpenBeanList.add(it)
                    }else if (it.canTakeOn()){
                        canTakeOpenBeanList.add(it)
                    }
                }
            }
            if (canTakeOpenBeanList.size > 0){
                var nowQueryTimer = T4Date.getT4DateCurrentTime()
                var nextTimerBeanList = ArrayList<TimerBean>()

                // The loop ends only when canExecute accepts a timer for the day being tried;
                // otherwise the next day is queried.
                while (nextTimerBeanList.size == 0){
                    canTakeOpenBeanList.forEach {
                        if (it.canExecute(nowQueryTimer)){
                            nextTimerBeanList.add(it)
                        }
                    }
                    if (nextTimerBeanList.size == 0){
                        nowQueryTimer = T4Date.getNextDateByTimeStamp(nowQueryTimer.dayTimeStamp) //查询第二天或者以后
                    }
                }

                var atTimerBean = TimerBean(port = port)
                // The placeholder TimerBean is always replaced, since index 0 takes the first
                // timer. Later timers replace it only with an earlier time, so ties keep the first
                // one.
                nextTimerBeanList.forEachIndexed { index, it ->
                    if (index == 0){
                        atTimerBean = it
                    }else if (it.hour * 60 + it.minute < atTimerBean.hour * 60 + atTimerBean.minute){
                        atTimerBean = it
                    }
                }
                // Char plus String builds a two-digit text, so month 7 gives "07".
                val monthStr = if (nowQueryTimer.month < 10){'0' + nowQueryTimer.month.toString()}else{nowQueryTimer.month.toString()}
                val dateStr = if (nowQueryTimer.date < 10){'0' + nowQueryTimer.date.toString()}else{nowQueryTimer.date.toString()}
                val hourStr = if (atTimerBean.hour < 10){'0' + atTimerBean.hour.toString()}else{atTimerBean.hour.toString()}
                val minStr = if (atTimerBean.minute < 10){'0' + atTimerBean.minute.toString()}else{atTimerBean.minute.toString()}

                return "${nowQueryTimer.year}/$monthStr/$dateStr $hourStr:$minStr"
            }
        }
        return ""
    }

    // 端口的计划参数，"/" 换成 ","
    fun getPlanParamByPort(port:Int):String{
        // Returns the plan list of one port, with "," between entries. BLE devices take the dp for
        // dp code 11 and this port. In the older format (no "/" anywhere in param), everything
        // after the first comma of the port slice is returned as is. In the "/" format only field
        // 1 is taken, and its "/" become ",". Example: "00,0800/0900/,X" gives "0800,0900,".
        val currentParam = getParamByPort(port)
        return if (currentParam.isNotEmpty()){
            if (Business.isBleDevice(pcode,modelCode)){
                val planDp = DpCodec.findDpModel(modelCode,11,port)
                planDp?.let {
                    DpCodec.parseParams(currentParam)[it.dpId.toString()]?.toString()
                }?.replace("/",",") ?: ""
            }else{
                if (!isNewParam){
                    val split = currentParam.split(",",limit = 2)
                    if (split.size > 1) split[1] else ""
                }else{
                    val split = currentParam.split(",")
                    val lastValue = if (split.size > 1){
                        split[1].replace("/",",")
                    }else{
                        ""
                    }
                    // A field holding only "/" means no plans; after the replacement it reads ","
                    // and is returned as "".
                    if (lastValue == ","){
                        ""
                    }else{
                        lastValue
                    }
                }
            }
        } else{
            ""
        }
    }
    /**
     * Finds the dp of dpType 3 and dpCode 14 in the device model's dpList and returns the matching
     * attribute's value read as hex, so "1E" gives 30. No attributes, no such dp, no matching
     * attribute or an empty value give 0.
     */
    val poolModelCode: Int get() {
        var tankMinute = 0
        if (attributeKv != null){
            val deviceModel = GlobalModelUtils.findModelByModelCode(modelCode)
            val poolTankDp = deviceModel?.dpList?.firstOrNull { it.dpType == 3 && it.dpCode == 14  }

            if (poolTankDp != null){
                val currentPoolTank = attributeKv?.firstOrNull { it.dp_id == poolTankDp.dpId.toString() }
                if (currentPoolTank != null && (currentPoolTank.value?.length
                        ?: 0) > 0){
                    // 属性值为十六进制
                    tankMinute = currentPoolTank.value?.toInt(16) ?: 0
                }
            }
        }
        return tankMinute
    }

    /**
     * Returns, in percent, the largest seasonal multiple the port's plans allow before one plan's
     * stretched run reaches the next plan's start. Plans come from getPlanParamByPort, plus
     * tempPlan when one is being edited. Each pair (i, j > i) gives a ratio of free time to run
     * time, chosen by the repeat modes of both plans. The smallest ratio, starting from 5.0,
     * limits the multiple, and each non-water-usage plan is then limited further by a daily cap.
     * The result is floor(multiple × 100), so 500 means no limit was found.
     */
    fun getPortMaxSeasonMultiple(portId: Int, tempPlan: PlanBeanNew? = null): Int {
        var plans: ArrayList<PlanBeanNew>? = PlanBeanNew.getPlansByParam(getPlanParamByPort(portId), portId, Business.isBleDevice(pcode, modelCode))
        if (tempPlan != null) {
            if (plans == null) {
                plans = ArrayList()
            }
            plans.add(tempPlan)
        }
        var multiple = 5.0
        // No plans, or pcode ProductModel.H, skip every check and give 500.
        if (plans == null || plans.isEmpty()) {
            multiple = floor(100 * 5.0)
        } else if (pcode == ProductModel.H.pCode) {
            multiple = floor(100 * 5.0)
        } else {
            for (i in plans.indices) {
                val src = plans[i]
                for (j in i + 1 until plans.size) {
                    val dest = plans[j]
                    // src.repeatMode picks the comparison. A mode-1 source always uses
                    // checkDailyConflict, and modes 2 and 3 do too unless dest has the same mode.
                    // Modes 4 and 5 compare weekly or interval patterns. Any other mode gives 5.0,
                    // meaning this pair sets no limit.
                    val ratio = when (src.repeatMode) {
                        1 -> {
                            checkDailyConflict(src, dest)
                        }
                        2 -> {
                            if (dest.repeatMode != 2) {
                                checkDailyConflict(src, dest)
                            } else {
                                val startSrcTime =
                                    MiscUtils.computeMinuteOffset(src, 60, src.hour * 3600).toDouble()
                                val startDestTime =
                                    MiscUtils.computeMinuteOffset(dest, 60, dest.hour * 3600).toDouble()
                                // Two plans of mode 2 (and likewise two of mode 3) are compared
                                // only across midnight, using duration rather than tempDuration.
                                // Example: src at 06:00 and dest at 18:00, both 3600 s, give
                                // srcRatio = (64800 + 86400 − 21600) / 3600 = 36 and destRatio =
                                // (21600 + 86400 − 64800) / 3600 = 12, so 12 is used.
                                var srcRatio = (startDestTime + 86400.0 - startSrcTime) / src.duration
                                var destRatio = (startSrcTime + 86400.0 - startDestTime) / dest.duration
                                if (src.planControlMode == PlanBeanNew.PlanControlMode.MODE_WATER_USAGE) {
                                    srcRatio = if (srcRatio < 1.0) 0.0 else 5.0
                                }
                                if (dest.planControlMode == PlanBeanNew.PlanControlMode.MODE_WATER_USAGE) {
                                    destRatio = if (destRatio < 1.0) 0.0 else 5.0
                                }
                                if (srcRatio > destRatio) destRatio else srcRatio
                            }
                        }
                        3 -> {
                            if (dest.repeatMode != 3) {
                                checkDailyConflict(src, dest)
                            } else {
                                val startSrcTime =
                                    MiscUtils.computeMinuteOffset(src, 60, src.hour * 3600).toDouble()
                                val startDestTime =
                                    MiscUtils.computeMinuteOffset(dest, 60, dest.hour * 3600).toDouble()
                                var srcRatio = (startDestTime + 86400.0 - startSrcTime) / src.duration
                                var destRatio = (startSrcTime + 86400.0 - startDestTime) / dest.duration
                                if (src.planControlMode == PlanBeanNew.PlanControlMode.MODE_WATER_USAGE) {
                                    srcRatio = if (srcRatio < 1.0) 0.0 else 5.0
                                }
                                if (dest.planControlMode == PlanBeanNew.PlanControlMode.MODE_WATER_USAGE) {
                                    destRatio = if (destRatio < 1.0) 0.0 else 5.0
                                }
                                if (srcRatio > destRatio) destRatio else srcRatio
                            }
                        }
                        4 -> {
                            when (dest.repeatMode) {
                                1, 2, 3 -> {
                                    checkDailyConflict(src, dest)
                                }
                                // Both plans run on chosen weekdays. Every selected index k of
                                // repeatDay becomes a start second of k × 86400 plus the time of
                                // day. Index 0 is added again one week (604800 s) later, so the
                                // gap from the last weekday around to index 0 is measured. For
                                // each compared pair, the distance between the two starts is
                                // divided by the tempDuration of the plan whose start is later.
                                // The smallest ratio, capped at 5.0, is kept.
                                4 -> {
                                    // start second within the week of every selected day; day 0 is repeated one week later
                                    val srcDays = ArrayList<Int>()
                                    val destDays = ArrayList<Int>()
                                    var weekMinRatio = 5.0
                                    for (k in src.repeatDay.indices) {
                                        if (src.repeatDay[k]) {
                                            val timeSecond =
                                                k * 86400 + MiscUtils.computeMinuteOffset(src, 60, src.hour * 3600)
                                            srcDays.add(timeSecond)
                                            if (k == 0) {
                                                srcDays.add(timeSecond + 604800)
                                            }
                                        }
                                    }
                                    for (k in dest.repeatDay.indices) {
                                        if (dest.repeatDay[k]) {
                                            val timeSecond =
                                                k * 86400 + MiscUtils.computeMinuteOffset(dest, 60, dest.hour * 3600)
                                            destDays.add(timeSecond)
                                            if (k == 0) {
                                                destDays.add(timeSecond + 604800)
                                            }
                                        }
                                    }
                                    // Only entries before the last one of each list take part,
                                    // because of the ss + 1 and dd + 1 checks.
                                    for (ss in srcDays.indices) { // ss index of srcDays
                                        if (ss + 1 < srcDays.size) {
                                            val srcst = srcDays[ss]
                                            for (dd in destDays.indices) { // dd index of destDays
                                                if (dd + 1 < destDays.size) {
                                                    val destSt = destDays[dd]
                                                    if (srcst > destSt) {
                                                        val ratioOfseasonMultiple =
                                                            (srcst - destSt) / src.tempDuration.toDouble()
                                                        val weekdayRatioOfseasonMultiple =
                                                            if (src.planControlMode == PlanBeanNew.PlanControlMode.MODE_WATER_USAGE) {
                                                                if (ratioOfseasonMultiple < 1) {
                                                                    0.0
                                                                } else {
                                                                    5.0
                                                                }
                                                            } else {
                                                                ratioOfseasonMultiple
                                                            }
                                                        if (weekdayRatioOfseasonMultiple < weekMinRatio) weekMinRatio =
                                                            weekdayRatioOfseasonMultiple
                                                    } else {
                                                        val ratioOfseasonMultiple =
                                                            (destSt - srcst) / dest.tempDuration.toDouble()
                                                        val weekdayRatioOfseasonMultiple =
                                                            if (dest.planControlMode == PlanBeanNew.PlanControlMode.MODE_WATER_USAGE) {
                                                                if (ratioOfseasonMultiple < 1) {
                                                                    0.0
                                                                } else {
                                                                    5.0
                                                                }
                                                            } else {
                                                                ratioOfseasonMultiple
                                                            }
                                                        if (weekdayRatioOfseasonMultiple < weekMinRatio) weekMinRatio =
                                                            weekdayRatioOfseasonMultiple
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    weekMinRatio
                                }
                                5 -> {
                                    // dest repeats every intervalNum days. When that is a multiple
                                    // of 7, it always lands on the weekday of its effectiveDate,
                                    // here Calendar.DAY_OF_WEEK − 1 (0 for Sunday to 6 for
                                    // Saturday), compared directly with the repeatDay index.
                                    // effectiveDate must be set, as it is forced with !!. Other
                                    // intervals fall back to checkDailyConflict.
                                    if (dest.intervalNum % 7 == 0) {
                                        val cal = Calendar.getInstance()
                                        cal.timeInMillis = dest.effectiveDate!!.dayTimeStamp
                                        val week = cal.get(Calendar.DAY_OF_WEEK) - 1
                                        var weekMinRatio = 5.0
                                        for ((i, value) in src.repeatDay.withIndex()) {
                                            if (value) {
                                                val startSrcTime =
                                                    MiscUtils.computeMinuteOffset(src, 60, src.hour * 3600)
                                                val startDestTime =
                                                    MiscUtils.computeMinuteOffset(dest, 60, dest.hour * 3600)
                                                // For each selected src weekday: the same weekday
                                                // compares the two same-day starts. The day just
                                                // before dest's weekday uses (src start + 86400 −
                                                // dest start) / dest.tempDuration. The day just
                                                // after uses (dest start + 86400 − src start) /
                                                // src.tempDuration. Any other day gives 5.0.
                                                // Example: dest on Wednesday (3) checks src days 3,
                                                // 2 and 4 and gives 5.0 for the rest.
                                                val ratioOfseasonMultiple = if (i == week) {
                                                    checkDailyConflict(src, dest, false)
                                                } else if ((i + 1) % 7 == week) {
                                                    val dayRatio = (startSrcTime + 86400.0 - startDestTime) / dest.tempDuration
                                                    if (dest.planControlMode == PlanBeanNew.PlanControlMode.MODE_WATER_USAGE) {
                                                        if (dayRatio < 1.0) {
                                                            0.0
                                                        } else {
                                                            5.0
                                                        }
                                                    } else {
                                                        dayRatio
                                                    }
                                                } else if (i != (week + 1) % 7) {
                                                    5.0
                                                } else {
                                                    val dayRatio = (startDestTime + 86400.0 - startSrcTime) / src.tempDuration
                                                    if (src.planControlMode == PlanBeanNew.PlanControlMode.MODE_WATER_USAGE) {
                                                        if (dayRatio < 1.0) {
                                                            0.0
                                                        } else {
                                                            5.0
                                                        }
                                                    } else {
                                                        dayRatio
                                                    }
                                                }
                                                if (ratioOfseasonMultiple < weekMinRatio) {
                                                    weekMinRatio = ratioOfseasonMultiple
                                                }
                                            }
                                        }
                                        weekMinRatio
                                    } else {
                                        checkDailyConflict(src, dest)
                                    }
                                }
                                else -> 5.0
                            }
                        }
                        5 -> {
                            when (dest.repeatMode) {
                                1, 2, 3 -> {
                                    checkDailyConflict(src, dest)
                                }
                                4 -> {
                                    // Mirrors the mode 4 against mode 5 case with the roles
                                    // swapped. src is the interval plan fixed to the weekday of
                                    // its effectiveDate, and the selected days of dest are walked,
                                    // with checkDailyConflict(dest, src, false) for the shared
                                    // weekday.
                                    if (src.intervalNum % 7 == 0) {
                                        val cal = Calendar.getInstance()
                                        cal.timeInMillis = src.effectiveDate!!.dayTimeStamp
                                        val week = cal.get(Calendar.DAY_OF_WEEK) - 1
                                        var weekMinRatio = 5.0
                                        for ((i, value) in dest.repeatDay.withIndex()) {
                                            if (value) {
                                                val startSrcTime =
                                                    MiscUtils.computeMinuteOffset(src, 60, src.hour * 3600)
                                                val startDestTime =
                                                    MiscUtils.computeMinuteOffset(dest, 60, dest.hour * 3600)
                                                val ratioOfseasonMultiple = if (i == week) {
                                                    checkDailyConflict(dest, src, false)
                                                } else if ((i + 1) % 7 == week) {
                                                    val dayRatio = (startDestTime + 86400.0 - startSrcTime) / src.tempDuration
                                                    if (src.planControlMode == PlanBeanNew.PlanControlMode.MODE_WATER_USAGE) {
                                                        if (dayRatio < 1.0) {
                                                            0.0
                                                        } else {
                                                            5.0
                                                        }
                                                    } else {
                                                        dayRatio
                                                    }
                                                } else if (i != (week + 1) % 7) {
                                                    5.0
                                                } else {
                                                    val dayRatio = (startSrcTime + 86400.0 - startDestTime) / dest.tempDuration
                                                    if (dest.planControlMode == PlanBeanNew.PlanControlMode.MODE_WATER_USAGE) {
                                                        if (dayRatio < 1.0) {
                                                            0.0
                                                        } else {
                                                            5.0
                                                        }
                                                    } else {
                                                        dayRatio
                                                    }
                                                }
                                                if (ratioOfseasonMultiple < weekMinRatio) {
                                                    weekMinRatio = ratioOfseasonMultiple
                                                }
                                            }
                                        }
                                        weekMinRatio
                                    } else {
                                        checkDailyConflict(src, dest)
                                    }
                                }
                                // Two interval plans line up only when the longer interval is a
                                // multiple of the shorter; otherwise checkDailyConflict is used.
                                // The whole days between the two effective dates, modulo the
                                // shorter interval, tell how the runs fall. 0 means the same day.
                                // 1 means the plan with the later effective date runs one day
                                // after the other, and intervalMin − 1 means one day before. Any
                                // other offset gives 5.0.
                                5 -> {
                                    val intervalMax = max(dest.intervalNum, src.intervalNum)
                                    val intervalMin = min(dest.intervalNum, src.intervalNum)
                                    if (intervalMax % intervalMin == 0) {
                                        // whole days since the epoch of both effective dates
                                        val destDay = dest.effectiveDate!!.dayTimeStamp / 86400000L
                                        val srcDay = src.effectiveDate!!.dayTimeStamp / 86400000L
                                        val daysub: Int
                                        val destIsLater: Boolean
                                        if (destDay > srcDay) {
                                            // Example: effective dates 5 days apart with intervals
                                            // 2 and 4 give 5 % 2 = 1. The subtraction is always
                                            // larger minus smaller, and destIsLater records the
                                            // direction.
                                            daysub = (destDay - srcDay).toInt() % intervalMin
                                            destIsLater = true
                                        } else {
                                            daysub = (srcDay - destDay).toInt() % intervalMin
                                            destIsLater = false
                                        }
                                        // when tests its branches in order. So with intervalMin 2,
                                        // an offset of 1 always takes the first branch and never
                                        // the intervalMin − 1 branch.
                                        when (daysub) {
                                            0 -> {
                                                checkDailyConflict(src, dest, false)
                                            }
                                            1 -> {
                                                val startSrcTime =
                                                    MiscUtils.computeMinuteOffset(src, 60, src.hour * 3600)
                                                val startDestTime =
                                                    MiscUtils.computeMinuteOffset(dest, 60, dest.hour * 3600)
                                                val ratioOfseasonMultiple = if (destIsLater) {
                                                    (startDestTime + 86400.0 - startSrcTime) / src.tempDuration
                                                } else {
                                                    (startSrcTime + 86400.0 - startDestTime) / dest.tempDuration
                                                }
                                                if (destIsLater && src.planControlMode == PlanBeanNew.PlanControlMode.MODE_WATER_USAGE) {
                                                    if (ratioOfseasonMultiple < 1.0) {
                                                        0.0
                                                    } else {
                                                        5.0
                                                    }
                                                } else if (dest.planControlMode == PlanBeanNew.PlanControlMode.MODE_WATER_USAGE) {
                                                    if (ratioOfseasonMultiple < 1.0) {
                                                        0.0
                                                    } else {
                                                        5.0
                                                    }
                                                } else {
                                                    ratioOfseasonMultiple
                                                }
                                            }
                                            intervalMin - 1 -> {
                                                val startSrcTime =
                                                    MiscUtils.computeMinuteOffset(src, 60, src.hour * 3600)
                                                val startDestTime =
                                                    MiscUtils.computeMinuteOffset(dest, 60, dest.hour * 3600)
                                                val ratioOfseasonMultiple = if (destIsLater) {
                                                    (startSrcTime + 86400.0 - startDestTime) / dest.tempDuration
                                                } else {
                                                    (startDestTime + 86400.0 - startSrcTime) / src.tempDuration
                                                }
                                                if (destIsLater && dest.planControlMode == PlanBeanNew.PlanControlMode.MODE_WATER_USAGE) {
                                                    if (ratioOfseasonMultiple < 1.0) {
                                                        0.0
                                                    } else {
                                                        5.0
                                                    }
                                                } else if (src.planControlMode == PlanBeanNew.PlanControlMode.MODE_WATER_USAGE) {
                                                    if (ratioOfseasonMultiple < 1.0) {
                                                        0.0
                                                    } else {
                                                        5.0
                                                    }
                                                } else {
                                                    ratioOfseasonMultiple
                                                }
                                            }
                                            else -> {
                                                5.0
                                            }
                                        }
                                    } else {
                                        checkDailyConflict(src, dest)
                                    }
                                }
                                else -> 5.0
                            }
                        }
                        else -> 5.0
                    }
                    // The minimum over all pairs is kept; a pair can only lower the multiple.
                    if (ratio < multiple) multiple = ratio
                }

                // Caps the stretched run of a plan that is not water-usage. Above 86400 s, a
                // mode-3 plan is capped at 86400 s; in every other case a run above 43200 s is
                // capped at 43200 s. Example: tempDuration 30000 and multiple 2.0 give 60000, so
                // the multiple becomes 1.44 and the result 144.
                if (src.planControlMode != PlanBeanNew.PlanControlMode.MODE_WATER_USAGE) {
                    val maxTime = src.tempDuration * multiple
                    if (src.mode == 3 && maxTime > 86400.0) {
                        multiple = 86400.0 / src.tempDuration
                    } else if (maxTime > 43200.0) {
                        multiple = 43200.0 / src.tempDuration
                    }
                }
            }
            // Converts to whole percent by flooring, so 1.447 becomes 144.
            multiple = floor(multiple * 100)
        }
        return multiple.toInt()
    }

    /**
     * Passes the current time in seconds (T4Date.timeStamp), so getPortNextPlanTimeNew starts from
     * now.
     */
    fun getPortNextPlanTime(pPort: Int): String {
        val nowTimeIsInSeconds = T4Date.getT4DateCurrentTime().timeStamp
        return getPortNextPlanTimeNew(pPort, nowTimeIsInSeconds)
    }
    /**
     * Returns the next run of any enabled plan on this port as "yyyy/MM/dd HH:mm", or "" when
     * nothing qualifies. Plans come from getPlanParamByPort. Those with repeatMode 5 go to
     * nextPlansPeriod and are placed by getIntervalNextDay, while the rest are tested day by day
     * with canExecute. Repeat mode 4 counts only when at least one weekday is selected. The start
     * day is the rain-delay date when the port's parameters have it switched on, else now, and
     * never earlier than nowStamp.
     */
    fun getPortNextPlanTimeNew(port: Int, nowStamp: Long): String {
        val allPlansByParam = PlanBeanNew.getPlansByParam(getPlanParamByPort(port), port, Business.isBleDevice(pcode, modelCode)) ?: return ""
        val nextPlans = ArrayList<PlanBeanNew>()
        val nextPlansPeriod = ArrayList<PlanBeanNew>()

        val findModelByModelCode = GlobalModelUtils.findModelByModelCode(modelCode)
        // For models whose panelId matches MODE_PLAN_PANEL's code, the first plan decides. In mode
        // 1 only that plan is a candidate, and only if it is on with a positive duration and a
        // repeat rule. In mode 2 the first plan is skipped and every later enabled plan is a
        // candidate. Other modes of the first plan give no candidates. All other models take every
        // enabled plan.
        if (findModelByModelCode?.panelId == ProductModel.MODE_PLAN_PANEL.modelCode.toString()) {
            if (allPlansByParam.size > 0) {
                // 第一个计划特殊处理
                val firstPlanBean = allPlansByParam[0]
                if (firstPlanBean.mode == 1
                    && firstPlanBean.isTakeOn // 开启
                    && firstPlanBean.duration > 0 // 持续时间
                    && firstPlanBean.repeatMode > 0 // 启用重复周期规则
                ) {
                    when (firstPlanBean.repeatMode) {
                        4 -> { // 自定义日期重复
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
            // Each controller family decodes its own rain-delay field from the port's part before
            // the first comma (getPortParamByPort); only an open rain delay changes the start day.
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
        // nowStamp is in seconds and T4Date.getTimeByTimeStamp is given milliseconds here, hence
        // the factor 1000. A rain delay that is already past is replaced by now.
        if (currentDate.timeStamp < nowStamp) {
            currentDate = T4Date.getTimeByTimeStamp(1000 * nowStamp)
        }

        // The copy keeps the day the search starts from, because currentDate moves forward in the
        // loop below; getIntervalNextDay receives both.
        val refuseWaterDate = currentDate.copy()
        val canUsedList: ArrayList<PlanBeanNew> = ArrayList<PlanBeanNew>()
        // The loop ends only once canExecute accepts a plan on the day being tried; each failure
        // moves currentDate to the next day.
        if (nextPlans.isNotEmpty()) {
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
                // The third argument passes whether canExecute already found a day. An interval
                // plan on a day earlier than currentDate, or on any day when nothing was found
                // yet, clears the list and moves currentDate. A plan on the same day joins the
                // list.
                planBeanNew.getIntervalNextDay(refuseWaterDate, currentDate, canUsedList.isNotEmpty()) { _, nextDate: T4Date ->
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
            // repeatMode 6 repeats every intervalNum hours (interval in minutes), counted from the
            // plan's effective date at its hour and minute, so the start time has to be worked out
            // for the chosen day. temp is the number of minutes from that first run to the next
            // midnight, and 24 × 60 − temp % interval is the minute of the last run of the chosen
            // day.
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
                val interval = plan.intervalNum * 60
                val s = currentDate.copy()
                s.hour = 0
                s.minute = 0
                s.date = s.date + 1
                val temp = s.timeStamp / 60 - intervalStartTime
                val intervalLong = interval.toLong()
                // Earliest run of the day that is not before the current time
                var startTime = 24 * 60 - temp % intervalLong
                // Steps back one interval at a time while the earlier run stays above minute 0 and
                // not before the current time of day. Example: every 3 h from 01:00 gives temp %
                // 180 = 120, so the last run is at 1320 (22:00). At 09:30 (570), the loop stops at
                // 600, which is 10:00.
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

            // The earliest hour and minute of the day wins. Index 0 always replaces the
            // placeholder, and ties keep the earlier list entry.
            if (index == 0 || plan.hour * 60 + plan.minute < nextPlan.hour * 60 + nextPlan.minute) {
                nextPlan = plan
            }
        }
        val month = if (currentDate.month < 10) "0${currentDate.month}" else currentDate.month.toString()
        val date = if (currentDate.date < 10) "0${currentDate.date}" else currentDate.date.toString()
        val hour = if (nextPlan.hour < 10) "0${nextPlan.hour}" else nextPlan.hour.toString()
        val minute = if (nextPlan.minute < 10) "0${nextPlan.minute}" else nextPlan.minute.toString()
        return "${currentDate.year}/$month/$date $hour:$minute"
    }

    /**
     * Returns the port's own settings: for BLE devices the whole port slice, otherwise the part
     * before the first comma, which timers or plans follow. An empty slice gives "".
     */
    fun getPortParamByPort(port: Int): String {
        val paramByPort = getParamByPort(port)
        return when {
            Business.isBleDevice(this.pcode, this.modelCode) -> paramByPort
            paramByPort.isNotEmpty() -> paramByPort.split(",", limit = 2)[0]
            else -> ""
        }
    }

    /**
     * Comma field 5 holds nine 4-character slots (36 characters): the first hex byte is addr and
     * the second port. A shorter field is read as all zeros. With queryAll every slot is returned,
     * empty ones included, so indexes match slot positions; otherwise only slots with both addr
     * and port non-zero are returned. Example: slot "0502" gives addr 5 and port 2, with its panel
     * from Business.getSubDevicePanel. Fewer than six fields give an empty list.
     */
    fun getPowerStationLinkedModules(queryAll: Boolean): ArrayList<ModuleBean> {
        val list = ArrayList<ModuleBean>()
        var str: String
        if (param.length > 0) {
            val split: List<String> = param.split(",")
            if (split.size > 5) {
                str = split[5]
                if (str.length < 36) {
                    str = "000000000000000000000000000000000000"
                }
                for (i in 0..8) {
                    val substring = str.substring(i * 4, (i + 1) * 4)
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

    /**
     * Reads the dp for dp code 5 on port 0 as a hex number. A missing, empty or unparsable value
     * gives 1, and an unparsable one is also logged. With no such dp the result is 1 as well.
     * setRFPower writes two uppercase hex digits.
     */
    @get:JvmName("getRFPower") val rfPower: Int get() {
        val findDpModel = DpCodec.findDpModel(modelCode, 5, 0)
        if (findDpModel != null) {
            val powerStr = DpCodec.parseParams(param)[findDpModel.dpId.toString()]
            if (powerStr == null || powerStr.isEmpty()) {
                return 1 // 默认值为1
            }
            try {
                return powerStr.toInt(16)
            } catch (e: Exception) {
                e.printStackTrace()
                Logger.logError("SubDevice", "getRFPower error parse, powerStr=${powerStr}")
            }
        }
        return 1
    }

    /**
     * Returns comma field 0, or "00" when param is empty; setRainfallCorrectionParam replaces the
     * same field.
     */
    val rainfallCorrectionParam: String get() {
        var result = "00"
        if (param.length > 0) {
            val split: List<String> = param.split(",")
            if (split.isNotEmpty()) {
                result = split[0]
            }
        }
        return result
    }

    /**
     * Returns the same field 0 as rainfallCorrectionParam; setRelayCommParam writes it.
     */
    val relayCommParam: String get() {
        if (param.isEmpty()) {
            return "00"
        }
        return param.split(",")[0]
    }

    /**
     * Only BLE devices carry this value: the dp for dp code 22, with sendType as the port
     * argument. An empty param, a non-BLE device or a missing dp give "". setSeasonParam writes dp
     * 22 with port 0.
     */
    fun getSeasonParam(sendType: Int): String {
        if (param.length <= 0) {
            return ""
        }
        if (!Business.isBleDevice(pcode, modelCode)) {
            return ""
        }
        val findDpModel = DpCodec.findDpModel(modelCode, 22, sendType)
        if (findDpModel != null) {
            DpCodec.parseParams(param)[findDpModel.dpId.toString()]?.let { return it }
        }
        return ""
    }

    /**
     * function holds a decimal number whose bits flag sensor features: bit 2 here, bit 1 in
     * getSensorHumidityFunc and bit 0 in getSensorTempFunc. Example: "5" is binary 101, so air
     * pressure and temperature are true and humidity false. Null, empty or non-decimal text gives
     * false.
     */
    val sensorAirPressureFunc: Boolean get() {
        if (function.isNullOrEmpty()) {
            return false
        }
        try {
            val parseInt: Int? = function?.toInt()
            return parseInt != null && (parseInt ushr 2 and 1) == 1
        } catch (e: NumberFormatException) {
            e.printStackTrace()
            return false
        }
    }

    /**
     * BLE devices take the dp for dp code 23 with sendType as the port; others take comma field 3,
     * the same field as weatherSensorWarningParam. Missing data gives "00".
     */
    fun getSensorDPWarningParam(sendType: Int): String {
        if (param.length > 0) {
            return if (Business.isBleDevice(pcode, modelCode)) {
                val dpModel = DpCodec.findDpModel(modelCode, 23, sendType)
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

    /**
     * Reads bit 1 of function, as described at sensorAirPressureFunc; "2" or "3" give true.
     */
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

    /**
     * Reads bit 0 of function; "1" or "3" give true.
     */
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

    /**
     * Reads comma field 3 as a signed byte: values above 127 lose 256, so "FB" gives −5 and "05"
     * gives 5. Fewer than four fields give 0. setSoilAttentionCorrectionValue writes this field.
     */
    val soilAttentionCorrectionValue: Int get() {
        var result = 0
        if (param.isNotEmpty()) {
            val split: List<String> = param.split(",")
            if (split.size >= 4) {
                val hexStr = split[3]
                result = hexStr.toInt(16)
                if (result > 127) {
                    result -= 256
                }
            }
        }

        return result
    }

    /**
     * Reads comma field 2, the humidity correction that setSoilHumidityCalibrationValue writes; an
     * empty param or fewer than three fields give 0.
     */
    fun getSoilHumidityCalibrationValue(): Int {
        var result = 0
        if (param.isEmpty()) {
            return 0
        }
        val split: List<String> = param.split(",")
        if (split.size >= 3) {
            val hexStr = split[2]
            // Unlike the attention and temperature corrections, this byte is kept unsigned, 0 to
            // 255. An empty field gives 0.
            result = hexStr.toIntOrNull(16) ?: 0
        }
        return result
    }

    /**
     * Reads comma field 4 as a signed byte, decoded like soilAttentionCorrectionValue, so "F6"
     * gives −10. Fewer than five fields give 0.
     */
    val soilTemperatureCorrectionValue: Int get() {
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

    /**
     * Reads the first hex byte of comma field 1, but only when that field is exactly 24
     * characters. Any other length gives 0, as does an empty param.
     */
    val soilType: Int get() {
        if (param.isEmpty()) {
            return 0
        }
        val split = param.split(",")
        return if (split.size >= 2 && split[1].length == 24) {
            split[1].substring(0, 2).toInt(16)
        } else 0
    }

    /**
     * Returns comma field 1 as raw text, or "" when it is absent; setSoilTypeParam writes it.
     */
    val soilTypeParam: String get() {
        if (param.isEmpty()) {
            return ""
        }
        val split = param.split(",")
        if (split.size >= 2) {
            return split[1]
        }
        return ""
    }

    // The sensor model must support soil types and its main device firmware must be newer than the model's threshold
    val supportSensorSoilType: Boolean get() {
        // The sensor model is checked first. The two SOIL_TYPE_SENSOR models always pass, and
        // SOIL_TYPE_SENSOR_BY_FIRMWARE passes only when softVer, read as a decimal integer, is at
        // least 51; a null softVer counts as 0.
        val b2 =
            if ((ProductModel.SOIL_TYPE_SENSOR_FIRST.modelCode == modelCode) or (ProductModel.SOIL_TYPE_SENSOR_SECOND.modelCode == modelCode) ) {
                true
            } else if ((ProductModel.SOIL_TYPE_SENSOR_BY_FIRMWARE.modelCode == modelCode) && ((softVer ?: "0").toInt() >= 51)) {
                true
            } else {
                false
            }
        // The main device under mid then decides, and no main device gives false. Each listed
        // model compares its softVer "a.b.c" the same way: a major above 1 returns true and below
        // 1 returns false. The minor is then checked against the threshold's minor, and the third
        // part must be greater as text. Versions equal to the threshold fall through to the final
        // false.
        if (b2) {
            val subDevice = Business.getMainDevice(mid ?: "")
            if (subDevice != null) {
                val productModel = GlobalModelUtils.findModelByModelCode(subDevice.modelCode)
                val subDModelSize: Int? = productModel?.defaultSubDevice?.let {
                    it.size
                }

                // For main models without default sub-devices, the two MAIN_FW_1_3_1018 models
                // need newer than 1.3.1018 and the two MAIN_FW_1_1_1016 models newer than
                // 1.1.1016. Any other such model passes.
                if (subDModelSize == null || subDModelSize == 0) {
                    if (subDevice.modelCode == ProductModel.MAIN_FW_1_3_1018_FIRST.modelCode || (subDevice.modelCode == ProductModel.MAIN_FW_1_3_1018_SECOND.modelCode)) {
                        try {
                            val verVal: List<String> = (subDevice.softVer ?: "").split(".")
                            if (verVal != null && verVal.size >= 3) {
                                if (verVal[0].toInt() > 1) {
                                    return true
                                } else if (verVal[0].toInt() < 1) {
                                    return false
                                }
                                if (verVal[1].toInt() > 3) {
                                    return true
                                } else if (verVal[1].toInt() < 3) {
                                    return false
                                }
                                if (verVal[2] > "1018") {
                                    return true
                                }
                            } else {
                                return false
                            }
                        } catch (e: NumberFormatException) {
                            e.printStackTrace()
                            return false
                        }
                    } else if (subDevice.modelCode == ProductModel.MAIN_FW_1_1_1016_FIRST.modelCode || (subDevice.modelCode == ProductModel.MAIN_FW_1_1_1016_SECOND.modelCode)) {
                        try {
                            val verVal: List<String> = (subDevice.softVer ?: "").split(".")
                            if (verVal != null && verVal.size >= 3) {
                                if (verVal[0].toInt() > 1) {
                                    return true
                                } else if (verVal[0].toInt() < 1) {
                                    return false
                                }
                                if (verVal[1].toInt() > 1) {
                                    return true
                                } else if (verVal[1].toInt() < 1) {
                                    return false
                                }
                                if (verVal[2] > "1016") {
                                    return true
                                }
                            } else {
                                return false
                            }
                        } catch (e: NumberFormatException) {
                            e.printStackTrace()
                            return false
                        }
                    } else {
                        return true
                    }
                } else if (subDModelSize == 1 && productModel?.defaultSubDevice?.get(0)?.modelCode == ProductModel.BUILT_IN_SUB_DEVICE_FW_1_1_1040.modelCode) {
                    try {
                        val verVal: List<String> = (subDevice.softVer ?: "").split(".")
                        if (verVal != null && verVal.size >= 3) {
                            if (verVal[0].toInt() > 1) {
                                return true
                            } else if (verVal[0].toInt() < 1) {
                                return false
                            }
                            if (verVal[1].toInt() > 1) {
                                return true
                            } else if (verVal[1].toInt() < 1) {
                                return false
                            }
                            if (verVal[2] > "1040") {
                                return true
                            }
                        } else {
                            return false
                        }
                    } catch (e: NumberFormatException) {
                        e.printStackTrace()
                        return false
                    }
                } else if (subDModelSize == 1 && subDevice.modelCode == ProductModel.SINGLE_SUB_MAIN_FW_1_1_1040.modelCode) {
                    try {
                        val verVal: List<String> = (subDevice.softVer ?: "").split(".")
                        if (verVal != null && verVal.size >= 3) {
                            if (verVal[0].toInt() > 1) {
                                return true
                            } else if (verVal[0].toInt() < 1) {
                                return false
                            }
                            if (verVal[1].toInt() > 1) {
                                return true
                            } else if (verVal[1].toInt() < 1) {
                                return false
                            }
                            if (verVal[2] > "1040") {
                                return true
                            }
                        } else {
                            return false
                        }
                    } catch (e: NumberFormatException) {
                        e.printStackTrace()
                        return false
                    }
                } else if (subDModelSize == 1 && (subDevice.modelCode == ProductModel.SINGLE_SUB_MAIN_FW_1_1_1009_FIRST.modelCode || subDevice.modelCode == ProductModel.SINGLE_SUB_MAIN_FW_1_1_1009_SECOND.modelCode)) {
                    try {
                        val verVal: List<String> = (subDevice.softVer ?: "").split(".")
                        if (verVal != null && verVal.size >= 3) {
                            if (verVal[0].toInt() > 1) {
                                return true
                            } else if (verVal[0].toInt() < 1) {
                                return false
                            }
                            if (verVal[1].toInt() > 1) {
                                return true
                            } else if (verVal[1].toInt() < 1) {
                                return false
                            }
                            if (verVal[2] > "1009") {
                                return true
                            }
                        } else {
                            return false
                        }
                    } catch (e: NumberFormatException) {
                        e.printStackTrace()
                        return false
                    }
                } else if (subDModelSize == 1 && subDevice.modelCode == ProductModel.SINGLE_SUB_MAIN_FW_1_1_1016.modelCode) {
                    try {
                        val verVal: List<String> = (subDevice.softVer ?: "").split(".")
                        if (verVal != null && verVal.size >= 3) {
                            if (verVal[0].toInt() > 1) {
                                return true
                            } else if (verVal[0].toInt() < 1) {
                                return false
                            }
                            if (verVal[1].toInt() > 1) {
                                return true
                            } else if (verVal[1].toInt() < 1) {
                                return false
                            }
                            if (verVal[2] > "1016") {
                                return true
                            }
                        } else {
                            return false
                        }
                    } catch (e: NumberFormatException) {
                        e.printStackTrace()
                        return false
                    }
                } else if (subDModelSize == 1 && subDevice.modelCode == ProductModel.SINGLE_SUB_MAIN_FW_1_1_1003.modelCode) {
                    try {
                        val verVal: List<String> = (subDevice.softVer ?: "").split(".")
                        if (verVal != null && verVal.size >= 3) {
                            if (verVal[0].toInt() > 1) {
                                return true
                            } else if (verVal[0].toInt() < 1) {
                                return false
                            }
                            if (verVal[1].toInt() > 1) {
                                return true
                            } else if (verVal[1].toInt() < 1) {
                                return false
                            }
                            if (verVal[2] > "1003") {
                                return true
                            }
                        } else {
                            return false
                        }
                    } catch (e: NumberFormatException) {
                        e.printStackTrace()
                        return false
                    }
                } else {
                    return true
                }
            }
        }

        return false
    }

    /**
     * Timer counterpart of getPlanParamByPort, without a BLE branch. In the older format it
     * returns everything after the first comma of the port slice. In the "/" format it returns
     * field 1 with "/" turned into ",", and a field of just "/" gives "".
     */
    fun getTimerParamByPort(port: Int): String {
        var value = ""
        val tempParam = getParamByPort(port)
        if (tempParam.isNotEmpty()) {
            if (!isNewParam) {
                tempParam.split(",", limit = 2).also {
                    if (it.size > 1) {
                        value = it[1]
                    }
                }
            } else {
                tempParam.split(",").also {
                    if (it.size > 1) {
                        value = it[1].replace('/', ',')
                        if (value == ",") {
                            value = ""
                        }
                    }
                }
            }
        }
        return value
    }

    /**
     * Decodes comma field 6 as linked controllers. A field shorter than 36 characters, or a param
     * with fewer than seven fields, is replaced by 36 zeros before decoding. An empty param gives
     * an empty list. Slots are not checked against existing devices.
     */
    fun getV2WeatherSensorLinkedControllers(): ArrayList<LinkedController> {
        val linkedControllers = ArrayList<LinkedController>()
        param?.let {
            if (it.isNotEmpty()) {
                val cmdList: List<String> = it.split(",")
                if (cmdList.size > 6) {
                    linkedControllers.addAll(LinkedController.getLinkedControllersByParam(
                        when {
                            cmdList[6].length >= 36 -> cmdList[6]
                            else -> "000000000000000000000000000000000000"
                        }
                    ))
                } else {
                    linkedControllers.addAll(LinkedController.getLinkedControllersByParam("000000000000000000000000000000000000"))
                }
            }
        }
        return linkedControllers
    }

    /**
     * Returns field 6 raw, as getV2WeatherSensorLinkedControllers decodes it: 36 zeros when the
     * field is shorter, "" when param is empty or has fewer than seven fields.
     */
    val v2WeatherSensorLinkedControllersParam: String get() {
        param?.let {
            if (it.isNotEmpty()) {
                val cmdList: List<String> = it.split(",")
                if (cmdList.size > 6) {
                    val cmd = when {
                        cmdList[6].length >= 36 -> cmdList[6]
                        else -> "000000000000000000000000000000000000"
                    }
                    return cmd
                }
            }
            return ""
        } ?: return ""
    }

    /**
     * Field 5 counterpart of getV2WeatherSensorLinkedControllers, decoded as linked sensors with
     * the same 36-zero default for a short or missing field.
     */
    fun getV2WeatherSensorLinkedSensors(): ArrayList<LinkedSensor> {
        val linkedSensors = ArrayList<LinkedSensor>()
        param?.let {
            if (it.isNotEmpty()) {
                val cmdList: List<String> = it.split(",")
                if (cmdList.size > 5) {
                    linkedSensors.addAll(LinkedSensor.getLinkedSensorsByParam(
                        when {
                            cmdList[5].length >= 36 -> cmdList[5]
                            else -> "000000000000000000000000000000000000"

                        }
                    ))
                } else {
                    linkedSensors.addAll(LinkedSensor.getLinkedSensorsByParam("000000000000000000000000000000000000"))
                }
            }
        }
        return linkedSensors
    }

    /**
     * Returns field 5 raw: 36 zeros when the field is shorter, "" when param is empty or has fewer
     * than six fields.
     */
    val v2WeatherSensorLinkedSensorsParam: String get() {
        param?.let {
            if (it.isNotEmpty()) {
                val cmdList: List<String> = it.split(",")
                if (cmdList.size > 5) {
                    val cmd = when {
                        cmdList[5].length >= 36 -> cmdList[5]
                        else -> "000000000000000000000000000000000000"

                    }
                    return cmd
                }
            }
            return ""
        } ?: return ""
    }

    /**
     * Builds one ModuleBean per linked controller slot, in slot order, including empty slots.
     * pCode comes from the sub-device at that addr, or 0; param is this device's param; and the
     * panel is looked up for the slot's addr and port.
     */
    val v2WeatherStationControllers: ArrayList<ModuleBean>
        get() {
            val moduleBeans = ArrayList<ModuleBean>()
            with(getV2WeatherSensorLinkedControllers()) {
                for (i in 0 until size) {
                    val subDevice = Business.getSubDevice(mid ?: "", this[i].addr)
                    val tmpPort = this[i].port
                    moduleBeans.add(
                        ModuleBean(
                            MID = mid ?: "",
                            addr = this[i].addr,
                            pCode = subDevice?.pcode ?: 0,
                            param = param ?: "",
                            panel = Business.getSubDevicePanel(
                                Business.deviceList,
                                mid ?: "",
                                this[i].addr,
                                this[i].port,
                                0
                            )
                        ).apply { port = tmpPort }
                    )
                }
            }
            return moduleBeans
        }

    /**
     * With isMust, the full slot list is returned. Otherwise, slots with addr 0, with no
     * sub-device, or whose sub-device pcode is none of the five WEATHER_LINKED_CONTROLLER models
     * are removed.
     */
    fun getV2WeatherStationLinkedControllers(isMust: Boolean): ArrayList<ModuleBean> {
        val controllers = v2WeatherStationControllers
        if (!isMust) {
            var i = 0
            while (i < controllers.size) {
                with(Business.getSubDevice(mid ?: "", controllers[i].addr)) {
                    // Only existing controllers of the supported models stay linked
                    if (controllers[i].addr == 0 || this == null ||
                        (this.pcode != ProductModel.WEATHER_LINKED_CONTROLLER_FIRST.pCode &&
                        this.pcode != ProductModel.WEATHER_LINKED_CONTROLLER_SECOND.pCode &&
                        this.pcode != ProductModel.WEATHER_LINKED_CONTROLLER_THIRD.pCode &&
                        this.pcode != ProductModel.WEATHER_LINKED_CONTROLLER_FOURTH.pCode &&
                        this.pcode != ProductModel.WEATHER_LINKED_CONTROLLER_FIFTH.pCode)
                    ) {
                        controllers.removeAt(i)
                        // Stepping back one here and forward after the block keeps i on the
                        // element that moved into the removed slot.
                        i -= 1
                    }
                }
                i++
            }
        }
        return controllers
    }

    /**
     * Builds one ModuleBean per linked-sensor slot, in slot order, using port 1 for the panel. A
     * slot whose addr has no sub-device becomes an addr-0 module with icon 0. So positions still
     * match the slots that setV2WeatherStationLinkedParam re-encodes.
     */
    val v2WeatherStationModules: ArrayList<ModuleBean>
        get() {
            val moduleBeans = ArrayList<ModuleBean>()
            with(getV2WeatherSensorLinkedSensors()) {
                for (i in 0 until size) {
                    val subDevice = Business.getSubDevice(mid ?: "", this[i].addr)
                    if (subDevice != null) {
                        val tmpIcon = this[i].icon
                        moduleBeans.add(
                            ModuleBean(
                                MID = mid ?: "",
                                addr = this[i].addr,
                                pCode = subDevice.pcode,
                                param = param ?: "",
                                panel = Business.getSubDevicePanel(
                                    Business.deviceList,
                                    mid ?: "",
                                    this[i].addr,
                                    1,
                                    0
                                )
                            ).apply { lcdIcon = tmpIcon }
                        )
                    } else {
                        moduleBeans.add(ModuleBean(addr = 0).apply { lcdIcon = 0 })
                    }

                }
            }
            return moduleBeans
        }

    /**
     * With isMust the addr-0 slot entries are kept; otherwise they are removed and only real
     * modules remain.
     */
    fun getV2WeatherStationLinkedModules(isMust: Boolean): ArrayList<ModuleBean> {
        val modules = v2WeatherStationModules
        if (!isMust) {
            var i = 0
            while (i < modules.size) {
                if (modules[i].addr == 0) {
                    modules.removeAt(i)
                    i -= 1
                }
                i++
            }
        }
        return modules
    }

    /**
     * Reads comma field 8 as hex, or 0 when param has fewer than nine fields;
     * setWeatherSensorWeatherDisplayParam writes it with two digits.
     */
    val v2WeatherStationWeatherDisplayParam: Int get() {
        param?.let {
            if (it.isNotEmpty()) {
                val cmdList: List<String> = it.split(",")
                if (cmdList.size > 8) {
                    // A missing or non-hex field 8 gives 0.
                    return try {
                        cmdList[8].toInt(16)
                    } catch (e: NumberFormatException) {
                        e.printStackTrace()
                        0
                    }
                }
            }
            return 0
        } ?: return 0
    }

    /**
     * Reads comma field 7 as hex, or 0 when param has fewer than eight fields;
     * setWeatherSensorRainfallDisplayParam writes it.
     */
    val v2WeatherStationRainfallDisplayParam: Int get() {
        param?.let {
            if (it.isNotEmpty()) {
                val cmdList: List<String> = it.split(",")
                if (cmdList.size > 7) {
                    // A missing or non-hex field 7 gives 0.
                    return try {
                        cmdList[7].toInt(16)
                    } catch (e: NumberFormatException) {
                        e.printStackTrace()
                        0
                    }
                }
            }
            return 0
        } ?: return 0
    }

    /**
     * The result is built while the if condition is evaluated; the if body itself is empty. With
     * at least six comma fields, the sensors come from the first space-separated part of the last
     * field for V7_WEATHER_SENSOR, or of field 11 for V7_WEATHER_SENSOR_EXTENDED when that field
     * exists. Any other model, or an extended param with at most 11 fields, decodes field 0. Only
     * sensors whose addr has a sub-device under mid are kept.
     */
    fun getV7WeatherSensorLinkedSensors(): ArrayList<LinkedSensor> {
        var sensors: ArrayList<LinkedSensor> = arrayListOf()
        if (param.isNotEmpty()
            && param.split(",").run {
                var temp = this
                if (temp.size > 5) {
                    if (modelCode == ProductModel.V7_WEATHER_SENSOR.modelCode) {
                        temp = temp[temp.size - 1].split(" ")
                    } else if (modelCode == ProductModel.V7_WEATHER_SENSOR_EXTENDED.modelCode) {
                        if (temp.size > 11) {
                            temp = temp[11].split(" ")
                        }
                    }
                    LinkedSensor.getLinkedSensorsByParam(temp[0]).run {
                        val linkedSensors = this
                        sensors = arrayListOf()
                        linkedSensors.forEach { linkedSensor ->
                            Business.getSubDevice(mid ?: "", linkedSensor.addr)?.run {
                                sensors.add(linkedSensor)
                            }
                        }
                    }
                }
                temp
            }.size > 6
        ) {
        }
        return sensors
    }

    /**
     * With isMust, indexes 0 to 2 are made to hold addresses 2, 3 and 4. Where the module at that
     * index has another address, or the list is too short, a virtual V7_WEATHER_VIRTUAL_MODULE
     * module is inserted there and the rest shift right. Without isMust, every module at addresses
     * 2 to 4 is removed and the others are left.
     */
    fun getV7WeatherStationLinkedModules(isMust: Boolean): ArrayList<ModuleBean> {
        val modules = v7WeatherStationModules
        if (isMust) {
            // Addresses 2..4 get a virtual module where none is linked
            for (i in 0..2) {
                if (modules.size > i) {
                    if (modules[i].addr == (i + 2)) continue
                    modules.add(
                        i,
                        ModuleBean(
                            MID = mid ?: "",
                            addr = i + 2,
                            pCode = ProductModel.V7_WEATHER_VIRTUAL_MODULE.pCode,
                            param = param ?: "",
                            panel = Business.getSubDevicePanel(
                                Business.deviceList,
                                mid ?: "",
                                i + 2,
                                1,
                                0
                            )
                        ).apply { isVirtual = true }
                    )
                } else {
                    modules.add(
                        i,
                        ModuleBean(
                            MID = mid ?: "",
                            addr = i + 2,
                            pCode = ProductModel.V7_WEATHER_VIRTUAL_MODULE.pCode,
                            param = param ?: "",
                            panel = Business.getSubDevicePanel(
                                Business.deviceList,
                                mid ?: "",
                                i + 2,
                                1,
                                0
                            )
                        ).apply { isVirtual = true }
                    )

                }
            }
        } else {
            // Stepping back after a removal keeps i on the element that moved into place.
            var i = 0
            while (i < modules.size) {
                val addr = modules[i].addr
                if (addr in 2..4) {
                    modules.removeAt(i)
                    i -= 1
                }
                i++
            }
        }
        return modules
    }

    /**
     * Set by the RecDeviceDpModel constructor from field5: 0 gives 1, 1 or 2 give 0, 3 gives 2,
     * and other values leave 0.
     */
    var manualMode = 0

    var speed = 0

    var battery = 0
    var rssi: Int? = null
    var useState = false
    var deviceName: String? = null

    /**
     * Creates an empty device: pcode and modelCode 0, model and param "", nullable text fields
     * null. The RecDeviceDpModel constructor starts from it.
     */
    constructor() : this(did = null, pcode = 0, modelCode = 0, name = null, model = "", softVer = null, portDescribe = null, param = "", function = null, mac = null, enabled = null)

    /**
     * Copies a dp record into the mutable fields. Alerts come from field17.field1 when it has
     * entries, else from field17.field2, else an empty list. battery takes field16, but power when
     * ProductModel.isGatewayModel900() holds. rssi and useState (workState.useState == 1) come
     * from workState.
     */
    constructor(recDeviceDpModel: RecDeviceDpModel) : this() {
        mid = recDeviceDpModel.mid
        pcode = recDeviceDpModel.pid
        deviceName = recDeviceDpModel.deviceName
        addr = recDeviceDpModel.addr
        modelCode = recDeviceDpModel.deviceModel
        when (recDeviceDpModel.field5) {
            0 -> manualMode = 1
            1, 2 -> manualMode = 0
            3 -> manualMode = 2
            else -> {

            }
        }
        style = recDeviceDpModel.style
        speed = recDeviceDpModel.field6.toInt()
        param = recDeviceDpModel.field7
        alerts = recDeviceDpModel.field17.run {
            if (field1.isNotEmpty()) {
                field1.run {
                    val deviceAlertList = this
                    val warnings = arrayListOf<WarningTextBean>()
                    deviceAlertList.forEach { deviceAlert ->
                        warnings.add(WarningTextBean(deviceAlert.alert, text = deviceAlert.text, port = deviceAlert.textPort))
                    }
                    warnings
                }
            } else {
                if (field2.isNotEmpty()) {
                    field2.run {
                        val deviceAlertList = this
                        val warnings = arrayListOf<WarningTextBean>()
                        deviceAlertList.forEach { deviceAlert ->
                            warnings.add(WarningTextBean(deviceAlert.alert, text = deviceAlert.text, port = deviceAlert.textPort))
                        }
                        warnings
                    }
                } else {
                    arrayListOf<WarningTextBean>()
                }
            }
        }
        battery = recDeviceDpModel.field16
        if (ProductModel.isGatewayModel900()) {
            battery = recDeviceDpModel.power
        }
        rssi = recDeviceDpModel.workState.rssi
        useState = recDeviceDpModel.workState.useState == 1
    }

    var param2: String? = null
    var param13: String? = null

    var param20: String = ""
    var paramV2: ParamV2? = null
    var param50: String? = null
    var productVersion = 0
    var param51: Param51? = null
    var controller = false

    /**
     * With param51 set, returns nine AlarmBeans numbered 1 to 9, each on when its alarm field is
     * 1. Otherwise decodes the whole param with AlarmBean.getAlarmsByParam, and an empty param
     * gives an empty list. weatherSensorAlarms decodes only comma field 2.
     */
    fun getAlarms(): ArrayList<AlarmBean> {
        val alarms = arrayListOf<AlarmBean>()
        if (param51 != null) {
            alarms.add(AlarmBean(1, param51!!.alarm1 == 1))
            alarms.add(AlarmBean(2, param51!!.alarm2 == 1))
            alarms.add(AlarmBean(3, param51!!.alarm3 == 1))
            alarms.add(AlarmBean(4, param51!!.alarm4 == 1))
            alarms.add(AlarmBean(5, param51!!.alarm5 == 1))
            alarms.add(AlarmBean(6, param51!!.alarm6 == 1))
            alarms.add(AlarmBean(7, param51!!.alarm7 == 1))
            alarms.add(AlarmBean(8, param51!!.alarm8 == 1))
            alarms.add(AlarmBean(9, param51!!.alarm9 == 1))
        } else if (param.length > 0) {
            AlarmBean.getAlarmsByParam(param).run {
                alarms.addAll(this)
            }
        }
        return alarms
    }

    /**
     * Decodes comma field 1; a missing field or a null decode leaves a BacklightBean with isTakeOn
     * false.
     */
    fun getBacklight(): BacklightBean {
        var back = BacklightBean(isTakeOn = false)
        if (param.length > 0) {
            param.split(",").run {
                if (size > 1) {
                    BacklightBean.getBacklightByParam(this[1])?.run {
                        back = this
                    }
                }
            }
        }
        return back
    }

    /**
     * Returns the text of the last alert matching both code and textPort, or "" when none matches.
     */
    fun getWarningTextByCode(code: Int, port: Int = 1): String {
        var text = ""
        alerts.filter {
            it.code == code && it.textPort == port
        }.run {
            forEach { warningTextBean ->
                text = warningTextBean.text
            }
        }
        return text
    }

    var version104: Version104? = null
    var paramHTWS: ParamHTWS? = null

    //=========================================Hub========================================
    fun getLan(): Int {
        // These hub accessors read paramV2 or version104 and fall back to fixed defaults when the
        // object was never set: 0, false, or port 80 for getPushPlusPort.
        return paramV2?.lan ?: 0
    }

    fun getRemoteAddress(): String {
        // Without paramV2 the address comes from a JVM system property, with a fixed default when
        // that property is unset.
        return paramV2?.remoteAddress ?: System.getProperty("homgar.remote.address", "8.8.8.8")!!
    }

    fun getDebugLevel(): Int {
        return paramV2?.debugLevel ?: 0
    }

    fun isProduction(): Boolean {
        return version104?.isProduction ?: false
    }

    fun getPushPlusPort(): Int {
        return version104?.pushPlusPort ?: 80
    }

    fun isPushPlusOpen(): Boolean {
        return version104?.isPushPlusOpen ?: false
    }

    fun isScreenWhiteList(): Boolean {
        return paramV2?.isScreenWhiteList ?: false
    }

    fun isOverHeat(): Boolean {
        return paramV2?.isOverHeat ?: false
    }

    fun isSafeTip(): Boolean {
        return paramV2?.isSafeTip ?: false
    }

    fun isPushPlusOpenPage(): Boolean {
        return paramV2?.isPushPlusOpenPage ?: false
    }

    fun isLeadExit(): Boolean {
        return paramV2?.isLeadExit ?: false
    }

    fun isNormalAdmit(): Boolean {
        return paramV2?.isNormalAdmit ?: false
    }

    fun isSensorAdmit(): Boolean {
        return paramV2?.isSensorAdmit ?: false
    }

    /**
     * Returns param only when pcode is VD201's, else "", so the VD201 readers below see nothing
     * for other devices.
     */
    fun getVD201Param(): String {
        if (pcode == ProductModel.VD201.pCode) {
            return param
        }
        return ""
    }

    /**
     * The getter returns the modules decoded from style whose addr has a sub-device, without the
     * station's own addr-1 module. Each gets the icon of the linked sensor with the same addr from
     * weatherSensorLinkedSensors. Setting encodes the given list back into style.
     */
    @set:JvmName("assignWeatherStationLinkedModules")
    var weatherStationLinkedModules: ArrayList<ModuleBean> get() {
        val modules: ArrayList<ModuleBean> = arrayListOf()
        if (!style.isNullOrEmpty()) {
            ModuleBean.getModuleBeansByParam(mid ?: "", style).run {
                val moduleBeans = this
                moduleBeans.forEachIndexed { index, controller ->
                    Business.getSubDevice(mid ?: "", controller.addr)?.run {
                        modules.add(controller)
                    }
                }
            }
        }
        if (modules.isNotEmpty()) {
            val iterator = modules.iterator()
            while (iterator.hasNext()) {
                val module = iterator.next()
                if (module.addr == 1) {
                    iterator.remove()
                }
            }
        }
        val linkedModules = arrayListOf<ModuleBean>()
        val sensors = weatherSensorLinkedSensors
        modules.forEach { module ->
            if (module.addr != 1) {
                linkedModules.add(module)
            }
        }
        // linkedModules holds the same objects as modules, so an icon set here shows up in the
        // returned list.
        linkedModules.forEach { module ->
            for (sensor in sensors) {
                if (sensor.addr == module.addr) {
                    module.lcdIcon = sensor.icon
                    break
                }
            }
        }
        return modules
    }
        /** Stores the modules as the style param (ModuleBean.getParamByModules), which the getter reads back. */
        set(value) {
            style = ModuleBean.getParamByModules(value)
        }

    /**
     * Returns every module decoded from style whose addr has a sub-device, with the station's
     * addr-1 module first. When no such module exists, one is built for mid with this device's
     * param and a pCode chosen by modelCode (WEATHER_STATION or the default). Other modules
     * receive the icon of the linked sensor at the same addr. setWeatherStationLinkedModules keeps
     * index 0 of this list.
     */
    val weatherStationModules: ArrayList<ModuleBean> get() {
        val modules: ArrayList<ModuleBean> = arrayListOf()
        if (!style.isNullOrEmpty()) {
            ModuleBean.getModuleBeansByParam(mid ?: "", style).run {
                val moduleBeans = this
                moduleBeans.forEach { moduleBean ->
                    Business.getSubDevice(mid ?: "", moduleBean.addr)?.run {
                        modules.add(moduleBean)
                    }
                }
            }
        }
        if (modules.isNotEmpty()) {
            // the station's own module (addr 1) goes first; one is added if it is missing
            val mainIndex = modules.indexOfFirst { it.addr == 1 }
            if (mainIndex >= 0) {
                modules.add(0, modules.removeAt(mainIndex))
            } else {
                modules.add(
                    0,
                    ModuleBean(
                        mid ?: "",
                        pCode = if (modelCode == ProductModel.WEATHER_STATION.modelCode) ProductModel.WEATHER_STATION.pCode else ProductModel.WEATHER_STATION_DEFAULT.pCode,
                        param = param,
                        panel = Business.getSubDevicePanel(Business.deviceList, mid ?: "", 1, 1, 0)
                    )
                )
            }
        } else {
            modules.add(
                ModuleBean(
                    mid ?: "",
                    pCode = if (modelCode == ProductModel.WEATHER_STATION.modelCode) ProductModel.WEATHER_STATION.pCode else ProductModel.WEATHER_STATION_DEFAULT.pCode,
                    param = param,
                    panel = Business.getSubDevicePanel(Business.deviceList, mid ?: "", 1, 1, 0)
                )
            )
        }
        // Icons are written through shared references; linkedModules itself is not returned.
        val linkedModules = arrayListOf<ModuleBean>()
        val sensors = weatherSensorLinkedSensors
        modules.forEach { module ->
            if (module.addr != 1) {
                linkedModules.add(module)
            }
        }
        linkedModules.forEach { module ->
            for (sensor in sensors) {
                if (sensor.addr == module.addr) {
                    module.lcdIcon = sensor.icon
                    break
                }
            }
        }
        return modules
    }

    /**
     * Turns the V7 linked sensors into modules. Sensors at addresses 2 to 4 go into one list and
     * the others into another, each list keeping the first module per addr; addresses 3 and 4
     * carry the slot's icon. Any sub-device at 2 to 4 without a slot is added with pCode
     * V7_WEATHER_SENSOR. The 2-to-4 list is sorted by addr and placed before the rest. pCode is −1
     * when no sub-device is found.
     */
    val v7WeatherStationModules: ArrayList<ModuleBean> get() {
        val modules: ArrayList<ModuleBean> = arrayListOf()
        var newModules: ArrayList<ModuleBean>
        val sensors = getV7WeatherSensorLinkedSensors()
        newModules = arrayListOf()
        sensors.forEachIndexed { index, linkedSensor ->
            val moduleBean = ModuleBean(
                mid ?: "",
                addr = linkedSensor.addr,
                Business.getSubDevice(mid ?: "", linkedSensor.addr)?.pcode ?: -1,
                param = param,
                panel = Business.getSubDevicePanel(Business.deviceList, mid ?: "", linkedSensor.addr, 1, 0)
            )

            if (moduleBean.addr == 3 || moduleBean.addr == 4) {
                moduleBean.lcdIcon = linkedSensor.icon
            }
            if (moduleBean.addr in 2..4) {
                var same = false
                newModules.filter {
                    moduleBean.addr == it.addr
                }.run {
                    forEach { sub ->
                        same = true
                    }
                }
                if (!same) {
                    newModules.add(moduleBean)
                }
            } else {
                var same = false
                modules.filter {
                    moduleBean.addr == it.addr
                }.run {
                    forEach { sub ->
                        same = true
                    }
                }
                if (!same) {
                    modules.add(moduleBean)
                }
            }
        }
        // Inside run, this is the sub-device found at the index, hence the this@SubDevice
        // qualifiers for mid and param.
        for (index in 2..4) {
            //补充无param数据的module
            Business.getSubDevice(mid ?: "", index)?.run {
                var same = false
                newModules.filter {
                    this.addr == it.addr
                }.run {
                    forEach { sub ->
                        same = true
                    }
                }
                if (!same) {
                    newModules.add(
                        ModuleBean(
                            this@SubDevice.mid ?: "",
                            addr = index,
                            pCode = ProductModel.V7_WEATHER_SENSOR.pCode,
                            param = this@SubDevice.param,
                            panel = Business.getSubDevicePanel(Business.deviceList, this@SubDevice.mid ?: "", index, 1, 0)
                        )
                    )
                }
            }
        }

        // Sorting puts addresses 2, 3 and 4 in order at the front, the order
        // getV7WeatherStationLinkedModules expects at indexes 0 to 2.
        newModules.sortBy { it.addr }
        modules.addAll(0, newModules)
        return modules
    }

    /**
     * Decodes the first module from section 0 of the VD201 param, which needs at least seven comma
     * fields. Fields 0, 1, 2, 3 and 5 are read as hex and passed to ModuleBean together with
     * fields 4 and 6 as text. Field 0 is also the addr used for the panel lookup. Too few fields,
     * a non-hex field or a non-VD201 device give null.
     */
    fun getVD201FirstModule(): ModuleBean? {
        if (getVD201Param().isEmpty())
            return null
        getVD201Param().split("|")[0].split(",").run {
            try {
                if (this.size < 7)
                    return null
                val hexValues = listOf(this[0], this[1], this[2], this[3], this[5]).map { it.toInt(16) }
                val devicePanel = if (!mid.isNullOrEmpty()) {
                    Business.getSubDevicePanel(Business.deviceList, mid!!, hexValues[0], 1, 0)
                } else {
                    null
                }
                return ModuleBean(mid!!, hexValues[0], hexValues[1], hexValues[2], hexValues[3],
                        this[6], hexValues[4], this[4], panel = devicePanel)
            } catch (e: NumberFormatException) {
                e.printStackTrace()
            }
        }
        return null
    }

    var wifi: String? = null

    var ble: String? = null

    var isOnline: Boolean = false

    /**
     * A "/" anywhere in param marks the newer layout, where lists inside a field are separated by
     * "/" so that "," always separates fields. Several setters below write "/" and so move param
     * to this layout.
     */
    val isNewParam: Boolean get() {
        if (param.contains("/")) {
            return true
        }
        return false
    }

    /**
     * BLE devices read the dp for dp code 17 and this port, the same dp that
     * getLowHumidityIrrByPort reads. Others read comma field 3 of the port slice, in the "/"
     * layout only. Anything else gives "".
     */
    fun getWaterFlushParamByPort(port: Int): String {
        getParamByPort(port).run {
            if (Business.isBleDevice(pcode, modelCode)) {
                var findDp = DpCodec.findDpModel(modelCode, 17, port)
                var value = ""
                if (findDp != null) {
                    DpCodec.parseParams(this).get(findDp.dpId.toString())?.let {
                        value = it
                    }
                }
                return value
            } else {
                if (this.isNotEmpty() && isNewParam) {
                    split(",").run {
                        if (size > 3) {
                            return this[3]
                        }
                    }
                }
            }
            return ""
        }
    }

    /**
     * Decodes comma field 6 and drops controllers whose addr has no sub-device under mid; fewer
     * than seven fields give an empty list. getWeatherSensorLinkedControllers(true) skips that
     * check.
     */
    fun getWeatherSensorLinkedControllers(): ArrayList<LinkedController> {
        var controllers: ArrayList<LinkedController> = arrayListOf()
        if (param.isNotEmpty()) {
            param.split(",").run {
                if (size > 6) {
                    LinkedController.getLinkedControllersByParam(this[6]).run {
                        val linkedControllers = this
                        var index = 0
                        // index grows only when the controller exists, since removeAt shifts the
                        // next one into place.
                        while (index < linkedControllers.size) {
                            Business.getSubDevice(mid ?: "", linkedControllers[index].addr)?.run {
                                index++
                            } ?: run {
                                linkedControllers.removeAt(index)
                            }
                        }
                        controllers.addAll(linkedControllers)
                    }

                }
            }
        }
        return controllers
    }

    /**
     * Decodes comma field 5 as linked sensors, keeping only those whose addr has a sub-device;
     * fewer than six fields give an empty list. The weather-station module getters read icons from
     * it.
     */
    val weatherSensorLinkedSensors: ArrayList<LinkedSensor> get() {
        val sensors: ArrayList<LinkedSensor> = arrayListOf()
        if (param.isNotEmpty()) {
            param.split(",").run {
                if (size > 5) {
                    LinkedSensor.getLinkedSensorsByParam(this[5]).run {
                        val linkedSensors = this
                        var index = 0
                        while (index < linkedSensors.size) {
                            Business.getSubDevice(mid ?: "", linkedSensors[index].addr)?.run {
                                index++
                            } ?: run {
                                linkedSensors.removeAt(index)
                            }
                        }
                        sensors.addAll(linkedSensors)
                    }
                }
            }
        }
        return sensors
    }

    /**
     * Reads comma field 3, or "00" when it is absent. Setting goes through setWeatherSensorParam,
     * which pads missing fields with empty strings.
     */
    var weatherSensorWarningParam: String
        set(warningParam) {
            setWeatherSensorParam(warningParam, 3)
        }
        get() {
        if (param.isNotEmpty()) {
            param.split(",").run {
                if (size > 3) {
                    return this[3]
                }
            }
        }
        return "00"
    }

    /**
     * Reads comma field 4, or eight zeros when it is absent; weatherSensorCalibrationParam reads
     * the same field but gives "" instead.
     */
    val weatherSensorCorrectionParam: String get() {
        if (param.isNotEmpty()) {
            param.split(",").run {
                if (size > 4) {
                    return this[4]
                }
            }
        }
        return "00000000"
    }

    /**
     * Decodes comma field 2 with AlarmBean.getAlarmsByParam; fewer than three fields give an empty
     * list.
     */
    val weatherSensorAlarms: ArrayList<AlarmBean> get() {
        var alarms = arrayListOf<AlarmBean>()
        if (param.isNotEmpty()) {
            param.split(",").run {
                if (size > 2) {
                    AlarmBean.getAlarmsByParam(this[2]).run {
                        alarms.addAll(this)
                    }
                }
            }
        }
        return alarms
    }

    /**
     * Decodes comma field 1 as backlight; unlike getBacklight, the default here is BacklightBean()
     * with its own defaults.
     */
    val weatherSensorBacklight: BacklightBean get() {
        var back = BacklightBean()
        if (param.isNotEmpty()) {
            param.split(",").run {
                if (size > 1) {
                    BacklightBean.getBacklightByParam(this[1])?.run {
                        back = this
                    }
                }
            }
        }
        return back
    }

    /**
     * Reads comma field 0 as hex, or 0 when param is empty or the field is not hex;
     * setWeatherSensorLanguageParam writes it.
     */
    val weatherSensorLanguage: Int get() {
        var language = 0
        if (param.isNotEmpty()) {
            param.split(",").run {
                try {
                    language = this[0].toInt(16)
                } catch (e: NumberFormatException) {
                    e.printStackTrace()
                }
            }
        }
        return language
    }

    /**
     * Returns a new WarningTextBean with the given code and the text of the last alert with that
     * code on any port, or "" when there is none.
     */
    fun getWarningTextBeanByCode(code: Int): WarningTextBean {
        val warning = WarningTextBean(code, text = "").apply {
            alerts.filter {
                it.code == code
            }.run {
                forEach { warningTextBean ->
                    text = warningTextBean.text
                }
            }
        }
        return warning
    }

    /**
     * The write order here must match Creator.createFromParcel exactly. Each nullable Int, Long or
     * list is preceded by 1 when present and 0 when null, so the reader knows whether a value
     * follows; alerts always write a size. Only the constructor fields are written.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(sid)
        out.writeString(mid)
        out.writeInt(addr)
        out.writeString(did)
        out.writeInt(pcode)
        out.writeInt(modelCode)
        out.writeString(name)
        out.writeString(model)
        out.writeString(displayModel)
        out.writeString(softVer)
        out.writeString(portDescribe)
        out.writeString(param)
        out.writeString(style)
        out.writeString(function)

        if (portNumber == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeInt(portNumber!!)
        }

        out.writeInt(alerts.size)
        for (warning in alerts) {
            // Items are written with writeParcelable, and Creator reads them back with SubDevice's
            // class loader.
            out.writeParcelable(warning, flags)
        }

        out.writeString(mac)
        if (paramVersion == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeLong(paramVersion!!)
        }

        if (attributeKv == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeInt(attributeKv!!.size)
            for (attr in attributeKv!!) {
                out.writeParcelable(attr, flags)
            }
        }

        out.writeString(planJson)
        if (enabled == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeInt(enabled!!)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Looks up the attribute for the model's dp of dpType 3 and dpCode 12 and reads its value as
     * hex, so "01" gives true and "00" or "02" give false. No attributes, no such dp or an empty
     * value give false.
     */
    val isSupportFlow: Boolean get() {
        if (attributeKv == null) return false
        // dpType 3、dpCode 12 的属性值为1时支持流量
        val flowStatus = GlobalModelUtils.findModelByModelCode(modelCode)
            ?.dpList?.find { dp -> dp.dpType == 3 && dp.dpCode == 12 }?.let {
                attributeKv?.find { data -> data.dp_id == it.dpId.toString() }?.value
            }
        if (flowStatus.isNullOrEmpty()) return false
        return flowStatus.toInt(16) == 1
    }

    /**
     * True when supportSensorSoilType holds and param is empty, has no field 1, or has a field 1
     * shorter than the 24 characters soilType requires. complete021Param is the matching fill-in.
     */
    fun needComplete021Param(): Boolean{
        if (supportSensorSoilType) {
            if (param.isNullOrEmpty()) {
                return true
            }
            val paramList = this.param.split(",")
            return if (paramList.size >= 2) {
                paramList[1].length < 24
            } else {
                true
            }
        }
        return false
    }

    /**
     * Encodes the plans with MultiZonePlanBean.getDpParamByPlans, turns "," into "/", and stores
     * them in the dp for dp code 0x15 (21) on port 0, the dp that get406Plans reads. param is
     * rebuilt with buildDpParams. An empty param or a missing dp leaves param unchanged.
     */
    fun set406PlanParam(list: ArrayList<MultiZonePlanBean>){
        try {
            if (param.length > 0) {
                val replace = MultiZonePlanBean.getDpParamByPlans(list).replace(",", "/")
                // 以dp方式解析
                val dpModel = DpCodec.findDpModel(modelCode, 0x15, 0)
                if (dpModel != null) {
                    val map = DpCodec.parseParams(this.param)
                    map[dpModel.dpId.toString()] = replace
                    this.param = DpCodec.buildDpParams(modelCode, map, 0)
                }
            }
        } catch (e: NumberFormatException) {
            e.printStackTrace()
        }
    }
    /**
     * Replaces section 2 of the "|"-split param with the encoded plans and keeps the other
     * sections, adding empty ones so there are at least three. Example: "A|B" becomes "A|B|P" and
     * "A" becomes "A||P". An empty param is not changed.
     */
    fun set801PlanParam(list: ArrayList<MultiZonePlanBean>){
        try {
            if (param.length > 0) {
                val strings = param.split("|")
                val mutableList = ArrayList<String>()
                strings.toCollection(mutableList)
                val replace = MultiZonePlanBean.getParamByPlans(list)
                val max = if (mutableList.size > 3) {
                    mutableList.size
                } else {
                    3
                }

                param = ""
                for (i in 0 until max) {
                    if (i == 2) {
                        param += replace
                    } else {
                        param = if (i < mutableList.size) {
                            param + mutableList[i]
                        } else {
                            "$param"
                        }
                    }
                    if (i < max -1){
                        param = "$param|"
                    }

                }
            }
        } catch (e: NumberFormatException) {
            e.printStackTrace()
        }
    }

    /**
     * With one port, portDescribe is the text itself. Otherwise it is a "|" list. An empty one is
     * built with portNumber parts and the text at wichIndex, so 3 ports and index 2 give "|v|". An
     * existing one has that part replaced, so "a|b|c" becomes "a|v|c", while an index past the end
     * changes nothing. When rejoining, every part gets a trailing "|" except the one at index
     * portNumber − 1.
     */
    fun setDescByPort(valve:String,wichIndex:Int){
        if (portNumber == 1){
            portDescribe = valve
        }else{
            val strings = if (portDescribe.isNullOrEmpty()) {
                portDescribe = ""
                (0 until (portNumber ?: 0)).map {
                    val value = if(it == (wichIndex - 1)) {
                        valve
                    }else{
                        ""
                    }
                    portDescribe = "${portDescribe}${if (it == (portNumber ?: 0) - 1) value else "$value|"}"
                }
                return
            }else{
                ArrayList(portDescribe!!.split("|"))
            }
            if (strings.isNotEmpty()){
                if (strings.size >= wichIndex){
                    strings[wichIndex-1] = valve
                }
            }

            portDescribe  = ""
            for (i in strings.indices){
                portDescribe = "${portDescribe}${if (i == (portNumber ?: 0)-1)  strings[i] else "${strings[i]}|"}"
            }
        }
    }

    /**
     * Writes the duration as two lowercase hex digits over the first two characters of comma field
     * 1, keeping the warning value behind them. Example: "0A00,050100" with 12 gives
     * "0A00,0c0100". A missing or shorter field 1 becomes the duration followed by "0000". An
     * empty param splits into one empty field and so gives ",0c0000".
     */
    fun setFLowMeterWarningDuration(value:Int){
        val durationHex = if (value < 0x10){
            "0${value.toString(16)}"
        }else{
            value.toString(16)
        }
        val strings = this.param.split(",").toMutableList()
        if (strings.size > 1){ //有预警值
            if (strings[1].length >= 2){ //有预警值参数需分割
                strings[1] = "$durationHex${strings[1].substring(2 ,strings[1].length) }"
                var resultParam = ""
                strings.forEachIndexed { index, s ->
                    resultParam += s
                    if (index != strings.size -1){
                        resultParam = "$resultParam,"
                    }
                }
                this.param = resultParam
            }else{//后面没值的情况需添加满足分割
                this.param = "${strings[0]},${durationHex}0000"
            }
        }else{ //无预警值参数
            this.param = if (strings.isNotEmpty()){
                "${strings[0]},${durationHex}0000"
            }else{ //只有预警时间
                "0000,${durationHex}0000"
            }

        }
    }

    /**
     * Writes the correction as its low byte in two's complement over the first two characters of
     * field 0. −20 and 0xFF is 0xEC, giving "ec", the byte flowMeterCorrection decodes back to
     * −20. A field 0 shorter than two characters becomes the byte plus "00"; the other fields are
     * kept.
     */
    fun setFlowMeterCorrection(value:Int){
        val corStr   = value.and(0x00000000000000ff).toString(16).padStart(2, '0')
        val strings  = this.param.split(",").toMutableList()
        if (strings.isNotEmpty()){
            if (strings[0].length >= 2){
                strings[0] = "$corStr${strings[0].substring(2 ,strings[0].length) }"
            }else{ //后面没值的情况需添加满足分割
                strings[0] = "${corStr}00"
            }
            var resultParam = ""
            strings.forEachIndexed { index, s ->
                resultParam += s
                if (index != strings.size -1){
                    resultParam = "$resultParam,"
                }
            }
            this.param = resultParam
        }else{ //无预警值参数
            this.param = "${corStr}00,000000"
        }
    }
    /**
     * Keeps the first two characters of field 0 and puts the factor's low byte after them,
     * dropping anything past the fourth character. Example: "ec05" with 10 gives "ec0a", and −100
     * gives "ec9c". A shorter field 0 becomes "00" plus the byte.
     */
    fun setFlowMeterPressureFactor(value:Int){
        val pressureFactorStr = value.and(0x00000000000000ff).toString(16).padStart(2, '0')
        val strings = this.param.split(",").toMutableList()
        if (strings.isNotEmpty()){
            if (strings[0].length >= 2){
                strings[0] = "${strings[0].substring(0 ,2) }${pressureFactorStr}"
            }else{
                strings[0] = "00${pressureFactorStr}"
            }
            var resultParam = ""
            strings.forEachIndexed { index, s ->
                resultParam += s
                if (index != strings.size -1){
                    resultParam = "$resultParam,"
                }
            }
            this.param = resultParam
        }else{ //无预警值参数
            this.param = "00${pressureFactorStr},000000"
        }
    }
    /**
     * Writes the value low byte first, the order flowMeterWarningValue reads, so 4660 (0x1234)
     * becomes "3412". The first two characters of field 1, the duration, are kept and everything
     * after them is replaced. A missing or short field 1 becomes "00" plus the value, and later
     * fields are dropped.
     */
    fun setFlowMeterWarningValue(value:Int){
        val valueHex = (value shl 8) or (value shr 8)
        val valueStr = valueHex.and(0x000000000000ffff).toString(16).padStart(4, '0')
        val strings = this.param.split(",").toMutableList()
        if (strings.size > 1){ //有预警时间
            if (strings[1].length >= 2){ //有预警值参数需分割
                strings[1] = "${strings[1].substring(0 ,2) }${valueStr}"
                var resultParam = ""
                strings.forEachIndexed { index, s ->
                    resultParam += s
                    if (index != strings.size -1){
                        resultParam = "$resultParam,"
                    }
                }
                this.param = resultParam
            }else{//后面没值的情况需添加满足分割
                this.param = "${strings[0]},00${valueStr}"
            }
        }else{ //无预警时间参数
            this.param = if (strings.isNotEmpty()){
                "${strings[0]},00${valueStr}"
            }else{
                "0000,00${valueStr}"
            }
        }
    }

    //根据目标下标设置低于湿度灌溉标志位
    fun setLowHumidityIrrParamByPort(lowHumIrrParam:String,port: Int){
        // BLE devices store the value in the dp for dp code 0x11 (17) of this port and rebuild
        // param for port 0. Other devices write field 2 of the port slice; in the older layout the
        // whole slice is first rewritten into the "/" layout.
        if (Business.isBleDevice(pcode,modelCode)) {
            val dpModel = DpCodec.findDpModel(modelCode, 0x11, port)
            if (dpModel != null) {
                val map = DpCodec.parseParams(this.param)
                map[dpModel.dpId.toString()] = lowHumIrrParam
                this.param = DpCodec.buildDpParams(modelCode, map, 0)
            }
            return
        }
        // In the "/" layout, field 2 is replaced, and a slice with fewer than three fields is
        // padded, so "00,/" with "X" becomes "00,/,X". For multi-port devices only the "|" section
        // of this port changes; a port past the last section leaves param as it was.
        if (isNewParam){
            if (portNumber == 1){
                if (param.length > 0) {
                    val strings = param.split(",")
                    val max = if (strings.size > 2) {
                        strings.size
                    } else {
                        3
                    }
                    param = ""
                    for (i in 0 until max) {
                        if (i == 2) {
                            param += lowHumIrrParam
                        } else {
                            param = if (i < strings.size) {
                                param + strings[i]
                            } else {
                                "$param"
                            }
                        }

                        if (i != max - 1) {
                            param = "$param,"
                        }

                    }
                }
            }else{
                if (param.length > 0) {
                    val mutableListOf = param.split("|").toMutableList()
                    if (mutableListOf.size >= port){
                        val index = port -1
                        val strings = mutableListOf[index].split(",").toMutableList()
                        val maxIndex = if (strings.size > 2) {
                            strings.size
                        } else {
                            3
                        }
                        mutableListOf[index] = ""
                        for (i in 0 until maxIndex){
                            if (i == 2) {
                                mutableListOf[index] += lowHumIrrParam
                            } else {
                                mutableListOf[index] = if (i < strings.size) {
                                    mutableListOf[index] + strings[i]
                                } else {
                                    "${mutableListOf[index]}"
                                }
                            }
                            if (i != maxIndex - 1) {
                                mutableListOf[index] = "${mutableListOf[index]},"
                            }
                        }
                    }
                    param = ""
                    for (i in mutableListOf.indices){
                        param = "$param${if (i != mutableListOf.size -1) "${mutableListOf[i]}|" else mutableListOf[i]}"
                    }
                }
            }
        }else{
            // Older layout, one port: the part after the first comma has its "," turned into "/"
            // and gets a "/" when it has none; the value and a trailing comma follow. Example:
            // "00,0800" with "X" becomes "00,0800/,X,", which now contains "/", so isNewParam
            // reads true.
            if (portNumber == 1){
                if (param.length > 0){
                    val split = param.split(",", limit = 2)
                    val value1 = if (split.size > 1){
                        split[1].replace(",","/")
                    }else{
                        "/"
                    }
                    val value = if (!value1.contains("/")) "$value1/" else value1
                    param = split[0] + "," + value + "," + lowHumIrrParam
                    param = "$param,"
                }
            }else {
                // Older layout, several ports: every section is converted the same way. This port
                // gets the value as field 2, and the others get an empty field 2, as "head,list,,"
                // or "head,/," when they had no list.
                if (param.length > 0) {
                    val split = param.split("|")
                    val mutableListOf = ArrayList<String>()
                    split.toCollection(mutableListOf)
                    param = ""
                    for (i in mutableListOf.indices) {
                        val strings = mutableListOf[i].split(",", limit = 2).toMutableList()
                        if (i == port -1){
                            val value1 = if (strings.size > 1){
                                strings[1].replace(",","/")
                            }else{
                                "/"
                            }
                            val value = if (!value1.contains("/")) "$value1/" else value1
                            mutableListOf[i] = strings[0] + "," + value + "," + lowHumIrrParam + ","
                        }else{
                            if (strings.size > 1){
                                strings[1] = strings[1].replace(",","/")
                                mutableListOf[i] = strings[0] + "," + strings[1] + ",,"
                            }else{
                                mutableListOf[i] = strings[0] + "," + "/" + ","
                            }
                        }
                        param = "$param${if (i == mutableListOf.size -1) mutableListOf[i] else "${mutableListOf[i]}|"}"
                    }
                }
            }
        }
    }
    /**
     * Stores the plan list of one port. BLE devices put it into the dp for dp code 11 of this
     * port, with "," turned into "/". When newPortParam holds, the list is put into "/" form
     * ending in "/" (an empty list becomes "/") and written as field 1 of the port slice.
     * Otherwise the list is appended unchanged after the first comma of the slice.
     */
    fun setPlanParamByPort(planParams: String, port: Int) {
        if (Business.isBleDevice(pcode, modelCode)) {
            var planParams2 = planParams
            planParams2 = planParams2.replace(",", "/")
            val model = findDpModel(modelCode, 11, port)
            if (model != null) {
                val deviceParam = parseParams(param)
                deviceParam[model.dpId.toString()] = planParams2
                param = buildDpParams(modelCode, deviceParam, 0)
            }
        } else if (newPortParam) {
            var planParams3 = planParams
            if (planParams3.isNotEmpty()) {
                planParams3 = planParams3.replace(",", "/")
                if (!planParams3.endsWith("/")) {
                    planParams3 = planParams3 + '/'
                }
            } else {
                planParams3 = "/"
            }
            // In the "/" layout only field 1 of the port's slice is replaced, and only when the
            // slice already has two or more fields; the other fields and ports stay. Example:
            // "00,/,X" with plans "0800,0900" becomes "00,0800/0900/,X".
            if (isNewParam) {
                if (portNumber == null || portNumber != 1) {
                    if (param.isNotEmpty()) {
                        val portParams: MutableList<String> = param.split("|").toMutableList()
                        if (portParams.size >= port) {
                            val portParam = portParams[port - 1]
                            val params = portParam.split(",").toMutableList()
                            if (params.size > 1) {
                                params[1] = planParams3
                            }
                            portParams[port - 1] = ""
                            for (i in params.indices) {
                                portParams[port - 1] = portParams[port - 1] + params[i]
                                if (i != params.size - 1) {
                                    portParams[port - 1] = portParams[port - 1] + ","
                                }
                            }
                        }
                        param = ""
                        for (i in portParams.indices) {
                            param += if (i != portParams.size - 1) {
                                portParams[i] + '|'
                            } else {
                                portParams[i]
                            }
                        }
                    }
                } else if (param.isNotEmpty()) {
                    val params = param.split(",").toMutableList()
                    if (params.size > 1) {
                        params[1] = planParams3
                    }
                    param = ""
                    for (i in params.indices) {
                        param += params[i]
                        if (i != params.size - 1) {
                            param += ","
                        }
                    }
                }
            } else if (portNumber == null || portNumber != 1) {
                // Older layout with several ports: every section becomes "head,list,,", this port
                // with the new list and the others with their own list in "/" form, so param moves
                // to the "/" layout.
                if (param.isNotEmpty()) {
                    val portParams: MutableList<String> = param.split("|").toMutableList()
                    param = ""
                    for (i in portParams.indices) {
                        val portParam = portParams[i]
                        val params = portParam.split(",", limit = 2).toMutableList()
                        if (i == port - 1) {
                            portParams[i] = params[0] + "," + planParams3 + "," + ","
                        } else {
                            if (params.size > 1) {
                                params[1] = params[1].replace(",", "/")
                                portParams[i] = params[0] + "," + params[1] + "," + ","
                            } else {
                                portParams[i] = params[0] + ",/,"
                            }
                        }
                        param += if (i == portParams.size - 1) {
                            portParams[i]
                        } else {
                            portParams[i] + '|'
                        }
                    }
                }
            } else if (param.isNotEmpty()) {
                // One port in the older layout: the result is "head,list,," with the new list.
                val params = param.split(",", limit = 2).toMutableList()
                param = params[0] + "," + planParams3 + "," + ","
            }
        } else if (portNumber == null || portNumber != 1) {
            // Firmware without newPortParam keeps the comma layout: everything after the first
            // comma of the port's section is replaced by planParams as given. Example:
            // "00,a,b|01,c" with "x,y" for port 2 gives "00,a,b|01,x,y".
            if (param.isNotEmpty()) {
                val params = param.split("|").toMutableList()
                if (params.size >= port) {
                    params[port - 1] = params[port - 1].split(",", limit = 2)[0] + "," + planParams
                }
                param = ""
                for (i in params.indices) {
                    param += if (i != params.size - 1) {
                        params[i] + '|'
                    } else {
                        params[i]
                    }
                }
            }
        } else if (param.isNotEmpty()) {
            val params = param.split(",", limit = 2).toMutableList()
            param = params[0] + "," + planParams
        }
    }
    /**
     * Replaces the port's own settings, the part before the first comma of its slice, and keeps
     * whatever follows. BLE devices merge the dp entries of portParam into the parsed param and
     * rebuild it. Example: "a,x|b,y" with "c" for port 2 gives "a,x|c,y". A port past the last
     * section rejoins param unchanged.
     */
    fun setPortParam(portParam: String, port: Int) {
        if (Business.isBleDevice(pcode, modelCode)) {
            val deviceParam = parseParams(param)
            val part1 = parseParams(portParam)
            for ((key, value) in part1.entries) {
                deviceParam[key] = value
            }
            param = buildDpParams(modelCode, deviceParam, 0)
        } else if (portNumber == null || portNumber != 1) {
            if (param.isNotEmpty()) {
                val portParamList: MutableList<String> = param.split("|").toMutableList()
                if (portParamList.size >= port) {
                    val portParam1 = portParamList[port - 1]
                    val portParam1Array = portParam1.split(",", limit = 2).toMutableList()
                    portParam1Array[0] = portParam
                    portParamList[port - 1] = if (portParam1Array.size == 1) {
                        portParam1Array[0]
                    } else {
                        portParam1Array[0] + "," + portParam1Array[1]
                    }
                }
                param = ""
                for (i in portParamList.indices) {
                    param += if (i == portParamList.size - 1) {
                        portParamList[i]
                    } else {
                        portParamList[i] + '|'
                    }
                }
            } else {
                // For an empty multi-port param, builds portNumber sections with portParam in this
                // port's section, so 3 ports and port 2 give "|c|". A null portNumber builds
                // nothing, and param stays empty.
                param = ""
                val count = portNumber ?: 0
                var i = 0
                while (i < count) {
                    // Only the requested port gets the value, the other ports stay empty
                    val portParam2 = if (i == port - 1) portParam else ""
                    param += if (i == count - 1) {
                        portParam2
                    } else {
                        portParam2 + '|'
                    }
                    i++
                }
            }
        } else if (param.isEmpty()) {
            param = portParam
        } else {
            val paramList = param.split(",", limit = 2).toMutableList()
            paramList[0] = portParam
            param = if (paramList.size == 1) {
                paramList[0]
            } else {
                paramList[0] + "," + paramList[1]
            }
        }
    }
    /**
     * Stores the power as two uppercase hex digits in the dp for dp code 5 on port 0, so 10
     * becomes "0A", which rfPower reads back. Without that dp nothing is written.
     */
    fun setRFPower(power: Int) {
        val model = findDpModel(modelCode, 5, 0)
        if (model != null) {
            val deviceParam = parseParams(param)
            deviceParam[model.dpId.toString()] = "%02X".format(power)
            param = buildDpParams(modelCode, deviceParam, 0)
        }
    }
    /**
     * Replaces comma field 0 and keeps the other fields; an empty param becomes tempParam alone.
     */
    fun setRainfallCorrectionParam(tempParam: String) {
        if (param.isNotEmpty()) {
            val paramList = param.split(",").toMutableList()
            param = if (paramList.size > 0) {
                paramList[0] = tempParam
                var target = ""
                for (i in paramList.indices) {
                    target = target + paramList[i]
                    if (i < paramList.size - 1) {
                        target = target + ','
                    }
                }
                target
            } else {
                tempParam
            }
        } else {
            param = tempParam
        }
    }
    /**
     * Writes field 0. When supportSensorSoilType holds, the result also gets five fields, padded
     * like complete021Param but with the first entry of getSoilTypeList() for field 1; fields
     * after index 4 are dropped. Otherwise param becomes relayCommParam alone, dropping every
     * other field. Example with soil types: "01" and "05" give "05", then the first soil type
     * param, then "00,00,00".
     */
    fun setRelayCommParam(relayCommParam: String) {
        if (supportSensorSoilType) {
            if (param.isNullOrEmpty()) {
                param = relayCommParam + "," + GlobalSoilTypeUtils.getSoilTypeList()[0].param + ",00,00,00"
            } else {
                val paramList = param.split(",").toMutableList()
                paramList[0] = relayCommParam
                var temStr = ""
                for (i in 0..4) {
                    if (i <= paramList.size - 1) {
                        temStr = StringBuilder().append(temStr).append(paramList[i]).toString()
                    } else if (i != 0) {
                        if (i != 1) {
                            if (i != 2) {
                                if (i != 3) {
                                    if (i == 4) {
                                        temStr = temStr + "00"
                                    }
                                } else {
                                    temStr = temStr + "00"
                                }
                            } else {
                                temStr = temStr + "00"
                            }
                        } else {
                            temStr = temStr + GlobalSoilTypeUtils.getSoilTypeList()[0].param
                        }
                    } else {
                        temStr = temStr + "00"
                    }
                    if (i != 4) {
                        temStr = temStr + ','
                    }
                }
                param = temStr
            }
        } else {
            param = relayCommParam
        }
    }
    /**
     * Stores seasonParam in the dp for dp code 22 on port 0, without the BLE check that
     * getSeasonParam makes; with no dp there is no change.
     */
    fun setSeasonParam(seasonParam: String) {
        val model = findDpModel(modelCode, 22, 0)
        if (model != null) {
            val deviceParam = parseParams(param)
            deviceParam[model.dpId.toString()] = seasonParam
            param = buildDpParams(modelCode, deviceParam, 0)
        }
    }
    /**
     * Writes comma field 3 as two uppercase hex digits of the low byte, so −5 gives "FB", which
     * soilAttentionCorrectionValue reads back as −5. An empty param becomes "00,,,FB,00". With
     * fewer than four fields, param is padded to exactly four: "00" for field 0 or 2 and the first
     * soil type param for field 1; field 4 is not added.
     */
    fun setSoilAttentionCorrectionValue(correctionValue: Int) {
        var correctionHexStr = (correctionValue and 255).toString(16).uppercase(Locale.ENGLISH)
        if (correctionHexStr.length == 1) {
            correctionHexStr = "0" + correctionHexStr
        }
        if (param.isNullOrEmpty()) {
            param = "00" + "," + "" + "," + "" + "," + correctionHexStr + "," + "00"
        } else {
            val params = param.split(",").toMutableList()
            var str = ""
            if (params.size >= 4) {
                params[3] = correctionHexStr
                for (i in params.indices) {
                    str = StringBuilder().append(str).append(params[i]).toString()
                    if (i != params.size - 1) {
                        str = str + ','
                    }
                }
                param = str
            } else {
                for (i2 in 0..3) {
                    if (i2 <= params.size - 1) {
                        str = StringBuilder().append(str).append(params[i2]).toString()
                    } else if (i2 != 0) {
                        if (i2 != 1) {
                            if (i2 != 2) {
                                if (i2 == 3) {
                                    str = str + correctionHexStr
                                }
                            } else {
                                str = str + "00"
                            }
                        } else {
                            str = str + GlobalSoilTypeUtils.getSoilTypeList()[0].param
                        }
                    } else {
                        str = str + "00"
                    }
                    if (i2 != 3) {
                        str = str + ','
                    }
                }
                param = str
            }
        }
    }
    /**
     * value is hex-encoded with toHexString into field 1, and humidityCorrectionValue is written
     * as uppercase hex, not masked to a byte, into field 2. An empty param becomes "00", soil
     * type, correction, "00", "00". A param with at least three fields keeps its other fields, and
     * a shorter one is padded to five.
     */
    fun setSoilHumidityCalibrationValue(value: ByteArray, humidityCorrectionValue: Int) {
        val soilTypeStr = value.toHexString()
        val humidityCorrectionHexStr = humidityCorrectionValue.toString(16).uppercase(Locale.ENGLISH)
        var correctionHexStr = if (humidityCorrectionHexStr.length == 1) {
            "0" + humidityCorrectionHexStr
        } else {
            humidityCorrectionHexStr
        }
        if (param.isNullOrEmpty()) {
            param = ("00" + "," + soilTypeStr + "," + correctionHexStr + ","
                    + "00" + "," + "00")
        } else {
            val params = param.split(",").toMutableList()
            var str = ""
            if (params.size >= 3) {
                params[1] = soilTypeStr
                params[2] = correctionHexStr
                for (i in params.indices) {
                    str = StringBuilder().append(str).append(params[i]).toString()
                    if (i != params.size - 1) {
                        str = str + ','
                    }
                }
                param = str
            } else {
                for (i2 in 0..4) {
                    if (i2 <= params.size - 1) {
                        str = StringBuilder().append(str).append(params[i2]).toString()
                    } else if (i2 != 0) {
                        if (i2 != 1) {
                            if (i2 != 2) {
                                if (i2 != 3) {
                                    if (i2 == 4) {
                                        str += "00"
                                    }
                                } else {
                                    str += "00"
                                }
                            } else {
                                str += correctionHexStr
                            }
                        } else {
                            str += soilTypeStr
                        }
                    } else {
                        str += "00"
                    }
                    if (i2 != 4) {
                        str = str + ','
                    }
                }
                param = str
            }
        }
    }
    /**
     * Writes comma field 4 as the low byte in two uppercase hex digits, so −10 gives "F6". An
     * empty param becomes "00,,,00,F6". One with fewer than five fields is padded to five, with
     * "00" and with the first soil type param for field 1.
     */
    fun setSoilTemperatureCorrectionValue(correctionValue: Int) {
        val correctionHexStr = (correctionValue and 255).toString(16).uppercase(Locale.ENGLISH).let {
            if (it.length == 1) {
                "0" + it
            } else {
                it
            }
        }
        if (param.isNullOrEmpty()) {
            param = "00" + "," + "" + "," + "" + "," + "00" + "," + correctionHexStr
        } else {
            val params = param.split(",").toMutableList()
            var str = ""
            if (params.size >= 5) {
                params[4] = correctionHexStr
                for (i in params.indices) {
                    str = StringBuilder().append(str).append(params[i]).toString()
                    if (i != params.size - 1) {
                        str = str + ','
                    }
                }
                param = str
            } else {
                for (i2 in 0..4) {
                    if (i2 <= params.size - 1) {
                        str = StringBuilder().append(str).append(params[i2]).toString()
                    } else if (i2 != 0) {
                        if (i2 != 1) {
                            if (i2 != 2) {
                                if (i2 != 3) {
                                    if (i2 == 4) {
                                        str = str + correctionHexStr
                                    }
                                } else {
                                    str += "00"
                                }
                            } else {
                                str += "00"
                            }
                        } else {
                            str += GlobalSoilTypeUtils.getSoilTypeList()[0].param
                        }
                    } else {
                        str += "00"
                    }
                    if (i2 != 4) {
                        str = str + ','
                    }
                }
                param = str
            }
        }
    }
    /**
     * Writes comma field 1. An empty param becomes "00", paramStr, "00", "00", "00". A one-field
     * param is padded to five fields, and longer params only have field 1 replaced.
     */
    fun setSoilTypeParam(paramStr: String) {
        if (param.isNullOrEmpty()) {
            param = "00" + "," + paramStr + "," + "00" + "," + "00" + "," + "00"
        } else {
            val params = param.split(",").toMutableList()
            var result = ""
            if (params.size >= 2) {
                params[1] = paramStr
                for (i in params.indices) {
                    result = StringBuilder().append(result).append(params[i]).toString()
                    if (i != params.size - 1) {
                        result = result + ','
                    }
                }
                param = result
            } else {
                for (index in 0..4) {
                    if (index <= params.size - 1) {
                        result = StringBuilder().append(result).append(params[index]).toString()
                    } else if (index != 0) {
                        if (index != 1) {
                            if (index != 2) {
                                if (index != 3) {
                                    if (index == 4) {
                                        result += "00"
                                    }
                                } else {
                                    result += "00"
                                }
                            } else {
                                result += "00"
                            }
                        } else {
                            result = result + paramStr
                        }
                    } else {
                        result += "00"
                    }
                    if (index != 4) {
                        result = result + ','
                    }
                }
                param = result
            }
        }
    }
    /**
     * Timer counterpart of setPlanParamByPort. Without newPortParam, the timers follow the first
     * comma of the port's section as given. An empty param is then built as sections headed by
     * "00,", so 2 ports and port 2 give "00,|00,T". With newPortParam, the list is put into "/"
     * form; unlike plans it only needs to contain a "/", not end with one, and an empty list
     * becomes "/".
     */
    fun setTimerParamByPort(timerParams: String, port: Int) {
        if (!newPortParam) {
            if (portNumber != 1) {
                if (param.isNotEmpty()) {
                    val paramList = ArrayList(param.split("|"))
                    if (paramList.size >= port) {
                        paramList[port - 1] =
                            ArrayList(paramList[port - 1].split(",", limit = 2))[0] + "," + timerParams
                    }
                    param = ""
                    for (index in 0 until paramList.size) {
                        param += if (index != paramList.size - 1) {
                            "${paramList[index]}|"
                        } else {
                            paramList[index]
                        }
                    }
                } else {
                    param = ""
                    for (index in 0 until (portNumber ?: 0)) {
                        if (port - 1 == index) {
                            param = param + "00," + timerParams
                        } else {
                            param = param + "00,"
                        }
                        if (index != (portNumber ?: 0) - 1) {
                            param = param + "|"
                        }
                    }
                }
            } else if (param.isNotEmpty()) {
                param = ArrayList(param.split(",", limit = 2))[0] + "," + timerParams
            } else {
                param = param + "00," + timerParams
            }
        } else {
            // Timer values are separated by "/" in this parameter format
            val formattedParams = if (timerParams.isNotEmpty()) {
                var temp = timerParams.replace(",", "/")
                if (!temp.contains("/")) {
                    temp = temp + '/'
                }
                temp
            } else {
                "/"
            }
            // In the "/" layout, field 1 of the port's slice is replaced when the slice has at
            // least two fields. In the older layout every section is rewritten to "head,list,"
            // with a trailing comma, this port's list being the new one.
            if (isNewParam) {
                if (portNumber != 1) {
                    if (param.isNotEmpty()) {
                        val paramList = ArrayList(param.split("|"))
                        if (paramList.size >= port) {
                            val temp = ArrayList(paramList[port - 1].split(","))
                            if (temp.size > 1) {
                                temp[1] = formattedParams
                            }
                            paramList[port - 1] = ""
                            for (index in 0 until temp.size) {
                                paramList[port - 1] = paramList[port - 1] + temp[index]
                                if (index != temp.size - 1) {
                                    paramList[port - 1] = paramList[port - 1] + ","
                                }
                            }
                        }
                        param = ""
                        for (index in 0 until paramList.size) {
                            param += if (index != paramList.size - 1) {
                                "${paramList[index]}|"
                            } else {
                                paramList[index]
                            }
                        }
                    } else {
                        param = ""
                        for (index in 0 until (portNumber ?: 0)) {
                            if (port - 1 == index) {
                                param = param + "00," + formattedParams
                            } else {
                                param = param + "00,"
                            }
                            if (index != (portNumber ?: 0) - 1) {
                                param = param + "|"
                            }
                        }
                    }
                } else if (param.isNotEmpty()) {
                    val temp = ArrayList(param.split(","))
                    if (temp.size > 1) {
                        temp[1] = formattedParams
                    }
                    param = ""
                    for (index in 0 until temp.size) {
                        param = param + temp[index]
                        if (index != temp.size - 1) {
                            param = param + ","
                        }
                    }
                } else {
                    param = param + "00," + formattedParams
                }
            } else {
                if (portNumber != 1) {
                    if (param.isNotEmpty()) {
                        val paramList = param.split("|").toCollection(ArrayList())
                        param = ""
                        for (index in 0 until paramList.size) {
                            val temp = ArrayList(paramList[index].split(",", limit = 2))
                            if (index == port - 1) {
                                paramList[index] = temp[0] + "," + formattedParams + ","
                            } else if (temp.size > 1) {
                                temp[1] = temp[1].replace(",", "/")
                                paramList[index] = temp[0] + "," + temp[1] + ","
                            } else {
                                paramList[index] = temp[0] + ",/,"
                            }
                            param += if (index == paramList.size - 1) {
                                paramList[index]
                            } else {
                                "${paramList[index]}|"
                            }
                        }
                    } else {
                        param = ""
                        for (index in 0 until (portNumber ?: 0)) {
                            if (port - 1 == index) {
                                param = param + "00," + formattedParams
                            } else {
                                param = param + "00,"
                            }
                            if (index != (portNumber ?: 0) - 1) {
                                param = param + "|"
                            }
                        }
                    }
                } else if (param.isNotEmpty()) {
                    param = ArrayList(param.split(",", limit = 2))[0] + "," + formattedParams + ","
                } else {
                    param = "00," + formattedParams + ","
                }
            }
        }
    }

    /**
     * Rebuilds comma field 5 from every slot of getV2WeatherStationLinkedModules(true), empty
     * slots included, so slot positions are kept. The slot with the module's addr takes the
     * module's linkedSensor encoding, and every other slot its own.
     */
    fun setV2WeatherStationLinkedParam(module: ModuleBean) {
        val modules = getV2WeatherStationLinkedModules(true)
        var linkedParam = ""
        for (index in 0 until modules.size) {
            val bean = modules[index]
            linkedParam += if (bean.addr == module.addr) {
                module.linkedSensor.getParam()
            } else {
                bean.linkedSensor.getParam()
            }
        }
        weatherSensorLinkedSensorsParam = linkedParam
    }

    /**
     * Writes field 5 as the three slots for addresses 2 to 4, followed by linkedSensorParam. Each
     * slot is four characters: "0000" for a virtual module, else "0", the address, "0" and the
     * icon, so address 3 with icon 5 gives "0305".
     */
    fun setV7WeatherStationLinkedParam(linkedSensorParam: String) {
        val modules = getV7WeatherStationLinkedModules(true)
        val linkedParam = if (modules.size >= 3) {
            var temp = ""
            for (index in 0 until 3) {
                val bean = modules[index]
                temp += if (bean.isVirtual) "0000" else "0${index + 2}0${bean.lcdIcon}"
            }
            temp
        } else {
            "000000000000"
        }
        weatherSensorLinkedSensorsParam = linkedParam + linkedSensorParam
    }

    /**
     * Replaces the contents of the existing alerts list rather than the list itself, so holders of
     * that list see the new alerts.
     */
    fun setWarningText(alert: ArrayList<WarningTextBean>) {
        alerts.clear()
        alerts.addAll(alert)
    }

    /**
     * BLE devices write the dp for dp code 17 of this port. Other devices change only a one-port,
     * non-empty param. Field 0 is kept, field 1 is put into "/" form, field 2 is left empty, field
     * 3 becomes waterFlushParam (where getWaterFlushParamByPort reads it), and later fields are
     * dropped. Example: "00,0800/,X,Y" gives "00,0800/,,F".
     */
    fun setWaterFlushParamByPort(waterFlushParam: String, port: Int) {
        if (Business.isBleDevice(pcode, modelCode)) {
            val dpModel = DpCodec.findDpModel(modelCode, 17, port)
            if (dpModel != null) {
                val dpParams = DpCodec.parseParams(param)
                dpParams[dpModel.dpId.toString()] = waterFlushParam
                param = DpCodec.buildDpParams(modelCode, dpParams, 0)
            }
            return
        }
        if (portNumber == 1 && param.isNotEmpty()) {
            val temp = ArrayList(param.split(","))
            val timerParam = if (temp.size > 1) {
                temp[1].replace(",", "/")
            } else {
                "/"
            }
            val formattedParam = if (!timerParam.contains("/")) timerParam + '/' else timerParam
            param = temp[0] + "," + formattedParam + ",," + waterFlushParam
        }
    }

    fun setWeatherSensorLanguageParam(language: Int) {
        // Values below 16 get a leading "0", so 10 gives "0a". Written to field 0.
        val languageParam = if (language >= 16) {
            language.toString(16)
        } else {
            "0" + language.toString(16)
        }
        setWeatherSensorParam(languageParam, 0)
    }

    /**
     * Writes two-digit lowercase hex into comma field 7, so 10 gives "0a";
     * v2WeatherStationRainfallDisplayParam reads it.
     */
    fun setWeatherSensorRainfallDisplayParam(display: Int) {
        val hex = display.toString(16)
        setWeatherSensorParam(if (hex.length == 1) "0$hex" else hex, 7)
    }

    /**
     * Writes field 8 in the same way; v2WeatherStationWeatherDisplayParam reads it.
     */
    fun setWeatherSensorWeatherDisplayParam(display: Int) {
        val hex = display.toString(16)
        setWeatherSensorParam(if (hex.length == 1) "0$hex" else hex, 8)
    }

    /**
     * Encodes into style the station's own module, index 0 of weatherStationModules, which is
     * always present, followed by the given modules. Callers therefore pass only the linked ones.
     */
    fun setWeatherStationLinkedModules(modules: ArrayList<ModuleBean>) {
        val stationModules = weatherStationModules
        val tmpModules = ArrayList<ModuleBean>()
        tmpModules.add(stationModules[0])
        tmpModules.addAll(modules)
        style = ModuleBean.getParamByModules(tmpModules)
    }

    /**
     * Lists only the constructor fields, matching equals and hashCode.
     */
    override fun toString(): String {
        return "SubDevice(sid=$sid, mid=$mid, addr=$addr, did=$did, pcode=$pcode, modelCode=$modelCode, name=$name, model=$model, displayModel=$displayModel, softVer=$softVer, portDescribe=$portDescribe, param=$param, style=$style, function=$function, portNumber=$portNumber, alerts=$alerts, mac=$mac, paramVersion=$paramVersion, attributeKv=$attributeKv, planJson=$planJson, enabled=$enabled)"
    }

    /**
     * Switches the rain bypass off in the dp for dp code 19 on port 0. The first four characters
     * stay, and the rest becomes twelve zeros when the second byte is 0x10 (16), or ten zeros
     * otherwise. Example: "0110ABCDEF1203" becomes "0110" plus twelve zeros. Zeroing characters 4
     * to 14 makes get406RainDelayDate return null and get406RainDelayPort return no ports.
     */
    fun turnOff406RainBypass() {
        try {
            if (param.isNotEmpty()) {
                val dpModel = DpCodec.findDpModel(modelCode, 19, 0)
                val dpParams = DpCodec.parseParams(param)
                var params = dpModel?.let { dpParams[it.dpId.toString()] ?: "" } ?: ""
                val isOpen = params.substring(2, 4).toInt(16)
                params = if (isOpen == 16) {
                    params.substring(0, 4) + "000000000000"
                } else {
                    params.substring(0, 4) + "0000000000"
                }
                dpModel?.let {
                    dpParams[it.dpId.toString()] = params
                    param = DpCodec.buildDpParams(modelCode, dpParams, 0)
                }
            }
        } catch (e: NumberFormatException) {
            e.printStackTrace()
        }
    }

    /**
     * Applies the same reset to section 0 of the "|"-split param. Characters 4 to 14 become zeros,
     * so get801RainByPass decodes a zero time and get801RainByPassZones lists no zones. The other
     * sections are rejoined unchanged.
     */
    fun turnOff801RainBypass() {
        try {
            if (param.isNotEmpty()) {
                val portsParams = ArrayList(param.split("|"))
                var params = portsParams[0]
                val isOpen = params.substring(2, 4).toInt(16)
                params = if (isOpen == 16) {
                    params.substring(0, 4) + "000000000000"
                } else {
                    params.substring(0, 4) + "0000000000"
                }
                var empty = ""
                for (i in portsParams.indices) {
                    if (i == 0) {
                        empty += params
                    } else {
                        empty += portsParams[i]
                    }
                    if (i < portsParams.size - 1) {
                        empty += "|"
                    }
                }
                param = empty
            }
        } catch (e: NumberFormatException) {
            e.printStackTrace()
        }
    }

    /**
     * Removes, in one pass, every module with the given module's addr from the modules decoded
     * from param, and returns the re-encoding; param itself is not assigned. The index advances
     * only when nothing is removed.
     */
    fun deleteVD201Module(module: ModuleBean): String {
        val modules = ModuleBean.getModuleBeansByParam(mid!!, param)
        var i = 0
        while (i < modules.size) {
            if (modules[i].addr == module.addr) {
                modules.removeAt(i)
            } else {
                i++
            }
        }

        return ModuleBean.getParamByModules(modules)
    }

    /**
     * Same single-pass removal, on the modules decoded from style; the caller stores the returned
     * string.
     */
    fun deleteWeatherStationModule(module: ModuleBean): String {
        val modules = ModuleBean.getModuleBeansByParam(mid!!, style)
        var i = 0
        while (i < modules.size) {
            if (modules[i].addr == module.addr) {
                modules.removeAt(i)
            } else {
                i++
            }
        }

        // 由列表生成新的style
        return ModuleBean.getParamByModules(modules)
    }

    /**
     * portNumber here is a zone number and shadows the property of the same name. Returns the
     * section-2 plans whose zones contain it, dropping plans with null zones; a short or empty
     * param gives an empty list.
     */
    fun get801Plans(portNumber: Int): ArrayList<MultiZonePlanBean> {
        val tmpPlans = ArrayList<MultiZonePlanBean>()
        try {
            if (param.isNotEmpty()) {
                // 根据 | 分割参数
                val portsParams = param.split("|")
                if (portsParams.size > 2) {
                    val params = portsParams[2]
                    val plans = MultiZonePlanBean.getPlansByParam(params)
                    // 根据端口拆分计划
                    var i = 0
                    while (i < (plans?.size ?: 0)) {
                        val plan = plans?.get(i)
                        val zones = plan?.zones
                        if (plans == null || plan == null || zones == null) {
                            plans?.removeAt(i)
                            continue
                        } else {
                            if (zones.contains(portNumber)) {
                                i++
                                continue
                            } else {
                                plans?.removeAt(i)
                                continue
                            }
                        }
                    }
                    plans?.let { tmpPlans.addAll(it) }
                }
            }
        } catch (e: NumberFormatException) {
        }
        return tmpPlans
    }

    // Field 6 of param, as the callers read and assign it.
    var weatherSensorLinkedControllersParam: String
        get() = param.split(",").getOrElse(6) { "" }
        set(linkedParam) {
        // setWeatherSensorParam pads missing fields with empty strings, so setting field 6 on "01"
        // gives "01,,,,,,X".
        setWeatherSensorParam(linkedParam, 6)
    }

    // Field 5 of param, as the callers read and assign it.
    var weatherSensorLinkedSensorsParam: String
        get() = param.split(",").getOrElse(5) { "" }
        set(linkedParam) {
        setWeatherSensorParam(linkedParam, 5)
    }

    // Field 2 of param, as the callers read and assign it.
    var weatherSensorAlarmsParam: String
        get() = param.split(",").getOrElse(2) { "" }
        set(alarmsParam) {
        setWeatherSensorParam(alarmsParam, 2)
    }


    // Field 1 of param, as the callers read and assign it.
    var weatherSensorBacklightParam: String
        get() = param.split(",").getOrElse(1) { "" }
        set(backlightParam) {
        setWeatherSensorParam(backlightParam, 1)
    }

    // Field 4 of param, as the callers read and assign it.
    var weatherSensorCalibrationParam: String
        get() = param.split(",").getOrElse(4) { "" }
        set(calibrationParam) {
        setWeatherSensorParam(calibrationParam, 4)
    }

    /**
     * verify = true returns every decoded controller; false removes those whose addr has no
     * sub-device under mid. Fewer than seven fields give an empty list.
     */
    fun getWeatherSensorLinkedControllers(verify: Boolean): ArrayList<LinkedController> {
        // The linked controllers are held in the seventh comma-separated field of param
        val controllers = arrayListOf<LinkedController>()
        if (this.param.isNotEmpty()) {
            val params = this.param.split(",")
            if (params.size > 6) {
                val cons = LinkedController.getLinkedControllersByParam(params[6])
                if (!verify) { // delete non-existent controller
                    // Walking the indices from the end lets removeAt run without shifting entries
                    // still to be visited.
                    cons.indices.reversed().forEach {
                        val con = cons[it]
                        if (Business.getSubDevice(this.mid ?: "", con.addr) == null) {
                            cons.removeAt(it)
                        }
                    }
                }
                controllers.addAll(cons)
            }
        }
        return controllers
    }

    /**
     * Rebuilds field 5 from getV7WeatherStationLinkedModules(true). The first three entries, for
     * addresses 2 to 4, give four characters each: the module's own linkedSensor encoding where
     * its addr matches, "0000" for a virtual module, otherwise "0", the slot address, "0" and the
     * icon. Later entries add their addr as two hex digits, "0" and the icon, so addr 10 with icon
     * 2 gives "0a02". With fewer than three entries, a module at 3 or 4 sits in its slot between
     * "0000" fillers, and other addresses give twelve zeros.
     */
    fun setV7WeatherStationLinkedParam(module: ModuleBean) {
        val modules = getV7WeatherStationLinkedModules(true)
        val sensorConfig = if (modules.size >= 3) {
            modules.foldIndexed("") { index, acc, bean ->
                if (index in 0..2) acc + (if (bean.addr == module.addr) {
                    module.linkedSensor.getParam()
                } else {
                    if (bean.isVirtual) "0000"
                    else "0" + (index + 2) + "0" + bean.lcdIcon
                })
                else acc + bean.addr.toString(16).padStart(2, '0') + "0" + bean.lcdIcon
            }
        } else {
            val linkedParam = module.linkedSensor.getParam()
            if (module.addr in 3..4) {
                "0000".repeat(module.addr - 2) + linkedParam + "0000".repeat(4 - module.addr)
            } else "0".repeat(12)
        }
        weatherSensorLinkedSensorsParam = sensorConfig
    }

    /**
     * Returns addrId followed by "_" and the port, for example "M1_5_2"; when addrId is "", the
     * result is "_2".
     */
    fun getRnId(port: Int): String {
        return "${this.addrId}_$port"
    }

    /**
     * Returns the port's description from getDescByPort when present, else name, else "".
     */
    fun getDisplayName(port: Int): String { // get device name from the port description
        val display = getDescByPort(port)
        return if (display.isNullOrEmpty()) {
            this.name ?: ""
        } else {
            display!!
        }
    }

    /**
     * Compares the constructor fields only, lists by their own equals; body fields such as battery
     * or rssi are ignored.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SubDevice) return false

        if (sid != other.sid) return false
        if (mid != other.mid) return false
        if (addr != other.addr) return false
        if (did != other.did) return false
        if (pcode != other.pcode) return false
        if (modelCode != other.modelCode) return false
        if (name != other.name) return false
        if (model != other.model) return false
        if (displayModel != other.displayModel) return false
        if (softVer != other.softVer) return false
        if (portDescribe != other.portDescribe) return false
        if (param != other.param) return false
        if (style != other.style) return false
        if (function != other.function) return false
        if (portNumber != other.portNumber) return false
        if (alerts != other.alerts) return false
        if (mac != other.mac) return false
        if (paramVersion != other.paramVersion) return false
        if (attributeKv != other.attributeKv) return false
        if (planJson != other.planJson) return false
        if (enabled != other.enabled) return false

        return true
    }

    /**
     * Combines the same fields as equals with the factor 31, nulls counting as 0, so equal devices
     * hash equally.
     */
    override fun hashCode(): Int {
        var result = sid.hashCode()
        result = 31 * result + (mid?.hashCode() ?: 0)
        result = 31 * result + addr
        result = 31 * result + (did?.hashCode() ?: 0)
        result = 31 * result + pcode
        result = 31 * result + modelCode
        result = 31 * result + (name?.hashCode() ?: 0)
        result = 31 * result + model.hashCode()
        result = 31 * result + (displayModel?.hashCode() ?: 0)
        result = 31 * result + (softVer?.hashCode() ?: 0)
        result = 31 * result + (portDescribe?.hashCode() ?: 0)
        result = 31 * result + param.hashCode()
        result = 31 * result + (style?.hashCode() ?: 0)
        result = 31 * result + (function?.hashCode() ?: 0)
        result = 31 * result + (portNumber?.hashCode() ?: 0)
        result = 31 * result + alerts.hashCode()
        result = 31 * result + (mac?.hashCode() ?: 0)
        result = 31 * result + (paramVersion?.hashCode() ?: 0)
        result = 31 * result + (attributeKv?.hashCode() ?: 0)
        result = 31 * result + (planJson?.hashCode() ?: 0)
        result = 31 * result + (enabled?.hashCode() ?: 0)
        return result
    }

    /**
     * Reads the fields in the order writeToParcel wrote them; each 0/1 flag decides whether a
     * nullable number or list follows. sid, model and param are forced non-null, matching their
     * non-null types.
     */
    class Creator : Parcelable.Creator<SubDevice> {
        override fun createFromParcel(parcel: Parcel): SubDevice {
            val sid = parcel.readString()!!
            val mid = parcel.readString()
            val addr = parcel.readInt()
            val did = parcel.readString()
            val pcode = parcel.readInt()
            val modelCode = parcel.readInt()
            val name = parcel.readString()
            val model = parcel.readString()!!
            val displayModel = parcel.readString()
            val softVer = parcel.readString()
            val portDeclaration = parcel.readString()
            val param = parcel.readString()!!
            val style = parcel.readString()
            val function = parcel.readString()
            var portNumber: Int? = null
            if (parcel.readInt() != 0) {
                portNumber = parcel.readInt()
            }
            val alerts = parcel.let {
                val size = it.readInt()
                val list: ArrayList<WarningTextBean> = ArrayList(size)
                for (i in 0 until size) {
                    // Items are read with SubDevice's class loader and forced non-null.
                    list.add(it.readParcelable(SubDevice::class.java.classLoader)!!)
                }
                list
            }
            val mac = parcel.readString()
            var paramVersion: Long? = null
            if (parcel.readInt() != 0) {
                paramVersion = parcel.readLong()
            }
            var attributeKv: ArrayList<DeviceAttribute>? = null
            if (parcel.readInt() != 0) {
                attributeKv = parcel.let {
                    val size = it.readInt()
                    val list: ArrayList<DeviceAttribute> = ArrayList(size)
                    for (i in 0 until size) {
                        list.add(it.readParcelable(SubDevice::class.java.classLoader)!!)
                    }
                    list
                }
            }
            val planJson = parcel.readString()
            var enabled: Int? = null
            if (parcel.readInt() != 0) {
                enabled = parcel.readInt()
            }
            return SubDevice(
                sid,
                mid,
                addr,
                did,
                pcode,
                modelCode,
                name,
                model,
                displayModel,
                softVer,
                portDeclaration,
                param,
                style,
                function,
                portNumber,
                alerts,
                mac,
                paramVersion,
                attributeKv,
                planJson,
                enabled
            )
        }

        override fun newArray(size: Int): Array<SubDevice?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR = Creator()
    }
}
