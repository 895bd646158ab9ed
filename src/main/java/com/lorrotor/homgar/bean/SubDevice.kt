package com.lorrotor.homgar.bean

import android.os.Parcelable
import app.text.DpCodec
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.utils.GlobalSoilTypeUtils
import java.util.Calendar
import java.util.TimeZone
import kotlinx.parcelize.Parcelize
import app.dialog.MiscUtils

@Parcelize
open class SubDevice(private var sid      : String,
                var mid      : String?,
                var addr     : Int,
                private var did      : String?,
                var pcode    : Int,
                var modelCode: Int,
                private var name     : String?,
                private var model    : String,
                private var displayModel: String?,
                private var softVer  : String?,
                private var portDescribe: String?,
                var param    : String,
                var style: String?,
                private var function:String?,
                var portNumber  :Int?,
                private var alerts   : ArrayList<WarningTextBean>,
                private var mac         :String?,

                private var paramVersion:Long?,
                private var attributeKv       :ArrayList<DeviceAttribute>?,
                private var planJson    :String?,
                private var enabled : Int?

) : Parcelable {

    open fun complete021Param() {
        if (supportSensorSoilType){
            if (param.isNullOrEmpty()){
                param = "01,"+ GlobalSoilTypeUtils.getSoilTypes()[0].param+",00,00,00"
            }else{
                val params = param.split(",").toMutableList()
                var newParam = ""
                // Always yields exactly five comma-separated fields. Extra fields are dropped and
                // missing ones get defaults, e.g. "01,05" becomes "01,05,00,00,00".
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
                    if (index != 4){
                        newParam += ","
                    }
                }
                param = newParam
            }
        }
    }

    open fun alterV7WeatherStationModule(module: ModuleBean): String{
        val modules = getV7WeatherStationModules()
        for (index in 0 until modules.size){
            val moduleOrigin = modules[index]
            // Replaces only the first module that matches both addr and pCode. With no match the
            // rebuilt string carries the same modules. The result is returned, and this.param is
            // not changed.
            if (moduleOrigin.addr == module.addr && moduleOrigin.pCode == module.pCode){
                modules[index] = module
                break
            }
        }
        val newParam = ModuleBean.getParamByModules(modules)
        return newParam
    }

    open fun deleteWeatherStationModule(addr:Int):String{
        val modules = ModuleBean.getModuleBeansByParam(mid!!,style)
        var finishDelete = false
        // Removes every module with this addr, one per pass, and stops when none is left. This
        // method parses style, while deleteVD201Module parses param.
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

    open fun alterWeatherStationModule(module: ModuleBean):String{
        val modules = getWeatherStationModules()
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

    open fun clear551LikedSensor(needUnlinkSensorAddr: Int){
        if (param.isNotEmpty()) {
            val params = param.split(",").toMutableList()
            // Field 5 holds the linked sensors and is parsed only when it has at least 36
            // characters.
            if (params.size > 5 && params[5].length >= 36){
                val sensorList = LinkedSensor.getLinkedSensorsByParam(params[5])
                // Clears the target sensor. When mid is known, it also clears any sensor whose
                // sub-device is no longer found. Cleared entries keep their slot with addr and
                // icon set to 0.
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

                // Rejoins with commas, so every field except 5 keeps its text and position.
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
                            // Characters 4 and 5 of each plan entry are the zone in hex. Unlinking
                            // writes "00" there, e.g. "0A0B03FF" with zone 3 becomes "0A0B00FF".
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

                    var newParam = ""
                    // Only the section after the first '|' is rewritten. The other sections are
                    // rejoined unchanged.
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
            // A non-hex zone aborts before this.param is assigned, so param stays as it was.
            e.printStackTrace()
        }
    }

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

                // A missing dp model or missing dp key gives "", which fails this length check and
                // returns null.
                if (valueParam.length >= 14){
                    val delayDateParam = valueParam.substring(4, 12)
                    val rainDelayMillis = delayDateParam.toLong(16)
                    // Reads the eight hex digits as a little-endian 32-bit value and swaps the
                    // byte order, e.g. "78563412" becomes 0x12345678. The mask keeps the result
                    // unsigned. The length check asks for 14 characters even though only
                    // characters 4 to 11 are read.
                    val rainDelayTimeStamp = (((((((rainDelayMillis and 0xFF) shl 24) or
                            (((rainDelayMillis shr 8) and 0xFF) shl 16)) or
                            (((rainDelayMillis shr 16) and 0xFF) shl 8)) or
                            (rainDelayMillis shr 24)) and 0xFFFFFFFFL))
                    // A zero timestamp means no rain delay is set.
                    if (rainDelayTimeStamp == 0L) return null
                    return T4Date.getT4DateByParam(rainDelayTimeStamp)
                }
            }
        } catch (exc: NumberFormatException) {
            exc.printStackTrace()
        }
        return null
    }

    open fun get406IrrigationEndTime(): Long? {
        try {
            if(param.isNotEmpty()) {
                val deviceList = Business.getDeviceList()
                // A null mid is looked up as "". An end time is reported only in workMode 1 or 2.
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
        // The panel end time is in seconds. The search starts from whichever is later, the end of
        // the current irrigation or now.
        val irrigationEndTime = ((get406IrrigationEndTime() ?: 0L) * 1000L).let {
            if(it > nowDate){
                it
            }else{
                nowDate
            }
        }
        var lastRunnableDate = T4Date.getTimeByTimeStamp(irrigationEndTime)

        // With no rain delay stored, the search start date stands in as the delay date.
        val rainDelayDate = get406RainDelayDate() ?: lastRunnableDate
        val rainDelayZones = get406RainDelayPort()

        val canExecutePlans = arrayListOf<MultiZonePlanBean>()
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

        var nextPlan : MultiZonePlanBean? = null
        for (plan in canExecutePlans){
            // calculatePlanStartTime must run before portStartTimeInMills is compared. Ties keep
            // the plan that comes first.
            plan.calculatePlanStartTime(lastRunnableDate,rainDelayZones,rainDelayDate)
            if (nextPlan == null || plan.portStartTimeInMills < nextPlan.portStartTimeInMills) {
                nextPlan = plan
            }
        }

        val timezone = Business.mHome?.timeZone
        val calendar = Calendar.getInstance(TimeZone.getTimeZone(timezone)).apply {
            this.timeInMillis = nextPlan?.portStartTimeInMills ?: 0L
        }
        val hour = calendar.get(Calendar.HOUR_OF_DAY)
        val minute = calendar.get(Calendar.MINUTE)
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
        // Builds "yyyy/MM/dd HH:mm" with zero-padded fields. Hour and minute are taken in the
        // home's time zone. Year, month and day come from T4Date as stored.
        return "${lastRunnableDate.year}/${formattedMonth}/${formattedDate} ${formattedHour}:${formattedMinute}"
    }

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

                // '/' separators are turned into ',' before the plans are parsed.
                val planParam = valueParam.replace("/", ",")
                val dpPlans = MultiZonePlanBean.getDpPlansByParam(planParam)
                if (filterZone > 0){
                    var planIndex = 0
                    // The index advances only when a plan is kept, because removeAt shifts the
                    // later plans down.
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
                // A NumberFormatException thrown earlier skips this, so the list comes back empty.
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
        // BLE devices rebuild the port's dp parameters. Otherwise a single-port device returns the
        // whole param, and port is a 1-based index into the '|' sections. A port past the end
        // gives "". Port must be at least 1.
        return if (Business.isBleDevice(pcode,modelCode)){
            val dpParams = DpCodec.parseParams(param)
            DpCodec.buildDpParams(modelCode,dpParams,port)
        }else {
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
        val paramParts = param.split(",").toMutableList()
        var newParamParts = paramParts.toMutableList()
        // Pads with empty fields up to index, e.g. "a,b" with index 3 becomes "a,b,,x". An empty
        // param splits to one empty field, so index 0 overwrites it.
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

    private fun checkDailyConflict(t1Plan: PlanBeanNew, t2Plan: PlanBeanNew, reversed: Boolean): Double {
        val t1StartSeconds = MiscUtils.computeMinuteOffset(t1Plan, 60,(60 * 60) * t1Plan.hour)
        val t2StartSeconds = MiscUtils.computeMinuteOffset(t2Plan, 60,(60 * 60) * t2Plan.hour)
        var t1DeltaSeconds: Double
        var t2DeltaSeconds: Double
        // Each delta is a gap divided by a duration, not a count of seconds. For example, starts
        // at 3600 s and 7200 s with a 1800 s first duration give t1DeltaSeconds 2.0.
        if(t1StartSeconds < t2StartSeconds){
            // t1在t2的左边，t1计划开始时间至t2计划开始时间的间隔即为不冲突时间
            t1DeltaSeconds = (t2StartSeconds - t1StartSeconds).toDouble() / t1Plan.tempDuration
            // Wraps past midnight by adding 86400 seconds. The gap from the later start to the
            // earlier start on the next day is divided by the later plan's duration.
            t2DeltaSeconds = (t1StartSeconds + 86400.0 - t2StartSeconds) / t2Plan.tempDuration//冲突时间要去到0点之后
            // In water-usage mode the ratio collapses to 0.0 below 1.0 and to 5.0 otherwise.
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
        // Returns the wrap-around ratio only when reversed is set and the forward ratio is larger.
        if(t1DeltaSeconds > t2DeltaSeconds && reversed){
            return t2DeltaSeconds
        }else{
            return t1DeltaSeconds
        }
    }

}
