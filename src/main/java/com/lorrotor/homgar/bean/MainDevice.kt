/*
 * Holds one device record whose settings live in the single `param` string, with getters and
 * setters that read or rewrite one section of it for a given 1-based port. There are two
 * encodings. Devices that Business.isBleDevice accepts keep a dp map in `param`, which DpCodec
 * parses and rebuilds. Other devices keep '|'-separated port segments (when portNumber isn't 1),
 * and each segment is split on ',' into the port param at [0] and a plan list at [1], where '/'
 * stands in for ','. The next-plan-time methods read plans through getPlanParamByPort and port
 * settings through getPortParamByPort. They search forward day by day from a start date and format
 * the earliest run. writeToParcel and CREATOR must keep the same field order.
 */
package com.lorrotor.homgar.bean

import android.os.Parcel
import android.os.Parcelable

import app.text.DpCodec

import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.constant.ProductModel
import com.lorrotor.homgar.utils.GlobalModelUtils

/**
 * As a data class, its copy(), equals(), hashCode() and componentN() use only these constructor
 * properties. The properties declared in the body are left out of those.
 */
data class MainDevice(
    var mid: String,
    var hid: String,
    var did: String,
    var iotId: String,
    var productKey: String,
    var deviceName: String,
    var mac: String?,
    var enabled: Int?,
    var function: String?,
    var model: String,
    var displayModel: String? = "",
    var pcode: Int,
    var modelCode: Int,
    var name: String,
    var recich: Int = 1,
    var param: String,
    var style: String,
    var createTime: Long,
    var portNumber: Int? = 1,
    var alerts: ArrayList<WarningTextBean> = arrayListOf()
) : Parcelable {

    /**
     * Read only by supportFlow. When this is null, the flow check keeps its model-code default.
     * Like the other body properties, it isn't written by writeToParcel, so a parcelled copy loses
     * it.
     */
    var attributeKv: ArrayList<DeviceAttribute>? = null
    /**
     * When this is null, getAddrs returns an empty array, and setSubDevice and removeSubDevice do
     * nothing.
     */
    var subDevices: ArrayList<SubDevice>? = null
    var soft1Ver: String? = ""
    var softVer: String? = ""
    var planJson: String? = ""
    var portDescribe: String? = ""
    var paramVersion: Long? = 0
    var mac1: String? = ""
    /** The customer_model column (displayModel), under the name the device screens read. */
    val customerModel: String? get() = displayModel

    /**
     * Parcelable gateway description. The two nullable counts are written as a presence flag (0 or
     * 1), followed by the value only when the flag is 1.
     */
    class GatewayProperty(
        var model: String,  //网关型号
        var childMax: Int,  //子设备数量
        var RF: Int = 3,//射频频率
        var sensorNum: Int? = null,
        var controllerNum: Int? = null
    ) : Parcelable {

        /**
         * The write order here (model, childMax, RF, then each flag/value pair) must match the
         * read order in createFromParcel.
         */
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(model)
            parcel.writeInt(childMax)
            parcel.writeInt(RF)
            // Writing 0 with no value lets the reader tell null apart from a real 0 count.
            if (sensorNum == null) {
                parcel.writeInt(0)
            } else {
                parcel.writeInt(1)
                parcel.writeInt(sensorNum!!)
            }
            if (controllerNum == null) {
                parcel.writeInt(0)
            } else {
                parcel.writeInt(1)
                parcel.writeInt(controllerNum!!)
            }
        }

        override fun describeContents(): Int {
            return 0
        }

        companion object CREATOR : Parcelable.Creator<GatewayProperty> {
            /**
             * Reads fields in the order writeToParcel wrote them. Each nullable count reads its
             * flag first and reads the value only when the flag isn't 0.
             */
            override fun createFromParcel(parcel: Parcel): GatewayProperty {
                return GatewayProperty(
                    parcel.readString()!!,
                    parcel.readInt(),
                    parcel.readInt(),
                    if (parcel.readInt() == 0) {
                        null
                    } else {
                        parcel.readInt()
                    },
                    if (parcel.readInt() == 0) {
                        null
                    } else {
                        parcel.readInt()
                    }
                )
            }

            override fun newArray(size: Int): Array<GatewayProperty?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * For a single-port device, the whole portDescribe is the label. Otherwise it is split on '|'
     * and the 1-based index picks a segment. For example, "Front|Back" gives "Back" for index 2
     * and "" for index 3. A null portNumber takes the multi-port branch.
     */
    private fun getDescByPort(index: Int): String {
        if (portNumber == 1) {
            return if (portDescribe.isNullOrEmpty().not()) {
                portDescribe!!
            } else {
                ""
            }
        } else {
            return if (portDescribe.isNullOrEmpty().not()) {
                portDescribe!!.split("|").let {
                    if (it.size >= index) {
                        it[index - 1]
                    } else {
                        ""
                    }
                }
            } else {
                ""
            }
        }
    }

    /**
     * An empty description falls back to the device name. This also covers an empty segment, such
     * as index 2 of "A||C".
     */
    fun getDisplayName(index: Int): String {
        val desc = getDescByPort(index)
        return if (desc.isEmpty()) name
        else desc
    }

    /**
     * Dp-encoded devices get the whole param back, because the per-port value is chosen later by a
     * dp lookup with the port index. For other multi-port devices, this returns the index-1
     * segment of the '|' split, or "" when the index is beyond the segment count.
     */
    private fun getParamByPort(index: Int): String {
        if (Business.isBleDevice(pcode, modelCode)) {
            return param
        } else {
            if (portNumber == 1) {
                return param
            } else {
                return if (param.isNotEmpty()) {
                    param.split("|").let {
                        if (it.size >= index) {
                            it[index - 1]
                        } else {
                            ""
                        }
                    }
                } else {
                    ""
                }
            }
        }
    }

    /**
     * 返回下个计划执行时间 yyyy/MM/dd HH:mm
     */
    fun getPumpNextPlanTime(index: Int): String {
        // Supplies the current T4Date time stamp as the lower bound for the search.
        return getPumpNextPlanTimeNew(index, T4Date.getT4DateCurrentTime().timeStamp)
    }

    /**
     * 返回下个计划执行时间 yyyy/MM/dd HH:mm
     */
    fun getNextPlanTime(index: Int): String {
        // Same as getPumpNextPlanTime, but uses the controller-port variant, which has no pump
        // mode sorting.
        return getPortNextPlanTimeNew(index, T4Date.getT4DateCurrentTime().timeStamp)
    }

    /**
     * 计划集合
     */
    fun getPlanParamByPort(index: Int): String {
        // Dp devices look up the dp model for code 11 on this port, take its value from the parsed
        // map, and turn '/' back into ','. Other devices take field [1] of the ','-split segment.
        // For example, "A,P1/P2/" gives "P1,P2,". A stored "/" becomes ",", which stands for no
        // plans, so "" is returned.
        var param = getParamByPort(index)
        if (param.isNotEmpty()) {
            if (Business.isBleDevice(pcode, modelCode)) {
                val planDP = DpCodec.findDpModel(modelCode, 11, index)
                return if (planDP != null) {
                    val dpMap = DpCodec.parseParams(param)
                    dpMap[planDP.dpId.toString()]?.replace("/", ",") ?: ""
                } else {
                    ""
                }
            } else {
                val array = param.split(",")
                if (array.size > 1) {
                    var tmpPlanParam = array[1].replace("/", ",")
                    if (tmpPlanParam != ",") {
                        return tmpPlanParam
                    }
                }
            }
        }
        return ""
    }

    /**
     * Inverse of getPlanParamByPort: the ',' separators are stored as '/'. For dp devices, only
     * the code-11 dp is replaced and the whole param is rebuilt. If that dp model isn't found,
     * param is left unchanged.
     */
    fun setPlanParamByPort(planParams: String, index: Int) {
        if (Business.isBleDevice(pcode, modelCode)) {
            val tmpParam = planParams.replace(",", "/")
            val planDP = DpCodec.findDpModel(modelCode, 11, index)
            if (planDP != null) {
                val dpMap = DpCodec.parseParams(param)
                dpMap[planDP.dpId.toString()] = tmpParam
                param = DpCodec.buildDpParams(modelCode, dpMap, 0)
            }
            return
        }
        // Non-dp encoding: the plan list always ends with '/', and an empty list is stored as a
        // lone "/", which getPlanParamByPort reads back as "".
        var tmpParam = "/"
        if (planParams.isNotEmpty()) {
            tmpParam = planParams.replace(",", "/")
            if (!tmpParam.endsWith("/")) {
                tmpParam = tmpParam + '/'
            }
        }
        // Rewrites field [1] of segment index-1 only. Example: param "X,/|Y,P1/" with planParams
        // "Q1,Q2" at index 1 becomes "X,Q1/Q2/|Y,P1/|"… more precisely "X,Q1/Q2/|Y,P1/". A segment
        // with no ',' gets no plan field added.
        if (portNumber != 1) {
            var changeParam = ""
            if (param.isNotEmpty()) {
                param.split("|").let { arr ->
                    val tmpArray = ArrayList(arr)
                    // When index is beyond the segment count, the segments are rejoined unchanged.
                    if (tmpArray.size >= index)
                        tmpArray[index - 1].split(",").let { paramArray ->
                            val paramList = ArrayList(paramArray)
                            if (paramList.size > 1) {
                                paramList[1] = tmpParam
                            }
                            tmpArray[index - 1] = ""
                            paramList.forEachIndexed { index1, s ->
                                tmpArray[index - 1] += s
                                if (index1 != paramList.size - 1) {
                                    tmpArray[index - 1] += ","
                                }
                            }
                        }
                    changeParam = ""
                    tmpArray.forEachIndexed { index, it ->
                        changeParam += if (index != tmpArray.size - 1) {
                            it + '|'
                        } else {
                            it
                        }
                    }

                }
                // Assigned only when param was non-empty. An empty param stays empty, so a plan
                // can't be set before some port data exists.
                this.param = changeParam
            }

        } else {
            // Single-port form: the same field-[1] replacement on the whole param. A param without
            // ',' is rewritten unchanged.
            if (param.isNotEmpty()) {
                val arrayList = ArrayList(param.split(","))
                if (arrayList.size > 1) {
                    arrayList[1] = tmpParam
                }
                var changeParam = ""
                arrayList.forEachIndexed { index, s ->
                    changeParam += s
                    if (index != arrayList.size - 1) {
                        changeParam += ","
                    }
                }
                this.param = changeParam
            }
        }
    }

    /**
     * Dp devices read the dp for code 16 when the model is PORT_RESULT_16_MODEL, otherwise the dp
     * for code 15. A missing dp model or key gives "". Other devices take the text before the
     * first ',', so "A,P1/" gives "A".
     */
    fun getPortParamByPort(index: Int): String {
        var param = getParamByPort(index)

        if (param.isNotEmpty()) {
            if (Business.isBleDevice(pcode, modelCode)) {
                val dpMap = DpCodec.parseParams(param)
                val resultDP = if (modelCode == ProductModel.PORT_RESULT_16_MODEL.modelCode) {
                    DpCodec.findDpModel(modelCode, 16, index)
                } else {
                    DpCodec.findDpModel(modelCode, 15, index)
                }
                return resultDP?.let { dpMap[resultDP.dpId.toString()] } ?: ""
            } else {
                return param.split(",", limit = 2)[0]
            }
        }
        return ""
    }

    /**
     * This branch is chosen by isNormalDpDevice, not isBleDevice. Here portParam is itself
     * dp-encoded: its entries overwrite same-key entries in the current map, keys not in portParam
     * are kept, and param is rebuilt.
     */
    fun setPortParamByPort(portParam: String, index: Int) {
        if (Business.isNormalDpDevice(pcode, modelCode)) {
            val dpMap = DpCodec.parseParams(param)
            val newMap = DpCodec.parseParams(portParam)
            for (entry in newMap) {
                dpMap[entry.key] = entry.value
            }
            param = DpCodec.buildDpParams(modelCode, dpMap, 0)
            return
        }

        // limit = 2 keeps everything after the first ',' as one piece, so the plan field survives.
        // For example, "A,P1/" with "B" becomes "B,P1/".
        if (portNumber == 1) {
            if (param.isEmpty()) {
                param = portParam
                return
            } else {
                val array = param.split(",", limit = 2).toCollection(ArrayList())
                array[0] = portParam
                param = if (array.size == 1) array[0] else "${array[0]},${array[1]}"
                return
            }

        } else {
            // Same replacement inside segment index-1. An out-of-range index leaves param as it
            // was.
            if (param.isNotEmpty()) {
                val array = ArrayList(param.split("|"))
                if (array.size >= index) {
                    val array2 = array[index - 1].split(",", limit = 2).toCollection(ArrayList())
                    array2[0] = portParam
                    array[index - 1] =
                        if (array2.size == 1) array2[0] else "${array2[0]},${array2[1]}"
                }
                var changeParam = ""
                array.forEachIndexed { index, s ->
                    changeParam += if (index != array.size - 1) {
                        s + '|'
                    } else {
                        s
                    }
                }
                this.param = changeParam
            } else {
                // With no data yet, this builds portNumber segments and fills only index-1. For
                // example, portNumber 3, index 2 and "B" give "|B|". A null portNumber counts as 0
                // and gives "".
                var temp = ""
                val count = portNumber ?: 0
                for (i in 0..<count) {
                    var s = if (i == index - 1) {
                        portParam
                    } else {
                        ""
                    }
                    if (i != count - 1) {
                        s += '|'
                    }
                    temp += s
                }
                param = temp

            }

        }

    }

    /**
     * 返回下个计划执行时间 yyyy/MM/dd HH:mm
     */
    fun getPortNextPlanTimeNew(index: Int, currentTime: Long): String {
        // currentTime is in the unit of T4Date.timeStamp and is the earliest allowed start. The
        // result is "yyyy/MM/dd HH:mm", or "" when the plans can't be parsed or no plan qualifies.
        var nextPlanTime = ""
        //----------------------------------------------------组装可以执行的模式
        val param = getPlanParamByPort(index)
        // This path always parses with is4G = true, whatever the device type.
        val mPlans =
            PlanBeanNew.getPlansByParam(param, port = index, is4G = true)
                ?: return nextPlanTime //模式计划
        val mMultiCirclePlans: ArrayList<PlanBeanNew> = arrayListOf() //多轮计划
        val mIntervalPlans: ArrayList<PlanBeanNew> = arrayListOf() //间隔计划
        // Disabled plans are dropped. A repeat-mode-4 plan counts only if at least one repeatDay
        // is checked. Modes 5 and 6 need a start date, so they go to the interval list. Every
        // other mode is tried day by day.
        for (mPlan in mPlans) {
            if (!mPlan.isTakeOn) {
                continue
            }
            when (mPlan.repeatMode) {
                4 -> {//多轮计划
                    for (isChecked in mPlan.repeatDay) {
                        if (isChecked == true) {
                            mMultiCirclePlans.add(mPlan)
                            break
                        }
                    }
                }

                5, 6 -> {//间隔循环 间隔开关
                    mIntervalPlans.add(mPlan)
                }

                else -> {
                    mMultiCirclePlans.add(mPlan)
                }

            }
        }
        if (mMultiCirclePlans.size > 0 || mIntervalPlans.size > 0) {//计划有效
            //-----------------------------------------获取起始执行时间
            //根据通道参数计算出起始执行时间
            val portParam = getPortParamByPort(index)
            // When the port's rain-delay date is open, the search starts there instead of now.
            val rainDelayDate =
                ControllerPortParam.getDpParam(portParam, modelCode, port = index)?.rainDelayDate

            val isDelayEnable =
                rainDelayDate != null && rainDelayDate.isOpen
            var startDate: T4Date = if (isDelayEnable) {
                rainDelayDate!! //雨天顺延开启时
            } else {
                T4Date.getT4DateCurrentTime()
            }
            // Keeps the start from falling before currentTime. currentTime is multiplied by 1000
            // because getTimeByTimeStamp is given milliseconds here.
            if (startDate.timeStamp < currentTime) {
                startDate = T4Date.getTimeByTimeStamp(currentTime * 1000)
            }
            // Copied before the day loop below moves startDate, so interval plans see both the
            // original start and the day found for the daily plans.
            val intervalStartDate = startDate.copy()


            //---------------------1，先获取多轮计划
            var sPlans =
                arrayListOf<PlanBeanNew>()  //为了不改变计划原始顺序
            if (mMultiCirclePlans.isNotEmpty()) {
                // Walks forward one day at a time from startDate until at least one daily plan can
                // run. All plans that can run on that day are kept, in their original order.
                while (sPlans.size == 0) {
                    for (mPlan in mMultiCirclePlans) {
                        if (mPlan.canExecute(startDate)) {
                            sPlans.add(mPlan)
                        }
                    }
                    if (sPlans.size == 0) {//找了一天无适合计划
                        startDate = T4Date.getNextDateByTimeStamp(startDate.dayTimeStamp)
                    }

                }
            }
            //---------------------2，再获取间隔循环等需要判断初始时间的计划
            if (mIntervalPlans.isNotEmpty()) {
                for (mPlan in mIntervalPlans) {

                    val isHaveMultiCirclePlan = sPlans.isNotEmpty()
                    // The callback's code decides the merge. 0 adds this plan to the day already
                    // chosen. 1 discards the chosen plans, keeps only this one, and moves
                    // startDate to its date. Any other code leaves both unchanged.
                    mPlan.getIntervalNextDay(
                        intervalStartDate,
                        startDate,
                        isHaveMultiCirclePlan
                    ) { it, planDate ->
                        when (it) {
                            0 -> {// 有下次执行时间
                                sPlans.add(mPlan)
                            }

                            1 -> {//重置 计划 或 时间
                                sPlans.clear()
                                sPlans.add(mPlan)
                                startDate = planDate
                            }

                            else -> {//无效

                            }
                        }
                    }
                }
            }
            if (sPlans.isEmpty()) {
                return nextPlanTime
            }
            //-----------------------------------------获取最近执行的时间
            var nextPlan = PlanBeanNew(port = index)
            // Picks the smallest hour*60+minute among the plans. The strict '<' keeps the earlier
            // plan in list order on a tie. For example, 07:30 and 06:45 give 06:45.
            sPlans.forEachIndexed { index, plan ->
                if (index == 0) {
                    nextPlan = plan
                } else if (plan.hour * 60 + plan.minute < nextPlan.hour * 60 + nextPlan.minute) { //比较时间 小的顺序下
                    nextPlan = plan
                }
            }
            // The date comes from startDate and the time from the chosen plan, with month, day,
            // hour and minute zero-padded. For example, month 3 and minute 5 become "03" and "05".
            val format = "${startDate.year}/${
                if (startDate.month < 10) "0" + startDate.month else startDate.month
            }" +
                    "/${
                        if (startDate.date < 10) "0" + startDate.date else startDate.date
                    }" +
                    " ${if (nextPlan.hour < 10) "0" + nextPlan.hour else nextPlan.hour}" +
                    ":${
                        if (nextPlan.minute < 10) "0" + nextPlan.minute else nextPlan.minute
                    }"
            nextPlanTime = format
        }
        return nextPlanTime
    }

    /**
     * 返回下个计划执行时间 yyyy/MM/dd HH:mm
     */
    fun getPumpNextPlanTimeNew(index: Int, currentTime: Long): String {
        var nextPlanTime = ""
        //----------------------------------------------------组装可以执行的模式
        val param = getPlanParamByPort(index)
        // Unlike the port variant, is4G follows the device type here.
        val isHB = Business.isBleDevice(pcode, modelCode)
        val mPlans =
            PlanBeanNew.getPlansByParam(param, port = index, is4G = isHB) ?: return nextPlanTime //模式计划
        val mModePlans: ArrayList<PlanBeanNew> = arrayListOf() //按模式分拣出的计划
        val mMultiCirclePlans: ArrayList<PlanBeanNew> = arrayListOf() //多轮计划
        val mCycleIntervalPlans: ArrayList<PlanBeanNew> = arrayListOf() //循环间隔
        var mode = 0
        var isMonitor = false
        //-----------------分拣计划
        if (mPlans[0] != null) {
            mode = mPlans[0].mode
            when (mode) {
                0 -> {
                    isMonitor = false
                }

                // Mode 1 uses only the first plan. It counts when its effectiveDate's
                // d2ParamByDate is above 0 (a null date counts as 0) and its repeatMode isn't 0.
                // The elvis operator binds before '>'.
                1 -> {
                    //监控计划
                    if (mPlans.size > 0) {
                        mModePlans.add(mPlans[0])
                    }
                    if (mModePlans[0].effectiveDate?.d2ParamByDate ?: 0 > 0 && mModePlans[0].repeatMode != 0) {
                        isMonitor = true
                    } else {
                        isMonitor = false
                    }
                }

                // Mode 2 uses every plan after the first, so the first entry only carries the
                // mode.
                2 -> {
                    //系列模式
                    for (i in mPlans.indices) {
                        if (i == 0) {
                            continue
                        }
                        mModePlans.add(mPlans[i])
                    }
                    isMonitor = true
                }
            }
        } else {
            isMonitor = false
        }
        if (isMonitor) {
            // Mode-1 plans skip the isTakeOn and repeatDay checks. Only repeatMode 5 is treated as
            // interval.
            if (mode == 1) {
                for (mPlan in mModePlans) {
                    if (mPlan.repeatMode == 5) {
                        mCycleIntervalPlans.add(mPlan)
                    } else {
                        mMultiCirclePlans.add(mPlan)
                    }
                }
            } else {
                // Mode 2 filters like the port variant, except that repeatMode 6 falls into the
                // daily list and gets its time recomputed further down.
                for (mPlan in mModePlans) {
                    if (!mPlan.isTakeOn) {
                        continue
                    }
                    when (mPlan.repeatMode) {
                        4 -> {//多轮计划
                            for (isChecked in mPlan.repeatDay) {
                                if (isChecked == true) {
                                    mMultiCirclePlans.add(mPlan)
                                    break
                                }
                            }
                        }
                        5 -> {//间隔循环
                            mCycleIntervalPlans.add(mPlan)
                        }
                        else -> {
                            mMultiCirclePlans.add(mPlan)
                        }
                    }
                }
            }
        }

        if (mMultiCirclePlans.size > 0 || mCycleIntervalPlans.size > 0) {//计划有效
            //-----------------------------------------获取起始执行时间
            //根据通道参数计算出起始执行时间
            val pumpParam = Business.getMainDevice(mid)
            val tmpPumpParam = pumpParam?.let {
                PumpParam.getPumpPortParam(it.getPortParamByPort(index), it.modelCode, port = index)
            }
            var startDate =
                tmpPumpParam?.rainDelayDate ?: T4Date.getT4DateCurrentTime()

            // The rain-delay date is used only when it is open. Otherwise the start falls back to
            // now, and after that both fall under the currentTime clamp.
            val isDelayEnable =
                tmpPumpParam != null && tmpPumpParam.rainDelayDate.isOpen
            if (!isDelayEnable) {
                startDate = T4Date.getT4DateCurrentTime() //雨天顺延未开启时
            }
            if (startDate.timeStamp < currentTime) {
                startDate = T4Date.getTimeByTimeStamp(currentTime * 1000)
            }
            val intervalStartDate = startDate.copy()

            //---------------------1，先获取多轮计划
            var sPlans =
                arrayListOf<PlanBeanNew>()  //为了不改变计划原始顺序
            if (mMultiCirclePlans.isNotEmpty()) {
                while (sPlans.size == 0) {
                    for (mPlan in mMultiCirclePlans) {
                        if (mPlan.canExecute(startDate)) {
                            sPlans.add(mPlan)
                        }
                    }
                    if (sPlans.size == 0) {//找了一天无适合计划
                        startDate = T4Date.getNextDateByTimeStamp(startDate.dayTimeStamp)
                    }
                }
            }

            //---------------------2，再获取间隔循环等需要判断初始时间的计划
            if (mCycleIntervalPlans.isNotEmpty()) {
                for (mPlan in mCycleIntervalPlans) {
                    if (mPlan.repeatMode == 5) {
                        val isHaveMultiCirclePlan = sPlans.isNotEmpty()
                        mPlan.getIntervalNextDay(
                            intervalStartDate,
                            startDate,
                            isHaveMultiCirclePlan
                        ) { it, planDate ->
                            when (it) {
                                0 -> {// 有下次执行时间
                                    sPlans.add(mPlan)
                                }
                                1 -> {//重置 计划 或 时间
                                    sPlans.clear()
                                    sPlans.add(mPlan)
                                    startDate = planDate
                                }
                                else -> {//无效
                                }
                            }
                        }
                    }
                }
            }

            if (sPlans.isEmpty()) {
                return nextPlanTime
            }
            //-----------------------------------------获取最近执行的时间
            var nextPlan = PlanBeanNew(port = index)
            var nextPlanNextDay = false
            // repeatMode-6 plans have hour and minute overwritten on the plan objects themselves.
            // Those objects are created by getPlansByParam on each call.
            sPlans.forEachIndexed { index, plan ->
                var planNextDay = false
                if (plan.repeatMode == 6) {  //间隔监控模式
                    // 生效时间（分钟）
                    val tempData = plan.effectiveDate?.copy()?.run {
                        hour = plan.hour
                        minute = plan.minute
                        timeStampInMillis / 60000
                    } ?: 0L
                    // intervalNum is taken as hours.
                    val intervalMinutes = plan.intervalNum * 60
                    // 起始日期次日零点（分钟）
                    val currentTemp = startDate.copy().run {
                        hour = 0
                        minute = 0
                        date = date + 1
                        timeStamp / 60
                    }
                    val temp = currentTemp - tempData
                    // Gives the minute-of-day of the last run before the midnight after startDate,
                    // with runs every intervalMinutes counted from the effective time. A zero
                    // remainder gives 1440 - intervalMinutes. The loop below then steps back to the
                    // earliest run not before startDate's time. Example: runs every 360 min from 01:00, and
                    // startDate is 10:00 on that day. Then 1380 % 360 = 300, so shj = 1140
                    // (19:00). One step back gives 780 (13:00). The next step, 420, is before 600,
                    // so it stops. An intervalNum of 0 makes the modulo throw.
                    val rem = temp % intervalMinutes
                    var shj = (24 * 60) - if (rem == 0L) intervalMinutes.toLong() else rem

                    while (shj - intervalMinutes > 0 && shj - intervalMinutes >= startDate.hour * 60 + startDate.minute) {
                        shj -= intervalMinutes
                    }
                    // No run left on this day: take the first run of the next day.
                    if (shj < startDate.hour * 60 + startDate.minute) {
                        // Moves one interval past the last run of the day, into the next day. For
                        // example, with the last run at 1140 (19:00), an interval of 360, and
                        // startDate at 20:00 (1200), this gives 60 (01:00 the next day).
                        shj += intervalMinutes - 24 * 60
                        planNextDay = true
                    }
                    // Converts the minute of the day back into the plan's hour and minute, which
                    // the comparison and the output format use.
                    val hn = shj.toInt() / 60
                    val mn = shj.toInt() % 60
                    plan.hour = hn
                    plan.minute = mn
                }

                // A next-day run counts as 1440 minutes later, so any same-day run wins over it
                // whatever its clock time.
                if (index == 0) {
                    nextPlan = plan
                    nextPlanNextDay = planNextDay
                } else if (plan.hour * 60 + plan.minute + (if (planNextDay) 24 * 60 else 0) < nextPlan.hour * 60 + nextPlan.minute + (if (nextPlanNextDay) 24 * 60 else 0)) { //比较时间 小的顺序下
                    nextPlan = plan
                    nextPlanNextDay = planNextDay
                }
            }
            // The date moves on only when the chosen run belongs to the next day. The time still
            // comes from nextPlan.
            if (nextPlanNextDay) {
                startDate = T4Date.getNextDateByTimeStamp(startDate.dayTimeStamp)
            }

            val format = "${startDate.year}/${
                if (startDate.month < 10) "0" + startDate.month else startDate.month
            }" + "/${
                if (startDate.date < 10) "0" + startDate.date else startDate.date
            }" + " ${if (nextPlan.hour < 10) "0" + nextPlan.hour else nextPlan.hour}" + ":${
                if (nextPlan.minute < 10) "0" + nextPlan.minute else nextPlan.minute
            }"
            nextPlanTime = format
        }
        return nextPlanTime
    }

    /**
     * 是否支持流量传感器
     */
    fun supportFlow(): Boolean {
        // The default is true for every model except NO_FLOW_DEFAULT_MODEL. The model's dp with
        // type 3 and code 12 can override it when attributeKv holds a non-empty value for that dp
        // id. The value is read as hex: "01" gives true, and any other number, such as "00", gives
        // false.
        val isV =
            modelCode != ProductModel.NO_FLOW_DEFAULT_MODEL.modelCode
        var isSupport = isV
        if (attributeKv != null) {
            GlobalModelUtils.findModelByModelCode(modelCode)?.dpList?.firstOrNull {
                it.dpType == 3 && it.dpCode == 12
            }?.let { dpModel ->
                val attribute =
                    attributeKv?.firstOrNull { attribute -> attribute.dp_id == dpModel.dpId.toString() }
                val value = attribute?.value
                if (value.isNullOrEmpty().not()) {
                    val result = attribute?.value?.toInt(16)
                    isSupport = (result == 1)
                }
            }
        }
        return isSupport
    }

    /**
     * 获取传感器dp数据
     * port 传感器端口
     */
    fun getSensorDPWarningParam(port: Int): String {
        // "00" is returned for non-dp devices, an empty param, a missing code-23 dp model for this
        // port, or a missing key.
        if (param.isEmpty() || !Business.isBleDevice(pcode, modelCode)) {
            return "00"
        }
        val dpModel =
            DpCodec.findDpModel(
                modelCode,
                23,
                port
            ) ?: return "00"
        return DpCodec.parseParams(param)[dpModel.dpId.toString()]
            ?: "00"
    }

    /**
     * 获取预警文案
     */
    fun getWarningTextByCode(code: Int, port: Int = 1): String {
        // When several alerts match the code and port, the last one's text wins. No match gives
        // "".
        return alerts.filter { it.code == code && it.textPort == port }.run {
            var text = ""
            forEach {
                text = it.text
            }
            text
        }
    }

    /**
     * 获取WiFi参数
     */
    val wifiParam: String get() {
        // Reads the dp with code 26 for port 1. A non-dp device, an empty param, or a missing dp
        // or value gives "".
        if (param.isEmpty() || !Business.isBleDevice(pcode, modelCode)) {
            return ""
        }
        val rsSwitch =
            DpCodec.findDpModel(modelCode, 26, 1)
        rsSwitch?.let {
            val dpMap = DpCodec.parseParams(param)
            val dpValue = dpMap[rsSwitch.dpId.toString()]
            return dpValue ?: ""
        }
        return ""
    }

    /**
     * The local modelCode shadows the property, so the property is reached as this.modelCode. The
     * code-2 dp (port 0) is parsed as a decimal Int. A missing dp or value gives 0, and a value
     * that doesn't parse is caught and also gives 0.
     */
    fun getUpgradeModelCode(): Int {
        var modelCode = 0
        if (param.isEmpty() || !Business.isBleDevice(pcode, this.modelCode)) {
            return 0
        }
        val dpModel =
            DpCodec.findDpModel(
                this.modelCode,
                2,
                0
            ) ?: return 0
        try {
            DpCodec.parseParams(param)[dpModel.dpId.toString()]?.let {
                modelCode = it.toInt()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return modelCode
    }

    /**
     * 返回定时开关
     */
    val timingSwitch: Boolean get() {
        // Field [1] of the '|' split of the whole param, whatever portNumber is. Only the number 1
        // is true, and a non-numeric field gives false.
        if (param.isEmpty()) {
            return false
        }
        param.split("|").let {
            return if (it.size > 1) {
                try {
                    val switch = it[1].toInt()
                    switch == 1
                } catch (e: NumberFormatException) {
                    e.printStackTrace()
                    false
                }
            } else {
                false
            }
        }
    }

    /**
     * 设置定时开关
     */
    fun setTimingSwitch(isOpen: Boolean) {
        // Keeps the other '|' fields in place. "A" becomes "A|1", "A|0|T" becomes "A|1|T", and an
        // empty param becomes "|1".
        if (param.isNotEmpty()) {
            val tmp = ArrayList(param.split("|"))
            if (tmp.size > 1) {
                tmp[1] = if (isOpen) "1" else "0"
                var value = ""
                tmp.forEachIndexed { index, s ->
                    value += s
                    if (index != tmp.size - 1) {
                        value += '|'
                    }
                }
                param = value
                return
            } else {
                param = "${tmp[0]}|${if (isOpen) "1" else "0"}"
                return
            }
        }
        param = "|${if (isOpen) "1" else "0"}"
    }

    /**
     * 返回计价估用
     */
    val tariff: TariffBean get() {
        // Field [2] of the '|' split, parsed by TariffBean.gatTariffByParam. Fewer than three
        // fields gives a default TariffBean.
        if (param.isEmpty()) {
            return TariffBean()
        }
        param.split("|").let {
            return if (it.size > 2) {
                val tariffValue = it[2]
                TariffBean.gatTariffByParam(tariffValue)
            } else {
                TariffBean()
            }
        }
    }

    /**
     * 设置计价估用
     */
    fun setTariff(tariffBean: TariffBean) {
        // Pads to three fields so the tariff lands at index 2. "A" becomes "A||T", "A|1" becomes
        // "A|1|T", and "" becomes "||T", where T is the tariff's toParam().
        if (param.isNotEmpty()) {
            val tmp = ArrayList(param.split("|"))
            if (tmp.size > 2) {
                tmp[2] = tariffBean.toParam()
                var value = ""
                tmp.forEachIndexed { index, s ->
                    value += s
                    if (index != tmp.size - 1) {
                        value += '|'
                    }
                }
                param = value
                return
            } else {
                var value = ""
                for (j in 0..2) {
                    value += if (j == 2) {
                        tariffBean.toParam()
                    } else {
                        if (j < tmp.size) {
                            tmp[j] + '|'
                        } else {
                            "|"
                        }
                    }
                }
                param = value
                return
            }
        }
        param = "||${tariffBean.toParam()}"
    }

    /**
     * 获取子设备地址集合
     */
    fun getAddrs(): Array<Int?> {
        // Returns each sub-device's addr in list order. A null or empty list gives an empty array.
        subDevices?.let {
            if (it.isEmpty()) {
                return arrayOfNulls(0)
            }
            val list = arrayOfNulls<Int>(it.size)
            for (j in list.indices) {
                list[j] = -1
            }
            it.forEachIndexed { index, subDevice ->
                list[index] = subDevice.addr
            }
            return list
        }
        return arrayOfNulls(0)
    }

    /**
     * 设置从设备
     */
    fun setSubDevice(subDevice: SubDevice) {
        // Replaces every entry with a matching addr. A sub-device not already listed is not added.
        subDevices?.let {
            for (i in it.indices) {
                if (subDevice.addr == it[i].addr) {
                    it[i] = subDevice
                }
            }
        }
    }

    /**
     * 移除从设备
     */
    fun removeSubDevice(tempMID: String, addr: Int) {
        // Does nothing for a different mid. Otherwise it removes every entry with this addr, and
        // i-- keeps the index on the element that shifted into the removed slot.
        if (this.mid != tempMID) {
            return
        }
        subDevices?.let {
            var i = 0
            while (i < it.size) {
                if (it[i].addr == addr) {
                    it.removeAt(i)
                    i--
                }
                i++
            }
        }
    }

    /**
     * Lists only the constructor properties. Body properties such as subDevices and attributeKv
     * are left out.
     */
    override fun toString(): String {
        return "MainDevice(mid=$mid, hid=$hid, did=$did, iotId=$iotId, productKey=$productKey, deviceName=$deviceName, mac=$mac, enabled=$enabled, function=$function, model=$model, displayModel=$displayModel, pcode=$pcode, modelCode=$modelCode, name=$name, recich=$recich, param=$param, style=$style, createTime=$createTime, portNumber=$portNumber, alerts=$alerts)"
    }

    /**
     * The order here must match createFromParcel exactly. Nullable Ints are written as a 0/1 flag
     * plus the value, and alerts as a count followed by each item.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(mid)
        parcel.writeString(hid)
        parcel.writeString(did)
        parcel.writeString(iotId)
        parcel.writeString(productKey)
        parcel.writeString(deviceName)
        parcel.writeString(mac)
        if (enabled == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(enabled!!)
        }
        parcel.writeString(function)
        parcel.writeString(model)
        parcel.writeString(displayModel)
        parcel.writeInt(pcode)
        parcel.writeInt(modelCode)
        parcel.writeString(name)
        parcel.writeInt(recich)
        parcel.writeString(param)
        parcel.writeString(style)
        parcel.writeLong(createTime)
        if (portNumber == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(portNumber!!)
        }
        parcel.writeInt(alerts.size)
        alerts.forEach {
            parcel.writeParcelable(it, flags)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<MainDevice> {
        /**
         * Reads in the writeToParcel order. The '!!' reads assume the non-null fields were written
         * non-null. The alert count decides how many WarningTextBean items are read, using this
         * class's loader.
         */
        override fun createFromParcel(parcel: Parcel): MainDevice {
            return MainDevice(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString(),
                if (parcel.readInt() == 0) {
                    null
                } else {
                    parcel.readInt()
                },
                parcel.readString(),
                parcel.readString()!!,
                parcel.readString(),
                parcel.readInt(),
                parcel.readInt(),
                parcel.readString()!!,
                parcel.readInt(),
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readLong(),
                if (parcel.readInt() == 0) {
                    null
                } else {
                    parcel.readInt()
                },
                arrayListOf<WarningTextBean>().apply {
                    val size = parcel.readInt()
                    for (i in 0..<size) {
                        add(parcel.readParcelable<WarningTextBean>(MainDevice::class.java.classLoader)!!)
                    }
                })
        }

        override fun newArray(size: Int): Array<MainDevice?> {
            return arrayOfNulls(size)
        }
    }
}
