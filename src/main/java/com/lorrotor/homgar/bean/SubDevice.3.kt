package com.lorrotor.homgar.bean

import android.os.Parcelable

import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.constant.ProductModel
import com.lorrotor.homgar.utils.GlobalModelUtils

import app.text.DpCodec

open class SubDevice(
    private var attributeKv: ArrayList<DeviceAttribute>?,
    private var modelCode: Int,
    private var model: String,
    private var softVer: String?,
) : Parcelable {
    // 是否打开总阀 即p1的第一个字节的bit0
    fun getMainValve():Boolean{
        val findDpByPcodeAndDpCode = DpCodec.findDpModel(getModelCode(), 19, 0)
        val p1 = findDpByPcodeAndDpCode?.let {
            DpCodec.parseParams(getParam())[it.dpId.toString()]?.toString()
        } ?: ""

        var p1BeInOpen = false
        // A missing dp or a value shorter than two characters means the valve is reported closed.
        if (p1.length >= 2) {
            try {
                // The first two characters are read as a decimal number and bit 0 decides, e.g.
                // "03" gives open; non-digits leave the result false.
                val p1Data = p1.substring(0, 2).toInt()
                if (p1Data and 0x1 == 0x1) {
                    p1BeInOpen = true
                }
            } catch (_: NumberFormatException) {

            }
        }

        return p1BeInOpen
    }
    fun getMaxSeasonMultiple():Int{
        // Result is the smallest port limit, capped at 500; with no port count only port 1 is
        // checked.
        var maxValue = 500
        for (index in 1..(getPortNumber() ?: 1)){
            getPortMaxSeasonMultiple(index).apply {
                if (maxValue > this){
                    maxValue = this
                }
            }
        }
        return maxValue
    }
    fun getNewLCDLangSupport():Boolean{
        // No matching main device, including a null mid, gives false.
        Business.getMainDevice(getMid() ?: "")?.apply {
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
                        // Patch is compared as text, so "1.1.1011" and "1.1.2" both pass while
                        // "1.1.0999" does not; fewer than three parts or a non-numeric major or
                        // minor gives false.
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
    fun getNewPortParam():Boolean{
        Business.getMainDevice(getMid() ?: "")?.apply {
            val model = GlobalModelUtils.findModelByModelCode(modelCode)
            // An unknown model also lands here, because a null model gives a null size.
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
                            // Port hubs need a version strictly above 1.3.1018; a major above 1 or
                            // a minor above 3 passes without checking the patch.
                            if (varVer[2] > "1018"){
                                return true
                            }
                        }
                    }catch (e:NumberFormatException){
                        e.printStackTrace()
                    }
                    return false
                }else{
                    // Models without default sub-devices that are not port hubs always use the new
                    // port parameters.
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
                        // This case needs a version strictly above 1.1.1024, also compared as
                        // text; exactly "1.1.1024" gives false.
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
    fun getNextTimerTime(timerMode: Int,port:Int):String{
        val timerBeanList = TimerBean.getTimersByParam(getTimerParamByPort(port),port)
        if (timerBeanList != null){
            val canTakeOpenBeanList = ArrayList<TimerBean>()
            timerBeanList.forEach {
                if (it.isTakeOn && it.mode == timerMode){
                    // Repeating timers are always candidates; one-shot timers only while canTakeOn
                    // allows.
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

                // Walks forward one day at a time from now until at least one timer can run on
                // that day.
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
                // Keeps the earliest hour:minute on that day; on a tie the first in list order
                // wins.
                nextTimerBeanList.forEachIndexed { index, it ->
                    if (index == 0){
                        atTimerBean = it
                    }else if (it.hour * 60 + it.minute < atTimerBean.hour * 60 + atTimerBean.minute){
                        atTimerBean = it
                    }
                }
                // Zero-pads to two digits, e.g. month 3 becomes "03", giving "2024/03/05 07:09".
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
        val currentParam = getParamByPort(port)
        return if (currentParam.isNotEmpty()){
            if (Business.isBleDevice(getPcode(),getModelCode())){
                val planDp = DpCodec.findDpModel(getModelCode(),11,port)
                planDp?.let {
                    DpCodec.parseParams(currentParam)[it.dpId.toString()]?.toString()
                }?.replace("/",",") ?: ""
            }else{
                if (!isNewParam()){
                    // Older parameters keep everything after the first comma unchanged.
                    val split = currentParam.split(",",limit = 2)
                    if (split.size > 1) split[1] else ""
                }else{
                    val split = currentParam.split(",")
                    val lastValue = if (split.size > 1){
                        split[1].replace("/",",")
                    }else{
                        ""
                    }
                    // A plan field of just "/" becomes "," after the replace, which counts as no
                    // plan.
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
    fun getPoolModelCode():Int{
        var tankMinute = 0
        if (getAttributeKv() != null){
            val deviceModel = GlobalModelUtils.findModelByModelCode(getModelCode())
            val poolTankDp = deviceModel?.dpList?.firstOrNull { it.dpType == 3 && it.dpCode == 14  }

            if (poolTankDp != null){
                val currentPoolTank = getAttributeKv()?.firstOrNull { it.dp_id == poolTankDp.dpId.toString() }
                if (currentPoolTank != null && (currentPoolTank.value?.length
                        ?: 0) > 0){
                    // 属性值为十六进制
                    tankMinute = currentPoolTank.value?.toInt(16) ?: 0
                }
            }
        }
        return tankMinute
    }
}
