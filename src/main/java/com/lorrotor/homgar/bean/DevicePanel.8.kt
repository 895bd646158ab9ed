package com.lorrotor.homgar.bean

import android.os.Parcel
import android.os.Parcelable
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.constant.ProductModel
import kotlinx.parcelize.Parcelize
import java.nio.ByteBuffer
import java.nio.ByteOrder

@Parcelize
data class DevicePanel(
            var ID: String,//设备ID
            var name: String,//设备名
            var desc: String?,//备注
            var addr: Int = 0,//连接设备地址
            var port: Int = 0,//端口
            var modelCode: Int = 0,//模块代码
            var model: String,//模块类型
            var pCode: Int,//产品代码
            var softVer: String?,
            var statusParam: String,
            var statusTime: Long = 0L

):Parcelable {




    fun getDeviceType(): Int {
        // An address of 0 gives type 0. Any other address gives type 1.
        if (addr == 0) return 0
        return 1
    }

    /** 设备名称
     *
     */
    fun getDisplayName(bindName: Boolean): String {
        return name
    }
    /** 在首页需要显示名字，与关联位置名拼接
     *
     */
    fun getHomeDisplayName(): String {
        return getDisplayName(false) + getLinkedPositionName()
    }

    fun getLinkedPositionName(): String {
        return ViewUtils.getLinkedPositionName(pCode, modelCode)
    }

    /** 实时读取，确认是否为 水浸状态：不保存已读取过的值，直接判断
     */
    fun isWaterLeak(): Boolean {
        if (isReturnDefault()) return false
        return try {
            if (isDpStatus()) {
                val getStatus = getDpDeviceStatus(DpStatusCode.ALARM, port)
                getStatus?.typeValue?.let {
                    if (it.isEmpty()) return false
                    // Bit 0 of the first alarm byte flags a leak. Bit 1 of the same byte flags
                    // water shortage, so 0x03 reports both.
                    if ((it[0].toInt() and 1) == 1) return true
                } ?: return false
                false
            } else {
                if (pCode == ProductModel.LEAK_DETECTOR.pCode) {
                    // Legacy layout: a leak detector keeps the flag in field 1 of the second
                    // segment, other products in field 2. A missing segment or a non-numeric field
                    // throws and yields false.
                    val list = statusParam.split(";")[1].split(",")
                    if (list.size >= 2 && list[1].toInt() == 1) {
                        return true
                    }
                } else {
                    val list = statusParam.split(";")[1].split(",")
                    if (list.size >= 3 && list[2].toInt() == 1) {
                        return true
                    }
                }
                false
            }
        } catch (e: Exception) {
            false
        }
    }

    /** 实时读取，确认是否缺水状态：不保存已读取过的值，直接判断，
     */
    fun isWaterShortage(): Boolean {
        if (isReturnDefault()) return false
        return try {
            if (isDpStatus()) {
                val getStatus = getDpDeviceStatus(DpStatusCode.ALARM, port)
                getStatus?.typeValue?.let {
                    if (it.isEmpty()) return false
                    if (((it[0].toInt() shr 1) and 1) == 1) return true
                } ?: return false
                false
            } else {
                val list = statusParam.split(";")[1].split(",")
                if (modelCode == ProductModel.LEGACY_ALARM_MODULE.modelCode) {
                    // 第6位有值时以第6位为准，否则读取第3位
                    if (if (list.size >= 6 && list[5].isNotEmpty()) list[5].toInt() == 1
                        else list.size >= 3 && list[2].toInt() == 1
                    ) return true
                } else {
                    if (list.size >= 6 && list[5].isNotEmpty() && list[5].toInt() == 1) {
                        return true
                    }
                }

                false
            }
        } catch (e: Exception) {
            false
        }
    }

    /** 单个模式的剩余时间
     *
     */
    fun getWorkDuration(): Int {
        if (isReturnDefault()) return -1
        try {
            if (isDpStatus()) {
                val getStatus = getDpDeviceStatus(DpStatusCode.DURATION, port)
                if (getStatus?.typeValue != null && getStatus.typeLen > 0) {
                    val typeLen = getStatus.typeLen
                    val byteArray = ByteArray(typeLen)
                    // Byte 0 of typeValue is skipped, so typeValue must hold typeLen + 1 bytes; if
                    // it is shorter, arraycopy throws and the catch returns -1.
                    System.arraycopy(getStatus.typeValue!!, 1, byteArray, 0, typeLen)
                    // 小端序，不足8字节补0后按Long读取
                    val longBytes = ByteArray(if (typeLen >= 8) typeLen else 8)
                    for (i in 0 until typeLen) {
                        if (i < longBytes.size) longBytes[i] = byteArray[i]
                    }
                    val buffer = ByteBuffer.wrap(longBytes)
                    buffer.order(ByteOrder.LITTLE_ENDIAN)
                    // toInt keeps only the low 32 bits of the long.
                    return buffer.long.toInt()
                }
            } else {
                val list = statusParam.split(";")[1].split(",")
                if (list.size >= 5) {
                    // The fifth field of the second segment holds the duration. A shorter list
                    // gives -1.
                    return list[4].toInt()
                } else return -1
            }
        } catch (e: Exception) {
        }
        return -1
    }

    /** 获取系统工作模式
     *
     */
    fun getWorkMode(): Int {
        if (isReturnDefault()) return 0
        return try {
            if (isDpStatus()) {
                return getDpDeviceStatus(DpStatusCode.WK_STATE, port)?.typeValue?.let {
                    // The mode is the low nibble of the second byte, so 0x25 gives 5.
                    if (it.size < 2) return 0
                    (it[1].toInt()) and 0x0F
                } ?: 0
            } else {
                val arrayValue = statusParam.split(";")[1].split(",")
                if (arrayValue.isNotEmpty()) {
                    return arrayValue[0].toInt() and 0x0F
                }
                0
            }
        } catch (e: Exception) {
            0
        }
    }

    /**
     * 是否激活的设备
     */
    fun isTakeOn(): Boolean {
        // A panel with modelCode 0 always counts as active, and isConnType returns 1 for it.
        if (modelCode == 0) return true
        if (statusParam.isEmpty()) return false
        try {
            if (isBleDevice()) {
                // A BLE status must contain '#' and start with a digit above 0 to count as active.
                if (!checkDeviceSame() || statusParam.indexOf("#") == -1) return false
                if (statusParam.substring(0, 1).toInt() > 0) {
                    return true
                }
                return false
            } else {
                if (isDpStatus()) {
                    if (statusParam.substring(0, 1).toInt() > 0) return true
                    return false
                } else {
                    val status = statusParam.split(";")[0].split(",")
                    return if (status.isNotEmpty()) status[0] == "1" else false
                }
            }

        } catch (e: java.lang.Exception) {
            return false
        }
    }

    fun isDpStatus(): Boolean {
        // statusParam has two layouts: a DP layout when '#' sits exactly at index 2, else segments
        // split by ';' with fields split by ','. The methods below pick their parser with this
        // check.
        return statusParam.indexOf("#") == 2
    }

    fun isBleDevice(): Boolean {
        return Business.isBleDevice(pCode, modelCode)
    }


    /**
     * 返回默认值，缺省参数全为0，没有关联链路不用解析
     */
    fun isReturnDefault(): Boolean {
        return modelCode == 0 || statusParam.length == 0
    }

    private fun checkDeviceSame(): Boolean {
        if (isBleLoopDevice() && addr > 0) {
            // Characters 3..4 of statusParam key the shared subList. The status counts only if
            // that entry maps to this device's ID. A string shorter than 5 throws and is caught by
            // the caller.
            return subList[statusParam.substring(3, 5)] == ID
        }
        return true
    }


    // 按位解析各分区的检测状态
    fun is406ZoneNotDetected(): ArrayList<Boolean> {
        // Zones default to true when no DP data is present. Bit i of the second byte sets zone i,
        // so 0x05 marks zones 0 and 2.
        val truths = Array<Boolean>(4, { _ -> true })
        val ins = ArrayList<Boolean>().apply {
            addAll(truths)
        }
        // This reads port 0, not this panel's port.
        getDpDeviceStatus(DpStatusCode.TS_DET, 0)?.let { state ->
            state.typeValue?.let {
                if (it.size > 1) {
                    try {
                        val value = it[1]
                        for (i in 0 until ins.size) {
                            // Infix 'and' binds tighter than '==', so this tests ((value shr i)
                            // and 1) == 1.
                            ins[i] = (value.toInt() shr i) and 1 == 1
                        }
                    } catch (e: Exception) {
                    }
                }
            }
        }
        return ins
    }

    fun is801ZoneNotDetected(): ArrayList<Boolean> {
        val truths = Array<Boolean>(8, { _ -> true })
        val ins = ArrayList<Boolean>().apply {
            addAll(truths)
        }
        if (statusParam.isNotEmpty())
            try {
                if (isDpStatus()) {
                    getDpDeviceStatus(DpStatusCode.TS_DET, 0)?.let { state ->
                        state.typeValue?.let {
                            if (it.size > 1) {
                                val value = it[1]
                                for (i in 0 until ins.size) {
                                    ins[i] = (value.toInt() shr i) and 1 == 1
                                }
                            }
                        }
                    }
                } else {
                    val status = statusParam.split(";")
                    if (status.isNotEmpty()) {
                        val list = status[0].split(",")
                        if (list.size > 1) {
                            // Legacy layout: the zone bits are field 1 of the first segment.
                            val value = list[1].toInt()
                            for (i in 0 until 8) {
                                ins[i] = value shr i and 1 == 1
                            }
                        }
                    }
                }
            } catch (e: Exception) {
            }
        return ins
    }

    fun is801watering(): Boolean {
        if (statusParam.isNotEmpty())
            try {
                if (isDpStatus()) {
                    getDpDeviceStatus(DpStatusCode.WK_STATE, port)?.let {
                        val value = it?.typeValue
                        if (value != null && value.size >= 2) {

                            return (it.typeValue!![1].toInt() and 0x0F) > 0
                        }
                    }
                } else {
                    statusParam.split(";").let {
                        if (it.size > 1) {
                            val list = it[1].split(",")
                            if (list.size > 1) {
                                val value = list[1].toInt()
                                // Watering means the low nibble of the mode field is nonzero.
                                return value and 0x0F > 0
                            }
                        }
                    }
                }
            } catch (e: Exception) {
            }

        return false
    }




    /** 判断设备连接类型
     */
    fun isConnType(): Int {
        if ((modelCode != 0) && statusParam.isNotEmpty()) {
            return try {
                if (isBleDevice() && checkDeviceSame() && statusParam.indexOf("#") != -1) {
                    statusParam.substring(0, 1).toInt()
                } else 0
            } catch (e: java.lang.Exception) {
                0
            }
        }
        return if (modelCode == 0) 1 else 0
    }

    companion object {
        /**
         * This map lives in the companion, so all instances share it and it is not parcelled with
         * a panel.
         */
        val subList = HashMap<String, String>()
    }

}
