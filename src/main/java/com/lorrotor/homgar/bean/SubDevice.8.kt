package com.lorrotor.homgar.bean

import android.os.Parcelable
import app.text.DpCodec
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.utils.GlobalModelUtils
import kotlinx.parcelize.Parcelize

@Parcelize
data class SubDevice(
    var portNumber: Int?,
    var param: String,
    var model: String,
    val modelCode: Int,
    var portDescribe: String?,
    var attributeKv: ArrayList<DeviceAttribute>? = null,

    ):Parcelable{

    fun isSupportFlow():Boolean{
        // With no attributes reported, flow is treated as unsupported.
        if (attributeKv == null) return false
        // dpType 3、dpCode 12 的属性值为1时支持流量
        val flowStatus = GlobalModelUtils.findModelByModelCode(modelCode)
            ?.dpList?.find { dp -> dp.dpType == 3 && dp.dpCode == 12 }?.let {
                // Attribute ids are stored as strings, so the dp id is compared in its string
                // form.
                attributeKv?.find { data -> data.dp_id == it.dpId.toString() }?.value
            }
        if (flowStatus.isNullOrEmpty()) return false
        // The attribute value is hex, and only a value of exactly 1 means flow is supported.
        return flowStatus.toInt(16) == 1
    }

    fun needComplete021Param(): Boolean{
        if (getSupportSensorSoilType()) {
            if (param.isNullOrEmpty()) {
                return true
            }
            val paramList = this.param.split(",")
            return if (paramList.size >= 2) {
                // A second comma field shorter than 24 characters counts as incomplete.
                paramList[1].length < 24
            } else {
                true
            }
        }
        return false
    }

    fun set406PlanParam(list: ArrayList<MultiZonePlanBean>){
        try {
            if (param.length > 0) {
                // Commas in the plan string become "/" so the whole plan fits into one dp value.
                val replace = MultiZonePlanBean.getDpParamByPlans(list).replace(",", "/")
                // 以dp方式解析
                val dpModel = DpCodec.findDpModel(modelCode, 0x15, 0)
                // If there is no dp for this model, param is left unchanged.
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
    fun set801PlanParam(list: ArrayList<MultiZonePlanBean>){
        try {
            if (param.length > 0) {
                val strings = param.split("|")
                val mutableList = ArrayList<String>()
                strings.toCollection(mutableList)
                val replace = MultiZonePlanBean.getParamByPlans(list)
                // At least three '|' fields are produced, and index 2 is always the plan. For
                // example, "a|b" becomes "a|b|<plans>" and "a" becomes "a||<plans>". Fields after
                // index 2 are kept.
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
                portDescribe?.split("|") as ArrayList<String>
            }
            if (strings.isNotEmpty()){
                // An index past the stored slots is ignored. The description is still rebuilt
                // below.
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

    fun setFLowMeterWarningDuration(value:Int){
        // Pads to two hex digits, e.g. 5 becomes "05" and 200 becomes "c8". Values above 255 give
        // more digits and shift the fields after them.
        val durationHex = if (value < 0x10){
            "0${value.toString(16)}"
        }else{
            value.toString(16)
        }
        val strings = this.param.split(",").toMutableList()
        if (strings.size > 1){ //有预警值
            if (strings[1].length >= 2){ //有预警值参数需分割
                // Keeps everything after the first two hex digits (the warning value) and swaps in
                // the new two-digit duration.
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

    fun setFlowMeterCorrection(value:Int){
        // Only the low byte is kept, e.g. 300 becomes "2c" and -1 becomes "ff", so the field stays
        // two hex digits wide.
        val corStr   = value.and(0x00000000000000ff).toString(16).padStart(2, '0')
        val strings  = this.param.split(",").toMutableList()
        if (strings.isNotEmpty()){
            if (strings[0].length >= 2){
                // The first field holds a correction byte and then a pressure factor byte. This
                // replaces the first byte only.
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
    fun setFlowMeterPressureFactor(value:Int){
        val pressureFactorStr = value.and(0x00000000000000ff).toString(16).padStart(2, '0')
        val strings = this.param.split(",").toMutableList()
        if (strings.isNotEmpty()){
            if (strings[0].length >= 2){
                // Replaces the second byte of the first field and keeps the correction byte.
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
    fun setFlowMeterWarningValue(value:Int){
        // Swaps the two low bytes so the value is written low byte first, e.g. 0x1234 becomes
        // 0x3412 and is stored as "3412". Only 0..0xFFFF round-trips as expected.
        val valueHex = (value shl 8) or (value shr 8)
        val valueStr = valueHex.and(0x000000000000ffff).toString(16).padStart(4, '0')
        val strings = this.param.split(",").toMutableList()
        if (strings.size > 1){ //有预警时间
            if (strings[1].length >= 2){ //有预警值参数需分割
                // The second field holds two hex digits of warning duration and then four of
                // warning value. Only the value part is replaced here.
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
        // These devices store the flag as a per-port dp value instead of comma fields.
        if (Business.isBleDevice(pcode,modelCode)) {
            val dpModel = DpCodec.findDpModel(modelCode, 0x11, port)
            if (dpModel != null) {
                val map = DpCodec.parseParams(this.param)
                map[dpModel.dpId.toString()] = lowHumIrrParam
                this.param = DpCodec.buildDpParams(modelCode, map, 0)
            }
            return
        }
        if (isNewParam()){
            if (portNumber == 1){
                if (param.length > 0) {
                    val strings = param.split(",")
                    // Single port: field index 2 is the flag, and at least three fields are kept.
                    // For example, "a,b" becomes "a,b,<flag>".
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
                    // A port beyond the number of '|' groups changes nothing, but param is still
                    // re-joined.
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
            if (portNumber == 1){
                if (param.length > 0){
                    // Older layout: everything after the first comma is folded into one "/"-joined
                    // value. For example, "a,b,c" becomes "a,b/c,<flag>," and "a" becomes
                    // "a,/,<flag>,".
                    val split = param.split(",", limit = 2)
                    val value1 = if (split.size > 1){
                        split[1].replace(",","/")
                    }else{
                        "/"
                    }
                    // The value must contain "/" so it stays one field, e.g. "b" becomes "b/".
                    val value = if (!value1.contains("/")) "$value1/" else value1
                    param = split[0] + "," + value + "," + lowHumIrrParam
                    param = "$param,"
                }
            }else {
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
                                // Other ports get an empty flag slot, e.g. "x,y" becomes "x,y,,",
                                // while a port without a second field becomes "x,/,".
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
}
