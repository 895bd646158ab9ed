package com.lorrotor.homgar.bean

import app.codec.DeviceNavigator
import app.helpers.copyToList
import app.text.DpCodec
import app.text.Logger
import app.ui.adapter.logConcatenated
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.response.RecDeviceDpModel
import com.lorrotor.homgar.utils.GlobalModelUtils
import kotlin.math.abs

class DeviceStatus {

    private val TAG = "DeviceStatus"

    private var onlineTimeStamp: Long = 0

    private var timeStamp: Long = 0

    private var timeDiff: Long = 0

    private val lock = Object()

    private val thread =  StatusUpdateThread()

    private var MID: String = ""
    private var iotId: String = ""
    private var state: String = ""
    private var D01: String = ""
    private var D02: String = ""
    private var D03: String = ""
    private var D04: String = ""
    private var D05: String = ""
    private var D06: String = ""
    private var D07: String = ""
    private var D08: String = ""
    private var D09: String = ""
    private var D10: String = ""
    private var D11: String = ""
    private var D12: String = ""
    private var D13: String = ""
    private var D14: String = ""
    private var D15: String = ""
    private var D16: String = ""
    private var D17: String = ""
    private var D18: String = ""
    private var D19: String = ""
    private var D20: String = ""
    private var D21: String = ""
    private var D22: String = ""
    private var D23: String = ""
    private var D24: String = ""
    private var D25: String = ""
    private var D26: String = ""
    private var D27: String = ""
    private var D28: String = ""
    private var D29: String = ""
    private var D30: String = ""
    private var D31: String = ""
    private var D32: String = ""
    private var D33: String = ""
    private var D34: String = ""
    private var D35: String = ""
    private var D36: String = ""
    private var D37: String = ""
    private var D38: String = ""
    private var D39: String = ""
    private var D40: String = ""
    private var D41: String? = null
    private var propVer: String = ""
    private var connected: String = ""
    private var recich: Int = 1
    private var softVer: String = ""

    private var updateTime: HashMap<String, Long> = hashMapOf()

    private val map: HashMap<String, String> = hashMapOf()

    init {
        // Each instance starts its own StatusUpdateThread as soon as it is constructed.
        thread.start()
    }

    /**
     * Checks the timer end time of every port of a BLE device: expired timers are cleared,
     * timers running longer than their duration are cut to it. Returns the re-encoded
     * status, or null when nothing changed.
     */
    private fun checkBleEndTime(
        deviceDp: String,
        deviceMid: Int,
        modelCode: Int
    ): String? {
        val deviceModel = GlobalModelUtils.findModelByModelCode(modelCode)
        val deviceStatusStr = deviceDp
        val dpModelList: List<RecDeviceDpModel>? = deviceModel?.dpList
        var flag = false
        var paramStr = deviceStatusStr
        var v2 = true
        if (deviceModel == null || dpModelList == null || dpModelList.isEmpty()) {
            return null
        } else {
            if (deviceStatusStr.indexOf("#") != -1) {
                // With a '#', the character at index 1 picks v2 ("1") and the data points start at
                // index 3. Without a '#', the whole string is parsed as data points with v2 kept
                // true.
                v2 = deviceStatusStr.substring(1, 2) == "1"
                paramStr = deviceStatusStr.substring(3)
            }
            val localDpList: ArrayList<DpDeviceStatus> = DpDeviceStatus.analyzeDpDeviceStatus(paramStr, v2)
            for (i in 1..deviceModel.portNum) {
                var portDp21: DpDeviceStatus?
                if (v2) {
                    var tmpDpModel: RecDeviceDpModel? = null
                    val iterator4 = dpModelList.iterator()
                    // Keeps the first data point that matches and stops there; if none matches,
                    // the loop ends when the iterator runs out.
                    while (true) {
                        if (iterator4.hasNext()) {
                            val next20 = iterator4.next()
                            if (next20.dpPort == i && next20.dpCode == 0x15) {
                                tmpDpModel = next20
                            } else {
                                continue
                            }
                        }
                        break
                    }
                    portDp21 = null
                    val iterator2 = localDpList.iterator()
                    while (true) {
                        if (iterator2.hasNext()) {
                            val next21 = iterator2.next()
                            if (next21.typeCode == 0x15 && tmpDpModel != null && next21.dpId == tmpDpModel!!.dpId) {
                                portDp21 = next21
                            } else {
                                continue
                            }
                        }
                        break
                    }
                } else {
                    // Without v2 the port number is not used, so every port gets the first data
                    // point of this type in the list.
                    portDp21 = null
                    val iterator5 = localDpList.iterator()
                    while (true) {
                        if (iterator5.hasNext()) {
                            val next22 = iterator5.next()
                            if (next22.typeCode != 0x15) {
                                continue
                            } else {
                                portDp21 = next22
                            }
                        }
                        break
                    }
                }
                var portDp30: DpDeviceStatus?
                if (v2) {
                    var modelPort30: RecDeviceDpModel? = null
                    val iterator6 = dpModelList.iterator()
                    while (true) {
                        if (iterator6.hasNext()) {
                            val next23 = iterator6.next()
                            if (next23.dpPort == i && next23.dpCode == 0x1e) {
                                modelPort30 = next23
                            } else {
                                continue
                            }
                        }
                        break
                    }
                    portDp30 = null
                    val iterator3 = localDpList.iterator()
                    while (true) {
                        if (iterator3.hasNext()) {
                            val next24 = iterator3.next()
                            if (next24.typeCode == 0x1e && modelPort30 != null && next24.dpId == modelPort30!!.dpId) {
                                portDp30 = next24
                            } else {
                                continue
                            }
                        }
                        break
                    }
                } else {
                    portDp30 = null
                    val iterator6 = localDpList.iterator()
                    while (true) {
                        if (iterator6.hasNext()) {
                            val next25 = iterator6.next()
                            if (next25.typeCode != 0x1e) {
                                continue
                            } else {
                                portDp30 = next25
                            }
                        }
                        break
                    }
                }
                var portDp13: DpDeviceStatus?
                if (v2) {
                    var modelPort13: RecDeviceDpModel? = null
                    val iterator3 = dpModelList.iterator()
                    while (true) {
                        if (iterator3.hasNext()) {
                            val next26 = iterator3.next()
                            if (next26.dpPort == i && next26.dpCode == 0x13) {
                                modelPort13 = next26
                            } else {
                                continue
                            }
                        }
                        break
                    }
                    portDp13 = null
                    val iterator7 = localDpList.iterator()
                    while (true) {
                        if (iterator7.hasNext()) {
                            val next27 = iterator7.next()
                            if (next27.typeCode == 0x13 && modelPort13 != null && next27.dpId == modelPort13!!.dpId) {
                                portDp13 = next27
                            } else {
                                continue
                            }
                        }
                        break
                    }
                } else {
                    portDp13 = null
                    val iterator4 = localDpList.iterator()
                    while (true) {
                        if (iterator4.hasNext()) {
                            val next28 = iterator4.next()
                            if (next28.typeCode != 0x13) {
                                continue
                            } else {
                                portDp13 = next28
                            }
                        }
                        break
                    }
                }
                var timerCount = 0
                var dataBuff = portDp30?.typeValue
                if (dataBuff != null) {
                    // The timer count is the low nibble of byte 1, and only a 2-byte value counts.
                    // Example: byte 0x23 gives 3 timers.
                    timerCount = if (dataBuff!!.size == 2) dataBuff!![1].toInt() and 0xf else 0
                }
                if (timerCount > 0) {
                    if (portDp21 != null && portDp13 != null) {
                        dataBuff = ByteArray(portDp21!!.typeLen)
                        // Byte 0 of the value is skipped and typeLen bytes are read from index 1,
                        // so the value must hold typeLen + 1 bytes.
                        System.arraycopy(portDp21!!.typeValue!!, 1, dataBuff, 0, portDp21!!.typeLen)
                        val endTimestamp = DeviceNavigator.bytesToLong(dataBuff).toLong()
                        val t4date = T4Date.getT4DateByParam(endTimestamp)
                        // Current time in seconds, shifted by the server time difference so it
                        // matches the device end time.
                        val nowTime = System.currentTimeMillis() / 1000 + Business.getApiTimeDiff()
                        var second = -1
                        if (portDp13!!.typeValue != null) {
                            dataBuff = ByteArray(portDp13!!.typeLen)
                            System.arraycopy(portDp13!!.typeValue!!, 1, dataBuff, 0, portDp13!!.typeLen)
                            second = DeviceNavigator.bytesToLong(dataBuff).toInt()
                        }
                        // && binds before ||. The timer is cleared when it ended at least 5 s ago
                        // with fewer than 3 timers, or when the duration is not positive. Example:
                        // end 995, now 1000 gives 999 <= 999, so it is cleared.
                        if (t4date.timeStamp + 4L <= nowTime - 1L && timerCount < 3 || second <= 0) {
                            val dataBuff21 = portDp30!!.typeValue
                            if (dataBuff21 != null) {
                                // Only the low nibble (the count) is cleared; the high nibble is
                                // kept, e.g. 0x23 becomes 0x20.
                                dataBuff21[1] = (dataBuff21[1].toInt() and 0xf0).toByte()
                            }
                            val buff = portDp21!!.typeValue
                            if (buff != null) {
                                for (index in buff.indices) {
                                    if (index > 0) {
                                        buff[index] = 0
                                    }
                                }
                            }
                        } else if (t4date.timeStamp - nowTime > second) {
                            val timeDate = T4Date.getTimeByTimeStamp((nowTime + second) * 1000)
                            val newEndTime = timeDate.paramByDate
                            val newEndTimeBuff = ByteArray(4)
                            var idx = 0
                            // The new end time is written little-endian, lowest byte first, into
                            // value bytes 1..4.
                            while (idx < 4) {
                                if (idx == 0) {
                                    newEndTimeBuff[idx] = (newEndTime and 0xffL).toByte()
                                } else {
                                    newEndTimeBuff[idx] = (newEndTime shr idx * 8 and 0xffL).toByte()
                                }
                                idx++
                            }
                            val newBuff = portDp21!!.typeValue
                            if (newBuff != null) {
                                for (index in newBuff.indices) {
                                    if (index > 0) {
                                        newBuff[index] = newEndTimeBuff[index - 1]
                                    }
                                }
                            }
                        } else {
                            // Timer is within its duration: this port is left as it is and does
                            // not set flag.
                            continue
                        }
                        flag = true
                    } else {
                        // portDp30 is non-null here because timerCount > 0 needs its value. If the
                        // end time or duration point is missing, only the count is cleared.
                        val dataBuff21 = portDp30!!.typeValue
                        if (dataBuff21 != null) {
                            dataBuff21[1] = (dataBuff21[1].toInt() and 0xf0).toByte()
                        }
                        flag = true
                    }
                }
            }
            if (flag) {
                val portStatus = DpCodec.encodeDpList(localDpList, v2)
                // The first three characters of the input are kept as the header, and the
                // re-encoded data points follow.
                return deviceStatusStr.substring(0, 3) + portStatus
            }
        }
        return null
    }

    /**
     * Merges the local status [maps] into the status from the network [maps1]: a port whose
     * timer matches within five seconds keeps the local values. Returns the merged status.
     */
    private fun checkEndTime(maps: String, maps1: String): String {
        var result = maps1
        logConcatenated("result-1:", maps, Logger, TAG)
        val mapList = copyToList(maps.split(";"))
        // Both strings must contain ';'; the part after it is read without a check, so a string
        // without one throws IndexOutOfBoundsException.
        val mapList1 = copyToList(maps1.split(";"))
        val mapPort0 = copyToList(mapList[0].split(","))
        val mapPort1 = copyToList(mapList1[0].split(","))
        // If the first header fields differ, or the port counts differ, the network string is
        // returned unchanged.
        if (mapPort0[0] != mapPort1[0]) {
            Logger.logError(TAG, "result0:$maps1")
        } else {
            val group0 = copyToList(mapList[1].split("|"))
            val group1 = copyToList(mapList1[1].split("|"))
            if (group0.size != group1.size) {
                Logger.logError(TAG, "result1:$maps1")
            } else {
                for (port in 0 until group1.size) {
                    val port_0 = copyToList(group0[port].split(","))
                    val port_1 = copyToList(group1[port].split(","))
                    // A port is merged only when its first field matches and is not "0". Otherwise
                    // the network entry stays.
                    if (port_0[0] == port_1[0]) {
                        if (port_1[0] != "0") {
                            // Field 4 must match. Field 5 is compared only when the local port has
                            // it, and then the network port must have it too.
                            if (port_0[4] == port_1[4]) {
                                if (port_0.size >= 6) {
                                    if (port_0[5] != port_1[5]) {
                                        continue
                                    }
                                }
                                try {
                                    val diff: Long = abs(port_0[3].toLong() - port_1[3].toLong())
                                    // Field 3 must be within 5. Example: 100 vs 104 keeps local
                                    // values; 100 vs 106 keeps the network entry.
                                    if (diff > 5) {
                                        Logger.logError(TAG, "result2:$maps1")
                                    } else if (mapPort0[2] != mapPort1[2] || port_0[1] != port_1[1] || port_0[2] != port_1[2]) {
                                        mapPort0[1] = mapPort1[1]
                                        mapPort0[2] = mapPort1[2]
                                        // Fields 1 and 2 come from the network, and every other
                                        // field keeps the local value.
                                        port_0[1] = port_1[1]
                                        port_0[2] = port_1[2]
                                        var tmpStr = ""
                                        for (i2 in port_0.indices) {
                                            if (i2 == port_0.size - 1) {
                                                tmpStr += port_0[i2]
                                            } else {
                                                tmpStr = tmpStr + port_0[i2] + ","
                                            }
                                        }
                                        group1[port] = tmpStr
                                    } else {
                                        // Nothing the network owns differs, so the local port
                                        // string is kept verbatim.
                                        group1[port] = group0[port]
                                    }
                                } catch (e: NumberFormatException) {
                                    e.printStackTrace()
                                }
                            }
                        }
                    }
                }
                // The header part is always taken from the network string.
                result = mapList1[0] + ";"
                for (i in group1.indices) {
                    if (i == group1.size - 1) {
                        result += group1[i]
                    } else {
                        result = result + group1[i] + "|"
                    }
                }
                logConcatenated("result3:", result, Logger, TAG)
            }
        }
        return result
    }

}
