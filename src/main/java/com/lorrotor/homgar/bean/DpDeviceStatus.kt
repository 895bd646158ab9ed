/*
 * Decodes device data-point status into entries of id, type code, length and raw value bytes,
 * either from a hex string with self-describing type headers or from raw bytes, where each id is
 * looked up in a product model to size its value.
 */
package com.lorrotor.homgar.bean

import com.lorrotor.homgar.constant.ProductModel
import okhttp3.internal.and
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * typeCode -1 and typeLen 0 stay when a decoder does not set them; the byte decoder never sets
 * typeLen.
 */
data class DpDeviceStatus(var dpId:Int = 0, var typeCode:Int = -1, var typeLen:Int = 0, var typeValue: ByteArray? = null){
    companion object{
        //十六进制 解析
        fun analyzeDpDeviceStatus(dpData: String?, hasDpId:Boolean):ArrayList<DpDeviceStatus>{
            var result = ArrayList<DpDeviceStatus>()
            if(dpData == null || dpData.isEmpty()) return result
            var dataHex = dpData
            // Only text before the first comma is decoded, and an odd trailing hex digit is
            // dropped by the halving below.
            val index = dataHex.indexOf(",")
            if(index != -1){
                dataHex = dataHex.substring(0, index)
            }
            val byteArray = ByteArray(dataHex.length / 2)
            for (i in byteArray.indices){
                byteArray[i] = (dataHex.substring(i * 2, 2 * i + 2).toInt(16) and 255).toByte()
            }

            var i = 0
            while (i < byteArray.size) {
                val dpDeviceStatus = DpDeviceStatus()
                if (hasDpId) {
                    val bytes = byteArrayOf(byteArray[i])
                    // Puts the id byte lowest in an eight-byte little-endian buffer so it reads
                    // back unsigned, e.g. 0x85 gives 133.
                    val wrap = ByteBuffer.wrap(ByteArray(8).apply {
                        for (j in this.indices) {
                            this[j] = 0
                        }
                        for (j in 0 until 1) {
                            if (j < this.size) {
                                this[j] = bytes[j]
                            }
                        }
                    })
                    wrap.order(ByteOrder.LITTLE_ENDIAN)
                    dpDeviceStatus.dpId = wrap.getLong().toInt()
                    i++
                }


                // With the high bit clear this is the one-byte form: bits 6..4 give code 0 to 7
                // and the header byte is the value, e.g. 0x35 gives code 3.
                if (byteArray[i].toInt() shr 7 and 0x01 == 0) {
                    dpDeviceStatus.typeCode = byteArray[i].toInt() shr 4 and 0x07
                    dpDeviceStatus.typeLen = 1
                    dpDeviceStatus.typeValue = byteArrayOf(byteArray[i])
                    i += dpDeviceStatus.typeLen
                } else {
                    // Long form: bits 6..2 pick the code and the low two bits give 1 to 4 data
                    // bytes, e.g. 0xC5 gives 17, so code 25, typeLen 2 and a three-byte value.
                    val typeCode: Int = byteArray[i].toInt() shr 2 and 0x1F
                    dpDeviceStatus.typeLen = (byteArray[i].toInt() and 0x03) + 1
                    if (typeCode <= 30) {
                        dpDeviceStatus.typeCode = typeCode + 8
                        dpDeviceStatus.typeValue = ByteArray(dpDeviceStatus.typeLen + 1)
                        System.arraycopy(byteArray, i, dpDeviceStatus.typeValue!!, 0, dpDeviceStatus.typeValue!!.size)
                    } else {
                        // Code 31 means an extension byte follows, whose unsigned value plus 39 is
                        // the code and where the value copy starts, e.g. 0xFE then 0x02 gives code
                        // 41 and four bytes.
                        i++
                        dpDeviceStatus.typeCode = (byteArray[i].toInt() and 0xFF) + 39
                        dpDeviceStatus.typeValue = ByteArray(dpDeviceStatus.typeLen + 1)
                        System.arraycopy(byteArray, i, dpDeviceStatus.typeValue!!, 0, dpDeviceStatus.typeValue!!.size)
                    }
                    // In both long cases this skips the typeLen + 1 bytes just copied.
                    i += dpDeviceStatus.typeLen + 1
                }
                result.add(dpDeviceStatus)
            }

            // When ids are present, entries with id 0 are dropped.
            if(hasDpId) {
                val result1 = ArrayList<DpDeviceStatus>()
                for(item in result.iterator()){
                    if (item.dpId != 0) result1.add(item)
                }
                result = result1
            }
            return result
        }

        //byte 解析
        fun analyzeDpDeviceStats(dpData: ByteArray, model: ProductModel.DeviceModel, skipFirst:Boolean = false): ArrayList<DpDeviceStatus> {
            val result = ArrayList<DpDeviceStatus>()
            // skipFirst ignores byte 0, and each entry then starts with a one-byte unsigned id.
            var count = if(skipFirst) 1 else 0
            while (count < dpData.size) {
                val deviceStatus = DpDeviceStatus()
                deviceStatus.dpId = dpData[count++].toInt() and 0xFF
                // The first model point with this id sets code and size; an unknown id consumes
                // only its id byte and gives no entry, so the next byte is read as an id.
                val filter = model.dpList?.filter {
                    it.dpId == deviceStatus.dpId
                }?.getOrNull(0)
                if (filter != null ) {
                    deviceStatus.typeCode = filter.dpCode
                    val specs = filter.specs
                    val dataTypeSub = specs.dataTypeSub
                    // Sub types 8 and 9 are length-prefixed: a first byte n takes n + 1 bytes
                    // including the prefix, e.g. 0x03 takes four. Other types take specs.length
                    // bytes.
                    val data = if (dataTypeSub != 9 && dataTypeSub != 8) {
                        val data1 = ByteArray(specs.length)
                        System.arraycopy(dpData, count, data1, 0, specs.length)
                        count += filter.specs.length
                        data1
                    } else {
                        val data1 = ByteArray((dpData[count] and 255) + 1)
                        System.arraycopy(dpData, count, data1, 0, data1.size)
                        count += data1.size
                        data1
                    }
                    deviceStatus.typeValue = data
                    result.add(deviceStatus)
                }
            }
            return result
        }
    }

    override fun toString(): String {
        return "DpDeviceStatus(dpId=$dpId, typeCode=$typeCode, typeLen=$typeLen, typeValue=${typeValue.contentToString()})"
    }

    /**
     * Compares value bytes by content rather than by array reference, and hashCode matches this.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DpDeviceStatus) return false

        if (dpId != other.dpId) return false
        if (typeCode != other.typeCode) return false
        if (typeLen != other.typeLen) return false
        if (!typeValue.contentEquals(other.typeValue)) return false

        return true
    }

    override fun hashCode(): Int {
        var result = dpId
        result = 31 * result + typeCode
        result = 31 * result + typeLen
        result = 31 * result + (typeValue?.contentHashCode() ?: 0)
        return result
    }
}
