package com.lorrotor.homgar.bean

import app.data.store.LocalDataStore
import app.text.DpCodec
import util.Logger
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.utils.GlobalModelUtils
import lj.b_2

class DeviceStatus {
    private val lock = Any()

    private var updateTime = HashMap<String,Long>()
    private var MID = ""

    private var softVer = ""

    private var timeDiff : Long = 0

    private val map: HashMap<String,String> = hashMapOf()


    /**
     * Reads the field named by the zero-padded id, so 5 reads "D05" and 12 reads "D12"; addresses
     * above 40 give an empty string without reflection. A name with no declared field makes
     * getDeclaredField throw NoSuchFieldException.
     */
    fun getParam(i : Int): String {
        if(i > 40){
            return ""
        }
        val id = if(i < 10){
            "D0$i"
        }else{
            "D$i"
        }
        // A null or non-String field value comes back as an empty string.
        val param = DeviceStatus::class.java.getDeclaredField(id).get(this) as? String ?: ""
        return param
    }

    /**
     * 获取状态码参数更新时间
     */
    fun getParamTime(i : Int):Long{
        if(i > 40){
            return 0
        }
        val id = if(i < 10){
            "D0$i"
        }else{
            "D$i"
        }
        // Falls back to the whole-status timeStamp when this id has no update time of its own.
        return updateTime[id]?:timeStamp
    }

    /**
     * 获取状态码参数更新时间差
     */
    fun getParamTimeDiff(i : Int):Long{
        if(i > 40){
            return timeDiff
        }
        val id = if(i < 10){
            "D0$i"
        }else{
            "D$i"
        }
        // The map only ever receives Long.toString() output, so a present, non-empty entry parses
        // back to a Long.
        return if(map[id].isNullOrEmpty()){
            timeDiff
        }else{
            map[id]?.toLong()?:timeDiff
        }
    }

    fun getRecich(): Int {
        val mainDevice = Business.getMainDevice(MID)
        if (mainDevice != null) {
            return mainDevice.recich
        }
        // Defaults to 1 when the main device for MID is not found.
        return 1
    }

    /**
     * Stores the status as given, with no DP merging, then posts UPDATE_STATUS_CHANGE while still
     * holding the lock.
     */
    fun setSubDeviceStatus(addr: Int, status : String, timeDiff: Long){
        synchronized(lock){
            if(addr > 40){
                return
            }
            val id = if(addr < 10){
                "D0$addr"
            }else{
                "D$addr"
            }
            DeviceStatus::class.java.getDeclaredField(id).set(this,status)
            map[id] = timeDiff.toString()


            val msg = EventMsg<Any>()
            msg.mode = "multi"
            msg.action = Action.UPDATE_STATUS_CHANGE
            b_2.b().e(msg)
        }

    }

    private var timeStamp : Long = 0

    private var onlineTimeStamp: Long = 0

    private val TAG: String = this.javaClass.simpleName

    /**
     * 按地址和端口更新子设备状态
     */
    fun setParamByAddrPort(
        addr: Int,
        port: Int,
        status: String,
        timeDiff: Long
    ) {
        // The lock keeps the read-merge-write of one D field from interleaving with
        // setSubDeviceStatus.
        synchronized(lock) {
            if (addr > 40) return
            val id = if (addr < 10) "D0" + addr else "D" + addr
            val field = DeviceStatus::class.java.getDeclaredField(id)
            val param = field[this] as String
            // When nothing is stored yet for this address, nothing is written and no event is
            // posted.
            if (param.isNotEmpty()) {
                val modelDevice = Business.getSubDevice(MID, addr)
                if (modelDevice != null && Business.isBleDevice(
                        modelDevice.pcode,
                        modelDevice.modelCode
                    )) {
                    // Stored layout: the char at index 1 is the DP head ("1" means relay), the DP
                    // data starts at index 3, and the first 3 chars are kept as the prefix.
                    if (param.indexOf("#") != -1) {
                        //有Dp数据
                        val dpHead = param.substring(1, 2)
                        val dp = param.substring(3)
                        val isRelay = dpHead == "1"
                        //老数据状态转换
                        val dpList = DpDeviceStatus.analyzeDpDeviceStatus(dp, isRelay)
                        val model = GlobalModelUtils.findModelByModelCode(modelDevice.modelCode)
                        if (model != null && status.isNotEmpty()) {
                            // Only the second comma-separated part of status carries DP data; with
                            // fewer parts the stored DPs are re-encoded unchanged.
                            val states: List<String> = status.split(",") // 调用split方法进行拆分
                            val unDeConvert = ArrayList<String>()
                            unDeConvert.addAll(listOf(*states.toTypedArray())) //将获取到的字符串数据添加到集合里面去
                            if (unDeConvert.size >= 2) {
                                val stateDps = DpDeviceStatus.analyzeDpDeviceStatus(
                                    unDeConvert[1],
                                    false
                                )
                                for (newDpDevice in stateDps) {
                                    var isFound = false
                                    for (reqDpDevice in dpList) {
                                        if (newDpDevice.typeCode == reqDpDevice.typeCode) {
                                            // For relay devices a value is replaced only when the
                                            // model DP with the same dpId is on this port, and
                                            // only the first such match is taken. Non-relay
                                            // replaces every DP with the same typeCode.
                                            if (isRelay) {
                                                val recDeviceDpModel = model.dpList?.find { it.dpId == reqDpDevice.dpId }
                                                if (recDeviceDpModel!=null) {
                                                    //相同指令端口才替换
                                                    if (recDeviceDpModel.dpPort == port) {
                                                        reqDpDevice.typeValue = newDpDevice.typeValue
                                                        isFound = true
                                                        break
                                                    }
                                                }
                                            } else {
                                                reqDpDevice.typeValue = newDpDevice.typeValue
                                                isFound = true
                                            }
                                        }
                                    }
                                    if (!isFound) {
                                        dpList.add(newDpDevice)
                                    }
                                }
                            }
                            // did must be non-null here, or `!!` throws NullPointerException.
                            DpCodec.fillStatuses(modelDevice.did!!, dpList)
                            val updateState =
                                DpCodec.toHexString(dpList, isRelay)
                            val newState = param.substring(0, 3) + updateState
                            field[this] = newState
                            Logger.logError(
                                TAG,
                                "setParamByAddrPort param=$newState"
                            )
                            val msg = EventMsg<Any>()
                            msg.mode = "multi"
                            msg.action = Action.UPDATE_STATUS_CHANGE
                            b_2.b().e(msg)
                        }
                    }
                    // BLE devices never fall through to the other formats, and this branch does
                    // not record timeDiff.
                    return
                }
                if (param.indexOf("#") == 2 || status.indexOf("#") == 2) {
                    if (modelDevice != null) {
                        // With a known device, a status without '#' is ignored completely.
                        if(status.indexOf("#") == -1) {
                            return
                        }
                        val dpHead = status.substring(1, 2)
                        val dp = status.substring(3)
                        val isRelay = dpHead == "1"
                        //新数据状态转换
                        val dpList =
                            DpDeviceStatus.analyzeDpDeviceStatus(dp, isRelay)
                        if (modelDevice.did != null) {
                            DpCodec.fillStatuses(modelDevice.did, dpList)
                        }

                        val deStatusString =
                            DpCodec.toHexString(dpList, isRelay)
                        val newStatusString = status.substring(0, 3) + deStatusString
                        field[this] = newStatusString
                        Logger.logError(
                            TAG,
                            "param=" + param
                                    + ",newStatus=" + newStatusString + ",timeDiff:" + timeDiff
                        )
                    } else {
                        // With no known sub-device, the status is stored raw.
                        field[this] = status
                        Logger.logError(
                            TAG,
                            "param=$param,newStatus=$status,timeDiff:$timeDiff"
                        )
                    }
                    map[id] = timeDiff.toString()

                    val msg = EventMsg<Any>()
                    msg.mode = "multi"
                    msg.action = Action.UPDATE_STATUS_CHANGE
                    b_2.b().e(msg)
                } else {
                    // Multi-port layout "a;1|b;2": port is 1-based, so port 2 with status "9"
                    // gives "a;1|b;9".
                    val oldStatusParams =
                        param.split("|") // 调用split方法进行拆分
                    val unDeConvert = ArrayList<String>()
                    unDeConvert.addAll(listOf(*oldStatusParams.toTypedArray())) //将获取到的字符串数据添加到集合里面去
                    if (unDeConvert.size >= port) {
                        val oldParams =
                            unDeConvert[port - 1].split(";".toRegex(), limit = 2)
                                .toTypedArray() // 调用split方法进行拆分
                        val convert = ArrayList<String>()
                        convert.addAll(listOf(*oldParams)) //将获取到的字符串数据添加到集合里面去
                        if (convert.size == 2) {
                            convert[1] = status
                            unDeConvert[port - 1] = convert[0] + ";" + convert[1]
                            var newParam = ""
                            for (i in unDeConvert.indices) {
                                newParam = if (i == unDeConvert.size - 1) {
                                    "$newParam${unDeConvert[i]}"
                                } else {
                                    newParam + unDeConvert[i] + "|"
                                }
                            }
                            field[this] = newParam
                            Logger.logError(
                                TAG,
                                "timeDiff:$timeDiff"
                            )
                            map[id] = timeDiff.toString()

                            val msg = EventMsg<Any>()
                            msg.mode = "multi"
                            msg.action = Action.UPDATE_STATUS_CHANGE
                            b_2.b().e(msg)
                        }
                    }
                }
            }
        }
    }

    /**
     * 固件版本
     */
    fun setSoftVer(value: String) {
        // An empty value skips the device update but still clears the local softVer.
        if (value.isNotEmpty()) {
            val device = Business.getMainDevice(MID)
            if (device != null) {
                device.softVer = value
                // The cached main device is updated before it is persisted.
                Business.updateMainDevice(device)
                LocalDataStore.saveDevice(device)
            }
        }
        this.softVer = value
    }

    /**
     * @return 输出日志时状态码 state、D01-D40、propVer 拼接
     */
    fun toLog(): String {
        var logInfo = ""
        val state =
            DeviceStatus::class.java.getDeclaredField("state").get(this) as String?
        if (!state.isNullOrEmpty()) {
            // Only non-empty fields are logged. Each entry ends with a comma, including the last.
            // A missing update time prints "null".
            logInfo += "{state ='" + state + "'" +
                    ", time = " + updateTime["state"].toString() +
                    ", onlineTimeStamp = " + onlineTimeStamp + "},"
        }
        for (i in 1..40) {
            val id = if (i < 10) {
                "D0$i"
            } else {
                "D$i"
            }
            val state =
                DeviceStatus::class.java.getDeclaredField(id).get(this) as String?
            if (!state.isNullOrEmpty()) {
                logInfo += "{$id ='$state'"+", time = "+updateTime[id].toString()+"},"
            }
        }
        val propVer =
            DeviceStatus::class.java.getDeclaredField("propVer").get(this) as String?
        if (!propVer.isNullOrEmpty()) {
            logInfo += "{propVer ='$propVer'},"
        }
        return logInfo
    }
}
