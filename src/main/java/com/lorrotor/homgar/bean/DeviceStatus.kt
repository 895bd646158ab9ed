package com.lorrotor.homgar.bean

import navigation.DeviceNavigator
import app.helpers.TransformUtils.copyToList
import app.text.DpCodec
import app.text.Logger
import app.ui.adapter.ViewUtilsKt.logConcatenated
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.response.RecDeviceDpModel
import com.lorrotor.homgar.utils.GlobalModelUtils
import kotlin.math.abs
import app.activity.ReactViewUtils
import app.helpers.TransformUtils
import com.lorrotor.homgar.constant.ProductModel
import java.lang.reflect.Field
import java.nio.ByteBuffer
import java.nio.ByteOrder
import app.data.store.LocalDataStore
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import org.greenrobot.eventbus.EventBus
import java.math.BigDecimal
import com.lorrotor.homgar.model.ShareStatusModel
import events.EventDispatcher

class DeviceStatus {

    val TAG = "DeviceStatus"

    /**
     * Online time of the last accepted state. updateStatus takes another object's state when that
     * object's value is newer than this one, and both updateValue overloads overwrite the value
     * from the report time.
     */
    var onlineTimeStamp: Long = 0

    /**
     * Report time of the last newer state applied by updateValue(QueryDeviceStatus). getParamTime
     * returns it for ids that have no updateTime entry.
     */
    var timeStamp: Long = 0L

    /**
     * Fallback offset that getParamTimeDiff returns for ids that have no entry in map, and for
     * addresses above 40.
     */
    var timeDiff: Long = 0L

    /**
     * Monitor shared by checkData, setSubDeviceStatus, setParamByAddrPort, updateStatus, both
     * updateValue overloads and the checker thread. A thread pass therefore does not interleave
     * with those writes. setSoftVer and the getters do not take it.
     */
    private val lock = Object()

    /**
     * Created for each instance and started in init, so each DeviceStatus runs its own
     * once-a-second checker until interrupt() is called.
     */
    private val thread =  StatusUpdateThread()

    /**
     * Key for every Business lookup of the main device and of its sub-devices in this class.
     * updateStatus also compares it to decide whether to adopt another object's iotId.
     */
    var MID: String = ""
    /**
     * In updateStatus, another object with the same MID but a different iotId has its D and
     * softVer values taken over even when their times are older. Its iotId is adopted afterwards.
     */
    var iotId: String = ""
    /**
     * Main-device state string. Several paths replace its first character with the connection flag
     * or keep a stored leading digit. A '#' at index 2 marks hex data-point content behind a
     * three-character header.
     */
    var state: String = ""
    /**
     * D01 to D40 hold sub-device statuses, addressed by the zero-padded ids built in getParam,
     * setSubDeviceStatus and setParamByAddrPort. Addresses 1 to 9 map to D01 to D09, not to the
     * private D1 to D9 declared further down.
     */
    var D01: String = ""
    var D02: String = ""
    var D03: String = ""
    var D04: String = ""
    var D05: String = ""
    var D06: String = ""
    var D07: String = ""
    var D08: String = ""
    var D09: String = ""
    var D10: String = ""
    var D11: String = ""
    var D12: String = ""
    var D13: String = "" //剩余流量
    var D14: String = "" //设备信息
    var D15: String = ""
    var D16: String = ""
    var D17: String = "" //石磨传动带， 用来做清洗提醒
    var D18: String = "" //婴儿床的呼吸率/心率/OSA状态 FC 02 00 0a 97 78
    var D19: String = "" //婴儿床 的三个预警设置 FC 01 00 04 //最新预警 + 5各预警
    var D20: String = "" //婴儿床 DP20: 通用状态 00000000 25000064 000b 04 00
    var D21: String = "" //床 BLE-OSA:测量进度 FC 02 03 0a 01 0c 00 00 00
    var D22: String = ""
    var D23: String = "" //JRQ0-W-F离线概率 00000001
    var D24: String = "" //婴儿床 BLE-OSA:测量指令 00
    var D25: String = "" //纹理代码识别后的模式 00
    var D26: String = ""
    var D27: String = ""
    var D28: String = ""
    var D29: String = ""
    var D30: String = ""
    var D31: String = ""
    var D32: String = ""
    var D33: String = ""
    var D34: String = ""
    var D35: String = ""
    var D36: String = ""
    var D37: String = ""
    var D38: String = ""
    var D39: String = ""
    var D40: String = ""
    /**
     * Nullable, unlike D01 to D40. The address-based accessors stop at 40, but checkData,
     * updateStatus and the checker thread still visit this field because its name starts with D,
     * and they skip a null value.
     */
    var D41: String? = null
    /**
     * Read only by toLog, which appends it when it is not empty.
     */
    var propVer: String = ""
    /**
     * Connection flag as a single character. updateValue(QueryDeviceStatus) sets it from the
     * response's connected entry. Rebuilt state strings use it as their first character, and the
     * checker uses it when an offline hub state is rewritten.
     */
    var connected: String = ""
    /**
     * getRecich returns the main device record's value rather than this field.
     */
    @JvmField var recich: Int = 1
    /**
     * The private setter is bypassed by reflection in updateStatus and in both updateValue
     * overloads. setSoftVer is the non-reflective way to change it.
     */
    var softVer: String = ""
        private set

    // status id -> time of the last status that was taken over
    var updateTime = HashMap<String, Long>()

    // status id -> API time difference at the moment the status changed
    val map = HashMap<String, String>()

    /**
     * Starts the checker as soon as the object is built. Objects that exist only to carry data
     * into updateStatus are stopped there through status.interrupt().
     */
    init {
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
        // The model's data-point list tells, for each port, which dpId carries a given type code
        // in a v2 status. Without a model or a non-empty list the method returns null, which
        // callers read as keeping the input unchanged.
        val deviceModel = GlobalModelUtils.findModelByModelCode(modelCode)
        val deviceStatusStr = deviceDp
        val dpModelList: List<RecDeviceDpModel>? = deviceModel?.dpList
        var flag = false
        var paramStr = deviceStatusStr
        // v2 stays true for a status without '#'. With a header such as 10#..., the character at
        // index 1 decides the layout (1 means v2), and the hex data starts at index 3.
        var v2 = true
        if (deviceModel == null || dpModelList == null || dpModelList.isEmpty()) {
            return null
        } else {
            if (deviceStatusStr.indexOf("#") != -1) {
                v2 = deviceStatusStr.substring(1, 2) == "1"
                paramStr = deviceStatusStr.substring(3)
            }
            // Decodes the hex payload into a mutable list. The edits below change the typeValue
            // arrays of these entries in place, so re-encoding this same list produces the
            // corrected status.
            val localDpList: ArrayList<DpDeviceStatus> = DpDeviceStatus.analyzeDpDeviceStatus(paramStr, v2)
            // Ports are numbered from 1 to portNum. A v2 status finds each port's points through
            // the model's dpPort and dpCode. A non-v2 status ignores the port and takes the first
            // point of each type code, so every iteration then looks at the same points.
            for (i in 1..deviceModel.portNum) {
                var portDp21: DpDeviceStatus?
                if (v2) {
                    // Finds the first model entry for this port with code 0x15. The while loop
                    // breaks on a match or when the iterator runs out, and continue skips entries
                    // that do not match.
                    var tmpDpModel: RecDeviceDpModel? = null
                    val iterator4 = dpModelList.iterator()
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
                    // Then picks the first decoded point whose type code is 0x15 and whose dpId
                    // equals that model entry's dpId. Without a model entry no point matches, and
                    // portDp21 stays null.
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
                    // Non-v2 layout: the first point of type 0x15 anywhere in the list is used,
                    // whatever the port.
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
                // The same two-step lookup, for type code 0x1e. Its value supplies the timer count
                // read below.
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
                // The same lookup for type code 0x13. Its value is read below as a number of
                // seconds.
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
                // timerCount is the low nibble of the second byte of the 0x1e point, and it stays
                // 0 unless that value is exactly two bytes long. For example, bytes 01 23 give 3.
                // A port whose count is 0 is left alone.
                var timerCount = 0
                var dataBuff = portDp30?.typeValue
                if (dataBuff != null) {
                    timerCount = if (dataBuff!!.size == 2) dataBuff!![1].toInt() and 0xf else 0
                }
                if (timerCount > 0) {
                    // Without both the 0x15 point and the 0x13 point, a port with a non-zero count
                    // only has its count nibble cleared, in the else branch below.
                    if (portDp21 != null && portDp13 != null) {
                        // typeValue holds one leading byte followed by typeLen data bytes, so
                        // copying from index 1 extracts the data. An array shorter than typeLen +
                        // 1 makes arraycopy throw.
                        dataBuff = ByteArray(portDp21!!.typeLen)
                        System.arraycopy(portDp21!!.typeValue!!, 1, dataBuff, 0, portDp21!!.typeLen)
                        val endTimestamp = DeviceNavigator.bytesToLong(dataBuff).toLong()
                        val t4date = T4Date.getT4DateByParam(endTimestamp)
                        // Current time in seconds shifted by the API time offset. The decoded end
                        // time is compared on this same scale.
                        val nowTime = System.currentTimeMillis() / 1000 + Business.getApiTimeDiff()
                        // second stays -1 when the 0x13 point has no value, which sends the port
                        // into the clearing branch below.
                        var second = -1
                        if (portDp13!!.typeValue != null) {
                            dataBuff = ByteArray(portDp13!!.typeLen)
                            System.arraycopy(portDp13!!.typeValue!!, 1, dataBuff, 0, portDp13!!.typeLen)
                            second = DeviceNavigator.bytesToLong(dataBuff).toInt()
                        }
                        // This test reads as (the end time has passed by at least five seconds and
                        // the count is below 3) or (the duration is not positive). Example:
                        // nowTime 1000, end 994 and count 1 give 998 <= 999, so the port is
                        // cleared. An end of 996 gives 1000 > 999 and falls through to the next
                        // test.
                        if (t4date.timeStamp + 4L <= nowTime - 1L && timerCount < 3 || second <= 0) {
                            val dataBuff21 = portDp30!!.typeValue
                            if (dataBuff21 != null) {
                                // Clearing keeps the high nibble of the 0x1e byte and zeroes the
                                // count, so 0x23 becomes 0x20. It also zeroes every byte of the
                                // 0x15 value after the leading one.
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
                            // getTimeByTimeStamp receives milliseconds, hence the multiplication
                            // by 1000. getParamByDate turns the date back into the packed number
                            // that the point stores.
                            val timeDate = T4Date.getTimeByTimeStamp((nowTime + second) * 1000)
                            val newEndTime = timeDate.getParamByDate()
                            val newEndTimeBuff = ByteArray(4)
                            var idx = 0
                            // Writes the packed value little-endian into four bytes, lowest byte
                            // first. The idx == 0 branch gives the same result as a shift by zero.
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
                                        // Places those four bytes after the leading byte of the
                                        // 0x15 value.
                                        newBuff[index] = newEndTimeBuff[index - 1]
                                    }
                                }
                            }
                        } else {
                            // The timer has neither expired nor run longer than its duration. This
                            // port needs no change, and flag is not set for it.
                            continue
                        }
                        flag = true
                    } else {
                        val dataBuff21 = portDp30!!.typeValue
                        if (dataBuff21 != null) {
                            dataBuff21[1] = (dataBuff21[1].toInt() and 0xf0).toByte()
                        }
                        flag = true
                    }
                }
            }
            // Nothing is re-encoded unless some port changed.
            if (flag) {
                val portStatus = DpCodec.toHexString(localDpList, v2)
                // A status with a '#' keeps its first three characters as the header, and the
                // re-encoded data points follow.
                return if (deviceStatusStr.indexOf("#") != -1) deviceStatusStr.substring(0, 3) + portStatus else portStatus
            }
        }
        return null
    }

    /**
     * Merges the local status [maps] into the status from the network [maps1]: a port whose
     * timer matches within five seconds keeps the local values. Returns the merged status.
     */
    private fun checkEndTime(maps: String, maps1: String): String {
        // Starts from the network string, so any mismatch found below returns it unchanged.
        var result = maps1
        logConcatenated("result-1:", maps, Logger.instance, TAG)
        // Both strings must have the form head;port|port|.... A string without ';' makes index 1
        // throw. A port needs at least five comma-separated fields, because fields 3 and 4 are
        // read.
        val mapList = copyToList(maps.split(";"))
        val mapList1 = copyToList(maps1.split(";"))
        val mapPort0 = copyToList(mapList[0].split(","))
        val mapPort1 = copyToList(mapList1[0].split(","))
        // When the first header fields differ, nothing is merged and the network string is
        // returned after logging.
        if (mapPort0[0] != mapPort1[0]) {
            Logger.logError(TAG, "result0:$maps1")
        } else {
            val group0 = copyToList(mapList[1].split("|"))
            val group1 = copyToList(mapList1[1].split("|"))
            // Ports are matched by position, so a different port count also skips the merge.
            if (group0.size != group1.size) {
                Logger.logError(TAG, "result1:$maps1")
            } else {
                for (port in 0 until group1.size) {
                    val port_0 = copyToList(group0[port].split(","))
                    val port_1 = copyToList(group1[port].split(","))
                    // A port is merged only when field 0 matches and is not "0", field 4 matches,
                    // and field 5 matches where the local port has one. Any other port keeps the
                    // network text.
                    if (port_0[0] == port_1[0]) {
                        if (port_1[0] != "0") {
                            if (port_0[4] == port_1[4]) {
                                if (port_0.size >= 6) {
                                    if (port_0[5] != port_1[5]) {
                                        continue
                                    }
                                }
                                try {
                                    // Field 3 values at most five apart count as the same timer. A
                                    // larger gap, or a non-numeric field (caught below), leaves
                                    // the network port in place.
                                    val diff: Long = abs(port_0[3].toLong() - port_1[3].toLong())
                                    if (diff > 5) {
                                        Logger.logError(TAG, "result2:$maps1")
                                    } else if (mapPort0[2] != mapPort1[2] || port_0[1] != port_1[1] || port_0[2] != port_1[2]) {
                                        mapPort0[1] = mapPort1[1]
                                        mapPort0[2] = mapPort1[2]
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
                                        // When nothing in the compared fields differs, the local
                                        // port text is used as it stands.
                                        group1[port] = group0[port]
                                    }
                                } catch (e: NumberFormatException) {
                                    e.printStackTrace()
                                }
                            }
                        }
                    }
                }
                // The result is the network header followed by the merged ports joined with '|'.
                // Callers compare it with the stored value, and equality means the report is
                // dropped.
                result = mapList1[0] + ";"
                for (i in group1.indices) {
                    if (i == group1.size - 1) {
                        result += group1[i]
                    } else {
                        result = result + group1[i] + "|"
                    }
                }
                logConcatenated("result3:", result, Logger.instance, TAG)
            }
        }
        return result
    }

    /**
     * These private D fields are separate from D01 to D40. The address helpers do not reach them,
     * but checkData, updateStatus and the checker thread pick them up by name, and getReportState
     * lists several of them.
     */
    private var D1: String = ""
    private var D7: String = ""
    private var D8: String = ""
    private var D57: String = ""
    private var D2: String = ""
    private var D3: String = "" //光感
    private var D4: String = "" //定时
    private var D5: String = "" //倒计时
    private var D6: String = "" //倒计时
    private var D9: String = ""
    private var D46: String = ""
    private var D53: String = ""
    private var D54: String = ""
    private var D98: String = ""
    private var D100: String = ""
    private var D101: String = ""
    private var D102: String = ""
    private var D103: String = ""
    private var D104: String = ""
    private var D105: String = ""
    private var D106: String = ""
    private var D107: String = ""
    private var D108: String = ""
    private var D109: String = ""
    private var D110: String = ""
    private var D111: String = ""
    private var D112: String = ""
    private var D113: String = ""
    private var D114: String = ""
    private var D115: String = ""
    private var D116: String = ""
    private var D117: String = ""
    private var paramTimeDiff: Long = 0

    /**
     * Runs checkData first, which rewrites expired timers in this object, then builds the report
     * line from the same object. A state of 21 to 4097 characters is sent as MID, T and S. An
     * empty, shorter or longer state falls back to the list of D fields, in which D1, D2, D7, D8
     * and D9 are the private single-digit fields.
     */
    fun getReportState(): String {
        val checkData = checkData()
        var reportState = ""
        reportState = if (!checkData.state.isNullOrEmpty()) {
            //如果state解析不成功，则拼接旧的数据上报
            if (checkData.state!!.length > 4097
                || checkData.state!!.length < 21
            ) {
                //老数据
                "MID=${checkData.MID}" +
                        ", T=${checkData.timeStamp}" +
                        ", D1=${checkData.D1}" +
                        ", D2=${checkData.D2}" +
                        ", D57=${checkData.D57}" +
                        ", D7=${checkData.D7}" +
                        ", D8=${checkData.D8}" +
                        ", D9=${checkData.D9}" +
                        ", D10=${checkData.D10}" +
                        ", D11=${checkData.D11}" +
                        ", D12=${checkData.D12}" +
                        ", D13=${checkData.D13}" +
                        ", D14=${checkData.D14}" +
                        ", D17=${checkData.D17}" +
                        ", D18=${checkData.D18}" +
                        ", D19=${checkData.D19}" +
                        ", D20=${checkData.D20}" +
                        ", D21=${checkData.D21}" +
                        ", D22=${checkData.D22}" +
                        ", D23=${checkData.D23}" +
                        ", D24=${checkData.D24}" +
                        ", D25=${checkData.D25}" +
                        ", D36=${checkData.D36}" +
                        ", D46=${checkData.D46}" +
                        ", D53=${checkData.D53}" +
                        ", D54=${checkData.D54}" +
                        ", D98=${checkData.D98}" +
                        ", D101=${checkData.D101}" +
                        ", D102=${checkData.D102}" +
                        ", D103=${checkData.D103}" +
                        ", D104=${checkData.D104}" +
                        ", D105=${checkData.D105}" +
                        ", D106=${checkData.D106}" +
                        ", D107=${checkData.D107}" +
                        ", D108=${checkData.D108}" +
                        ", D109=${checkData.D109}" +
                        ", D110=${checkData.D110}" +
                        ", D100=${checkData.D100}" +
                        ", D111=${checkData.D111}" +
                        ", D112=${checkData.D112}" +
                        ", D113=${checkData.D113}" +
                        ", D114=${checkData.D114}" +
                        ", D115=${checkData.D115}" +
                        ", D116=${checkData.D116}" +
                        ", D117=${checkData.D117}"
            } else {
                "MID=${checkData.MID}" +
                        ", T=${checkData.timeStamp}" +
                        ", S=${checkData.state}"
            }
        } else {
            //老数据
            "MID=${checkData.MID}" +
                    ", T=${checkData.timeStamp}" +
                    ", D1=${checkData.D1}" +
                    ", D2=${checkData.D2}" +
                    ", D57=${checkData.D57}" +
                    ", D7=${checkData.D7}" +
                    ", D8=${checkData.D8}" +
                    ", D9=${checkData.D9}" +
                    ", D10=${checkData.D10}" +
                    ", D11=${checkData.D11}" +
                    ", D12=${checkData.D12}" +
                    ", D13=${checkData.D13}" +
                    ", D14=${checkData.D14}" +
                    ", D17=${checkData.D17}" +
                    ", D18=${checkData.D18}" +
                    ", D19=${checkData.D19}" +
                    ", D20=${checkData.D20}" +
                    ", D21=${checkData.D21}" +
                    ", D22=${checkData.D22}" +
                    ", D23=${checkData.D23}" +
                    ", D24=${checkData.D24}" +
                    ", D25=${checkData.D25}" +
                    ", D36=${checkData.D36}" +
                    ", D46=${checkData.D46}" +
                    ", D53=${checkData.D53}" +
                    ", D54=${checkData.D54}" +
                    ", D98=${checkData.D98}" +
                    ", D101=${checkData.D101}" +
                    ", D102=${checkData.D102}" +
                    ", D103=${checkData.D103}" +
                    ", D104=${checkData.D104}" +
                    ", D105=${checkData.D105}" +
                    ", D106=${checkData.D106}" +
                    ", D107=${checkData.D107}" +
                    ", D108=${checkData.D108}" +
                    ", D109=${checkData.D109}" +
                    ", D110=${checkData.D110}" +
                    ", D100=${checkData.D100}" +
                    ", D111=${checkData.D111}" +
                    ", D112=${checkData.D112}" +
                    ", D113=${checkData.D113}" +
                    ", D114=${checkData.D114}" +
                    ", D115=${checkData.D115}" +
                    ", D116=${checkData.D116}" +
                    ", D117=${checkData.D117}"
        }
        return reportState
    }

    /**
     * Makes a repeated report compare equal to the stored one. Callers pass the incoming value as
     * oldStatus and the stored value as newStatus. When a port has the same non-zero running
     * nibble and the same duration in both, and their event times are at most five seconds apart,
     * the stored event-time value is copied into the incoming list. The incoming string is then
     * re-encoded behind its own three-character header. Otherwise oldStatus is returned as is,
     * including for empty input, a model without data points, or an exception.
     */
    private fun dpStatusCheckTwiceStatus(
        oldStatus: String,
        newStatus: String?,
        modelCode: Int
    ): String {
        if (newStatus.isNullOrEmpty() || oldStatus.isEmpty()) {
            return oldStatus
        }
        try {
            val deviceModel = GlobalModelUtils.findModelByModelCode(modelCode)
            if (deviceModel?.dpList.isNullOrEmpty()) {
                return oldStatus
            }
            //只保存DP状态区的字段
            var isAdd = 1
            // The v2 flag comes from oldStatus alone and is used to decode both strings, so the
            // stored string is read with the incoming header's layout.
            var oldDpStatus: String
            if (oldStatus.indexOf("#") != -1) {
                isAdd = if (oldStatus.substring(1, 2) == "1") 1 else 0
                oldDpStatus = oldStatus.substring(3)
            } else {
                oldDpStatus = oldStatus
            }

            var newDpStatus: String = newStatus
            if (newStatus.indexOf("#") != -1) {
                newDpStatus = newStatus.substring(3)
            }

            val oldStatusList = DpDeviceStatus.analyzeDpDeviceStatus(oldDpStatus, isAdd == 1)
            val newStatusList = DpDeviceStatus.analyzeDpDeviceStatus(newDpStatus, isAdd == 1)

            //新旧状态的事件时间相差不超过5秒时，用新的事件时间更新旧状态
            var isBleEqual = false
            // deviceModel is non-null here, because a null model makes dpList.isNullOrEmpty() true
            // and the method returns early.
            for (p in 1..deviceModel!!.portNum) {
                val oldDpWKStatus =
                    getDpDeviceStatus(oldStatusList, deviceModel, isAdd == 1, DpStatusCode.WK_STATE, p)
                //预警状态
                val oldDpAlarmStatus = getDpDeviceStatus(oldStatusList, deviceModel, isAdd == 1, DpStatusCode.ALARM, p)

                val oldDpDurationStatus =
                    getDpDeviceStatus(oldStatusList, deviceModel, isAdd == 1, DpStatusCode.DURATION, p)
                //上报时间
                val oldDpEventTimeStatus =
                    getDpDeviceStatus(oldStatusList, deviceModel, isAdd == 1, DpStatusCode.EVENT_TIME, p)
                var oldDuration = -1
                // Duration: the typeLen data bytes after the leading byte are padded with zeros to
                // at least eight bytes and read as a little-endian long. For example, 3C 00 gives
                // 60. -1 means there is no duration point.
                if (oldDpDurationStatus?.typeValue != null && oldDpDurationStatus.typeLen > 0) {
                    var data = ByteArray(oldDpDurationStatus.typeLen)
                    System.arraycopy(oldDpDurationStatus.typeValue!!, 1, data, 0, oldDpDurationStatus.typeLen)
                    val bytes = if (data.size < 8) {
                        ByteArray(8)
                    } else {
                        ByteArray(data.size)
                    }
                    for (i in bytes.indices) {
                        bytes[i] = 0x00
                    }
                    for ((i, item) in data.withIndex()) {
                        if (i < bytes.size) {
                            bytes[i] = item
                        }
                    }
                    val wrap = ByteBuffer.wrap(bytes)
                    wrap.order(ByteOrder.LITTLE_ENDIAN)
                    oldDuration = wrap.long.toInt()
                }
                var oldLevel = -1
                if (oldDpAlarmStatus?.typeValue?.size ?: 0 >= 1) {
                    oldLevel = oldDpAlarmStatus?.typeValue!![0].toInt()
                }
                // Running nibble: the low four bits of the second byte of a two-byte WK_STATE
                // value, or 0 when that point is absent or has another length.
                var oldOn = 0
                if (oldDpWKStatus?.typeValue != null && oldDpWKStatus?.typeValue?.size == 2) {
                    oldOn = oldDpWKStatus.typeValue!![1].toInt() and 0x0f
                } else {
                    oldOn = 0
                }


                //更新后将不同的部分的state同步
                val newDpWKStatus =
                    getDpDeviceStatus(newStatusList, deviceModel, isAdd == 1, DpStatusCode.WK_STATE, p)
                //预警状态
                val newDpAlarmStatus = getDpDeviceStatus(newStatusList, deviceModel, isAdd == 1, DpStatusCode.ALARM, p)

                val newDpDurationStatus =
                    getDpDeviceStatus(newStatusList, deviceModel, isAdd == 1, DpStatusCode.DURATION, p)
                //上报时间
                val newDpEventTimeStatus =
                    getDpDeviceStatus(newStatusList, deviceModel, isAdd == 1, DpStatusCode.EVENT_TIME, p)
                var newDuration = -1
                if (newDpDurationStatus?.typeValue != null && newDpDurationStatus.typeLen > 0) {
                    var data = ByteArray(newDpDurationStatus.typeLen)
                    System.arraycopy(newDpDurationStatus.typeValue!!, 1, data, 0, newDpDurationStatus.typeLen)
                    val bytes = if (data.size < 8) {
                        ByteArray(8)
                    } else {
                        ByteArray(data.size)
                    }
                    for (i in bytes.indices) {
                        bytes[i] = 0x00
                    }
                    for ((i, item) in data.withIndex()) {
                        if (i < bytes.size) {
                            bytes[i] = item
                        }
                    }
                    val wrap = ByteBuffer.wrap(bytes)
                    wrap.order(ByteOrder.LITTLE_ENDIAN)
                    newDuration = wrap.long.toInt()
                }
                var newLevel = -1
                if (newDpAlarmStatus?.typeValue?.size ?: 0 >= 1) {
                    newLevel = newDpAlarmStatus?.typeValue!![0].toInt()
                }
                var newOn = 0
                if (newDpWKStatus != null && newDpWKStatus?.typeValue != null && newDpWKStatus?.typeValue?.size == 2) {
                    newOn = newDpWKStatus?.typeValue!![1].toInt() and 0x0f
                } else {
                    newOn = 0
                }
                // Only ports that are running, with the same nibble and the same duration on both
                // sides, have their event times compared.
                if (oldOn == newOn && oldOn != 0 && oldDuration == newDuration) {
                    var oldDeviceTime = 0L
                    // The event time needs at least five bytes. Bytes 1 to 4 are read
                    // little-endian, zero-extended to a long and converted through T4Date to a
                    // timestamp. The value is 0 when the point is missing.
                    if (oldDpEventTimeStatus?.typeValue != null && oldDpEventTimeStatus?.typeValue?.size ?: 0 >= 5) {
                        val data = ByteArray(4)
                        System.arraycopy(oldDpEventTimeStatus.typeValue!!, 1, data, 0, 4)
                        val bytes = ByteArray(8)
                        for (i in bytes.indices) {
                            bytes[i] = 0x00
                        }
                        for ((i, item) in data.withIndex()) {
                            if (i < bytes.size) {
                                bytes[i] = item
                            }
                        }
                        val wrap = ByteBuffer.wrap(bytes)
                        wrap.order(ByteOrder.LITTLE_ENDIAN)
                        oldDeviceTime = T4Date.getT4DateByParam(wrap.long).timeStamp
                    }
                    var newDeviceTime = 0L
                    if (newDpEventTimeStatus?.typeValue != null && newDpEventTimeStatus?.typeValue?.size ?: 0 >= 5) {
                        val data = ByteArray(4)
                        System.arraycopy(newDpEventTimeStatus.typeValue!!, 1, data, 0, 4)
                        val bytes = ByteArray(8)
                        for (i in bytes.indices) {
                            bytes[i] = 0x00
                        }
                        for ((i, item) in data.withIndex()) {
                            if (i < bytes.size) {
                                bytes[i] = item
                            }
                        }
                        val wrap = ByteBuffer.wrap(bytes)
                        wrap.order(ByteOrder.LITTLE_ENDIAN)
                        newDeviceTime = T4Date.getT4DateByParam(wrap.long).timeStamp
                    }
                    // Example: event times 1000 and 1004 differ by 4, so the incoming list takes
                    // the stored event-time bytes. Times 1000 and 1006 leave both lists as they
                    // are. Both points must exist, because a missing point would count as time 0.
                    if (abs(oldDeviceTime - newDeviceTime) <= 5 && oldDpEventTimeStatus != null && newDpEventTimeStatus != null) {
                        //跟新时间戳
                        oldDpEventTimeStatus.typeValue = newDpEventTimeStatus.typeValue
                        isBleEqual = true
                    }
                }
            }


            // The re-encoded string now carries the stored event time. When nothing else differs,
            // callers see it equal to the stored value and drop the report.
            if (isBleEqual) {
                val dpString = DpCodec.toHexString(oldStatusList, isAdd == 1)
                return oldStatus.substring(0, 3) + dpString
            } else {
                return oldStatus
            }

        } catch (e: Exception) {
            e.printStackTrace()
            return oldStatus
        }

    }

    /**
     * Finds the decoded point for one port and status code. In the v2 layout (isNewModel), the
     * model entry with that dpPort and dpCode supplies the dpId to match. Otherwise the first
     * point of that type code is returned for every port. deviceModel.dpList must be non-null,
     * which the caller checks first. Returns null when nothing matches.
     */
    private fun getDpDeviceStatus(
        statusList: ArrayList<DpDeviceStatus>,
        deviceModel: ProductModel.DeviceModel,
        isNewModel: Boolean,
        statusCode: DpStatusCode,
        p: Int
    ): DpDeviceStatus? {
        var d: RecDeviceDpModel? = null
        if (isNewModel) {
            loop@ for (dp in deviceModel.dpList!!) {
                if (dp.dpPort == p && dp.dpCode == statusCode.code) {
                    d = dp
                    break@loop
                }
            }
            loop@ for (item in statusList) {
                if (item.typeCode == statusCode.code && d != null && item.dpId == d.dpId) {
                    return item
                }
            }
        } else {
            loop@ for (item in statusList) {
                if (item.typeCode == statusCode.code) {
                    return item
                }
            }
        }
        return null
    }

    /**
     * Fixes timer data in place, under the lock, across state and every field whose name starts
     * with D, then returns this object so that getReportState can read the result. Empty D fields
     * are skipped. Each sub-device is checked according to its product: legacy timer lists are
     * cleaned by splitting, and hex data-point statuses go through checkBleEndTime.
     */
    @Throws(IllegalAccessException::class)
    fun checkData(): DeviceStatus {
        synchronized(lock) {
        val declaredFields =
            ReactViewUtils.asList(DeviceStatus::class.java.declaredFields) as Iterator<java.lang.reflect.Field>
        for (field in declaredFields) {
            var check = true
            field!!.isAccessible = true
            if (field.name == "state") {
                val mainDevice = Business.getMainDevice(MID)
                // state is checked only for the three BLE main-device models. Other or unknown
                // main devices leave it untouched.
                if (mainDevice == null || (mainDevice.modelCode != ProductModel.BLE_MAIN_DEVICE_1.modelCode && mainDevice.modelCode != ProductModel.BLE_MAIN_DEVICE_2.modelCode && mainDevice.modelCode != ProductModel.BLE_MAIN_DEVICE_3.modelCode)) {
                    continue
                }

                val pcode = mainDevice.pcode
                val productModel = mainDevice.modelCode
                val oldS = field.get(this) as String
                // checkBleEndTime returns null when nothing changed, and the field then keeps its
                // value.
                val deviceStatus = checkBleEndTime(oldS, pcode, productModel)
                check = deviceStatus.isNullOrEmpty()
                if (!check) {
                    field[this] = deviceStatus
                }
                continue
            }



            if (field.name.startsWith("D")) {
                val deviceStatus = field[this] as? String
                if (deviceStatus.isNullOrEmpty()) {
                    continue
                }
                // The number after D is the sub-device address: D03 gives 3, and D57 gives 57.
                val p = field.name.replace("D", "").toInt()
                val subDevice = Business.getSubDevice(MID, p)
                val pcode = subDevice?.pcode ?: -1
                val modelCode = subDevice?.modelCode ?: -1
                //老设备处理
                if (pcode == ProductModel.LEGACY_SUB_DEVICE_1.pCode
                    || pcode == ProductModel.LEGACY_SUB_DEVICE_2.pCode
                    || pcode == ProductModel.LEGACY_SUB_DEVICE_3.pCode
                    || pcode == ProductModel.LEGACY_SUB_DEVICE_4.pCode
                    || pcode == ProductModel.LEGACY_SUB_DEVICE_5.pCode
                ) {
                    val oldS = field.get(this) as String
                    // A '#' at index 2 marks hex data points even on a legacy product, so the list
                    // parsing below is skipped for it.
                    if (oldS.indexOf("#") == 2) {
                        var deviceStatus = checkBleEndTime(oldS, pcode, subDevice!!.modelCode)
                        check = deviceStatus.isNullOrEmpty()
                        if (!check) {
                            field[this] = deviceStatus
                        }
                        continue
                    }
                    // Legacy format head;timer|timer|.... Each timer is comma-separated, with
                    // field 0 as the in-use flag, field 3 as the end time and field 4 as the
                    // duration.
                    val split = TransformUtils.copyToList(oldS.split(";"))
                    if (split.size >= 2) {
                        val states = TransformUtils.copyToList(split[1].split("|"))
                        for (i in states.indices) {
                            val item = states[i]
                            val itemSplit = TransformUtils.copyToList(item.split(","))
                            if (itemSplit.size >= 5) {
                                val cur = System.currentTimeMillis() / 1000
                                // Field 3 includes the API offset recorded for this address.
                                // Subtracting that offset puts it on the same scale as cur.
                                var paramTimeDiff = getParamTimeDiff(p)

                                val inUse = itemSplit[0].toInt()
                                val second = itemSplit[3].toLong() - paramTimeDiff
                                val inter = itemSplit[4].toInt()
                                // Example: cur 1000 and offset 3600 with field 3 at 4599 give
                                // second 999 <= 999, so the timer is zeroed. With field 3 at 4700
                                // and duration 60, 1100 - 1000 = 100 > 60, so field 3 becomes 1000
                                // + 60 + 3600 = 4660.
                                if (inUse != 0 && second <= cur - 1) {
                                    itemSplit[0] = "0"
                                    itemSplit[3] = "0"
                                    itemSplit[4] = "0"
                                    var template = ""
                                    for (index in itemSplit.indices) {
                                        template += if (index == itemSplit.size - 1) {
                                            itemSplit[index]
                                        } else {
                                            itemSplit[index] + ","
                                        }
                                    }
                                    states[i] = template
                                } else if (inUse != 0) {
                                    //正在工作,同时剩余的时间大于设定时长
                                    if (second - cur > inter) {
                                        itemSplit[3] = "${cur + inter + paramTimeDiff}"
                                        var template = ""
                                        for (index in itemSplit.indices) {
                                            template += if (index == itemSplit.size - 1) {
                                                itemSplit[index]
                                            } else {
                                                itemSplit[index] + ","
                                            }
                                        }
                                        states[i] = template
                                    }
                                }
                            }
                        }
                        //处理完成后
                        split[1] = ""
                        for (ii in states.indices) {
                            if (ii == states.size - 1) {
                                split[1] += states[ii]
                            } else {
                                split[1] += states[ii] + "|"
                            }
                        }
                        // The rebuilt string is written back even when no timer changed.
                        field[this] = split[0] + ";" + split[1]
                    }
                } else {
                    // Other products are checked only when Business classifies them as normal
                    // data-point devices.
                    if (Business.isNormalDpDevice(pcode, modelCode)) {
                        val oldS = field.get(this) as String
                        var deviceStatus = checkBleEndTime(oldS, pcode, subDevice!!.modelCode)
                        check = deviceStatus.isNullOrEmpty()
                        if (!check) {
                            field[this] = deviceStatus
                        }
                    }
                }
            }
        }
        }
        return this
    }

    /**
     * Reads D01 to D40 by address, zero-padding addresses 1 to 9, and returns an empty string
     * above 40. An address of 0 or below builds a name such as D00, which getDeclaredField rejects
     * with NoSuchFieldException.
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
        val param = DeviceStatus::class.java.getDeclaredField(id).get(this) as? String ?: ""
        return param
    }

    /**
     * 获取状态码参数更新时间
     */
    fun getParamTime(i : Int):Long{
        // Returns the recorded update time for D01 to D40, or timeStamp when the id has no entry.
        // Addresses above 40 give 0.
        if(i > 40){
            return 0
        }
        val id = if(i < 10){
            "D0$i"
        }else{
            "D$i"
        }
        return updateTime[id]?:timeStamp
    }

    /**
     * 获取状态码参数更新时间差
     */
    fun getParamTimeDiff(i : Int):Long{
        // Returns the offset used to convert stored end times: the map entry for the id parsed as
        // a Long. It falls back to timeDiff when the entry is absent or empty, or when the address
        // is above 40. Entries written here from timeDiff.toString() or from a BigDecimal rounded
        // to scale 0 parse as whole numbers.
        if(i > 40){
            return timeDiff
        }
        val id = if(i < 10){
            "D0$i"
        }else{
            "D$i"
        }
        return if(map[id].isNullOrEmpty()){
            timeDiff
        }else{
            map[id]?.toLong()?:timeDiff
        }
    }

    /**
     * Reads recich from the main device record, and returns 1 when no main device is found for
     * MID.
     */
    fun getRecich(): Int {
        val mainDevice = Business.getMainDevice(MID)
        if (mainDevice != null) {
            return mainDevice.recich
        }
        return 1
    }

    /**
     * Stores a raw status for an address, records its time offset and posts UPDATE_STATUS_CHANGE.
     * Addresses above 40 are ignored. No updateTime entry is written, so getParamTime keeps its
     * earlier answer for this id.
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


            val msg = EventMsg()
            msg.mode = "multi"
            msg.action = Action.UPDATE_STATUS_CHANGE
            // The post happens inside the lock, so subscribers that EventBus delivers on the
            // posting thread run while the lock is held.
            EventBus.getDefault().post(msg)
        }

    }

    /**
     * 按地址和端口更新子设备状态
     */
    fun setParamByAddrPort(
        addr: Int,
        port: Int,
        status: String,
        timeDiff: Long
    ) {
        // Merges a status for one port of the sub-device at addr into its stored string. Nothing
        // happens when addr is above 40 or the stored string is empty. Three layouts are handled:
        // hex data points of a BLE device, hex data points of other devices, and legacy port
        // entries joined with '|'.
        synchronized(lock) {
            if (addr > 40) return
            val id = if (addr < 10) "D0" + addr else "D" + addr
            val field = DeviceStatus::class.java.getDeclaredField(id)
            val param = field[this] as String
            if (param.isNotEmpty()) {
                val modelDevice = Business.getSubDevice(MID, addr)
                if (modelDevice != null && Business.isBleDevice(
                        modelDevice.pcode,
                        modelDevice.modelCode
                    )) {
                    // For a BLE device, only a stored string containing '#' is edited. In every
                    // case the method returns at the end of this block without writing map.
                    if (param.indexOf("#") != -1) {
                        //有Dp数据
                        val dpHead = param.substring(1, 2)
                        val dp = param.substring(3)
                        val isRelay = dpHead == "1"
                        //老数据状态转换
                        val dpList = DpDeviceStatus.analyzeDpDeviceStatus(dp, isRelay)
                        val model = GlobalModelUtils.findModelByModelCode(modelDevice.modelCode)
                        if (model != null && status.isNotEmpty()) {
                            // The incoming status is comma-separated, and its second element holds
                            // hex points, decoded without the relay layout. With fewer than two
                            // elements nothing is merged, but dpList is still filled, re-encoded
                            // and stored.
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
                                        // Points are matched by type code. In the relay layout a
                                        // match counts only when the model entry for the stored
                                        // point's dpId is on the same port, and the first such
                                        // match ends the search. Otherwise every stored point of
                                        // that type code takes the new value. New points that
                                        // match nothing are appended.
                                        if (newDpDevice.typeCode == reqDpDevice.typeCode) {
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
                            // did is asserted non-null. fillStatuses receives the merged list
                            // before it is re-encoded behind the stored three-character header.
                            DpCodec.fillStatuses(modelDevice.did!!, dpList)
                            val updateState =
                                DpCodec.toHexString(dpList, isRelay)
                            val newState = param.substring(0, 3) + updateState
                            field[this] = newState
                            Logger.logError(
                                TAG,
                                "setParamByAddrPort param=$newState"
                            )
                            val msg = EventMsg()
                            msg.mode = "multi"
                            msg.action = Action.UPDATE_STATUS_CHANGE
                            EventBus.getDefault().post(msg)
                        }
                    }
                    return
                }
                // Non-BLE data-point case, where either side has '#' at index 2. The stored value
                // is replaced, not merged, by the decoded and re-encoded incoming status. An
                // incoming status without '#' is dropped.
                if (param.indexOf("#") == 2 || status.indexOf("#") == 2) {
                    if (modelDevice != null) {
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
                        // The incoming status keeps its own header here, whereas the BLE branch
                        // keeps the stored header.
                        val newStatusString = status.substring(0, 3) + deStatusString
                        field[this] = newStatusString
                        Logger.logError(
                            TAG,
                            "param=" + param
                                    + ",newStatus=" + newStatusString + ",timeDiff:" + timeDiff
                        )
                    } else {
                        // Without a sub-device record, the status is stored raw.
                        field[this] = status
                        Logger.logError(
                            TAG,
                            "param=$param,newStatus=$status,timeDiff:$timeDiff"
                        )
                    }
                    // Only these last two branches record the time offset for the id.
                    map[id] = timeDiff.toString()

                    val msg = EventMsg()
                    msg.mode = "multi"
                    msg.action = Action.UPDATE_STATUS_CHANGE
                    EventBus.getDefault().post(msg)
                } else {
                    // Legacy layout: ports joined by '|', each port written as head;status. port
                    // is 1-based. A port beyond the entry count is ignored, and a port of 0 or
                    // less produces a negative index that throws.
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

                            val msg = EventMsg()
                            msg.mode = "multi"
                            msg.action = Action.UPDATE_STATUS_CHANGE
                            EventBus.getDefault().post(msg)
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
        // A non-empty version is also written to the main device record and saved locally. The
        // field is set even when the value is empty, and none of this takes the lock.
        if (value.isNotEmpty()) {
            val device = Business.getMainDevice(MID)
            if (device != null) {
                device.softVer = value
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
        // Builds entries such as {D03 ='...', time = 1234}, for a non-empty state, for D01 to D40
        // and for propVer. A missing updateTime entry prints as null.
        var logInfo = ""
        val state =
            DeviceStatus::class.java.getDeclaredField("state").get(this) as String?
        if (!state.isNullOrEmpty()) {
            // The state entry also reports onlineTimeStamp next to its update time.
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

    /**
     * 设备状态更新
     * @param status : 新的设备状态
     * @return
     * 是否需要同步
     */
    fun updateStatus(status: DeviceStatus): Boolean {
        // Merges another DeviceStatus into this one field by field, comparing the other object's
        // updateTime entries with this object's. Returns true when the other object holds an older
        // value for some D field, or an older state for a device other than the main-device
        // product.
        var needSync = false
        synchronized(lock) {
            // getDeclaredFields returns fields in no particular order, so whether connected has
            // already been updated when state is handled depends on the runtime.
            val classFields = DeviceStatus::class.java.declaredFields
            // The other object's per-field times are read from its updateTime map. A missing entry
            // counts as 0.
            val updateTimes = DeviceStatus::class.java.getDeclaredField("updateTime").get(status) as HashMap<String, Long>
            for (field in classFields.iterator()) {
                try {
                    field.setAccessible(true)
                    val fieldName = field.getName()
                    if (fieldName.startsWith("D") || fieldName == "softVer") { //设备状态
                        val statusTime = updateTimes[fieldName] ?: 0L
                        // Example: with this object's time at 200 and the other's at 150, needSync
                        // turns true and the value is not taken, unless the iotId differs under
                        // the same MID. With the other's time at 250, the value and the time 250
                        // are taken. Equal times change nothing.
                        if (statusTime < (updateTime[fieldName] ?: 0L)) {
                            if (fieldName.startsWith("D")) {
                                needSync = true
                                Logger.logError(TAG, "needSync:" + needSync + ", time:" + statusTime + ", updateTime[" + fieldName + "]:" + updateTime.get(fieldName))
                            }
                        }
                        // Older values are still taken over from a status of the same MID with another iotId
                        if (statusTime > (updateTime[fieldName] ?: 0L) || (status.iotId != iotId && status.MID == MID)) {
                            // A null value, possible for D41, is skipped, and its update time is
                            // not copied either.
                            val value = field.get(status)
                            if (value == null) {
                                continue
                            }
                            DeviceStatus::class.java.getDeclaredField(fieldName).apply { isAccessible = true }.set(this, value as String)
                            updateTime.put(fieldName, statusTime)
                        }
                    } else if (fieldName == "state") { //设备在线状态
                        val stateTime = updateTimes[fieldName] ?: 0L
                        val mainDevice = Business.getMainDevice(MID)
                        // Main device here means the product equal to mainDeviceModel(). Its state
                        // is also taken when only the online timestamp is newer.
                        val isMainDevice = mainDevice != null && mainDevice.pcode == ProductModel.mainDeviceModel().pCode
                        if (isMainDevice) {
                            if ((stateTime > (updateTime[fieldName] ?: 0L) || status.onlineTimeStamp > onlineTimeStamp)) {
                                val value = field.get(status)
                                if (value == null) {
                                    continue
                                }
                                val declaredField = DeviceStatus::class.java.getDeclaredField(fieldName)
                                val existValue = declaredField.get(this) as? String
                                if (existValue.isNullOrEmpty()) {
                                    declaredField.apply { isAccessible = true }.set(this, value as String)
                                } else {
                                    // The first character of the state is replaced by the current head or connection state
                                    val head = existValue!!.substring(0, 1).toInt()
                                    var newStatus = value as String
                                    if (head > 1) {
                                        newStatus = head.toString() + newStatus.substring(1)
                                    } else {
                                        if (status.connected == "1") {
                                            newStatus = connected + newStatus.substring(1)
                                        }
                                    }
                                    declaredField.apply { isAccessible = true }.set(this, newStatus)
                                }
                                updateTime.put(fieldName, stateTime)
                                onlineTimeStamp = status.onlineTimeStamp
                            }

                        } else {
                            // Other devices also accept equal times. A state that is older on both
                            // counts sets needSync instead.
                            if ((stateTime >= (updateTime[fieldName] ?: 0L)
                                            || status.onlineTimeStamp >= onlineTimeStamp)) {
                                val value = field.get(status)
                                if (value == null) {
                                    continue
                                }
                                DeviceStatus::class.java.getDeclaredField(fieldName).apply { isAccessible = true }.set(this, value as String)
                                updateTime.put(fieldName, stateTime)
                                onlineTimeStamp = status.onlineTimeStamp
                            } else if (stateTime < (updateTime[fieldName] ?: 0L)) {
                                needSync = true
                                Logger.logError(TAG, "needSync:" + needSync + ", time:" + stateTime + ", updateTime[" + fieldName + "]:" + updateTime.get(fieldName))
                            }
                        }
                    } else if (fieldName == "connected") {
                        // connected is copied only for the main-device product, and only when it
                        // differs.
                        val mainDevice = Business.getMainDevice(MID)
                        val isMainDevice = mainDevice != null && mainDevice.pcode == ProductModel.mainDeviceModel().pCode
                        if (isMainDevice) {
                            val value = field.get(status)
                            if (value != connected) {
                                connected = value as String
                            }
                        }
                    }
                } catch (e: IllegalArgumentException) {
                    e.printStackTrace()
                } catch (e: IllegalAccessException) {
                    e.printStackTrace()
                } catch (e: NoSuchFieldException) {
                    e.printStackTrace()
                }
            }
            // The iotId is adopted only when the MID matches, so later merges from that iotId
            // compare by time alone.
            if (iotId != status.iotId) {
                if (MID == status.MID) {
                    iotId = status.iotId
                }
            }
            // Stops the other object's checker thread, which its init started. Without this call,
            // that loop would keep running on data already merged here.
            status.interrupt()
        }
        return needSync
    }

    fun updateValue(data: QueryDeviceStatus) {
        // Applies a query response entry by entry, where each entry has an id, a value and a time.
        // state entries and D or softVer entries are handled, and others are skipped. Accepted
        // entries record param.time in updateTime and the current Business.apiTimeDiff in map,
        // which getParamTimeDiff later supplies to the timer checks.
        synchronized(lock) {
            for (param in data.subDeviceStatus) {
                try {
                    val subId = param.id
                    var isUpdate = false
                    if (subId == "state") {
                        val timeStamp = param.time
                        // A newer state is rebuilt with the connection flag as its first
                        // character. The connected entry is searched for in the same response;
                        // when there are several, the last one wins, with "0" as the default.
                        if (timeStamp != null && timeStamp > (updateTime[subId] ?: 0L)) {
                            val id = DeviceStatus::class.java.getDeclaredField(subId)
                            id.isAccessible = true
                            var connected = "0"
                            val newList: List<QueryDParam> = ArrayList()
                            for (queryDParam in data.subDeviceStatus) {
                                if (queryDParam.id == "connected") {
                                    (newList as ArrayList<QueryDParam>).add(queryDParam)
                                }
                            }
                            for (queryDParam in newList) {
                                connected = queryDParam.value ?: "0"
                                this.connected = connected
                            }
                            val subDeviceInfo =
                                Business.getMainDeviceBean(Business.getDeviceList(), MID)
                            if (subDeviceInfo != null) {
                                if (ProductModel.isBleModel(subDeviceInfo.modelCode)) {
                                    val value = param.value
                                    // Hex data points are expected with '#' at index 2. Any other
                                    // BLE value collapses to the flag followed by 0#.
                                    if (value != null && value.length > 0 && value.indexOf("#") == 2) {
                                        val result = checkBleEndTime(
                                            value,
                                            subDeviceInfo.pcode,
                                            subDeviceInfo.modelCode
                                        ) ?: value
                                        val s =
                                            if (id.get(this) is String) id.get(this) as String else null
                                        if (s == null || s.isEmpty()) {
                                            // The first character of the checked result is dropped
                                            // and the flag prepended. With connected "1", a result
                                            // 01#AB becomes 11#AB.
                                            val endTimeResult = result.substring(1, result.length)
                                            id.set(this, "$connected$endTimeResult")
                                            Logger.logError(
                                                TAG,
                                                "更新状态,localValue:$s,netValue:${param.value},result:$result"
                                            )
                                        } else {
                                            // The equality check includes the first character,
                                            // which result2 takes from the network value and s
                                            // from the stored flag.
                                            val result2 = dpStatusCheckTwiceStatus(
                                                result,
                                                s,
                                                subDeviceInfo.modelCode
                                            )
                                            if (result2 == s) {
                                                Logger.logError(
                                                    TAG,
                                                    "状态不变,丢弃这次状态变化:result:$result2"
                                                )
                                            } else {
                                                val endTimeResult =
                                                    result2.substring(1, result2.length)
                                                id.set(this, "$connected$endTimeResult")
                                                Logger.logError(
                                                    TAG,
                                                    "更新状态,localValue:$s,netValue:${param.value},result:$result2"
                                                )
                                            }
                                        }
                                    } else {
                                        id.set(this, connected + "0#")
                                    }
                                } else {
                                    // Non-BLE main devices store flag,value, with 0,0 as the value
                                    // part when the value is null.
                                    id.set(
                                        this,
                                        connected + "," + (param.value ?: "0,0")
                                    )
                                }
                                this.timeStamp = timeStamp
                                this.onlineTimeStamp = timeStamp
                            } else {
                                // With no main device record the entry is skipped before
                                // updateTime and map are written.
                                continue
                            }
                        } else {
                            // no newer state: rebuild it from the connection flag alone
                            val id = DeviceStatus::class.java.getDeclaredField(subId)
                            id.isAccessible = true
                            val newList = ArrayList<QueryDParam>()
                            for (queryDParam in data.subDeviceStatus) {
                                if (queryDParam.id == "connected") {
                                    newList.add(queryDParam)
                                }
                            }
                            // Without a connected entry nothing is written in this loop, but
                            // updateTime and map are still set below. onlineTimeStamp comes from
                            // the connected entry's own time, 0 when null.
                            for (queryDParam in newList) {
                                val connected = queryDParam.value ?: "0"
                                this.connected = connected
                                val subDeviceInfo =
                                    Business.getMainDeviceBean(Business.getDeviceList(), MID)
                                if (subDeviceInfo != null) {
                                    if (ProductModel.isBleModel(subDeviceInfo.modelCode)) {
                                        id.set(this, connected + "0#")
                                    } else {
                                        id.set(this, connected + ",0,0")
                                    }
                                    this.onlineTimeStamp = queryDParam.time ?: 0L
                                }
                            }
                        }
                        // Both state paths that get here store param.time, 0 when null, together
                        // with the current API offset.
                        updateTime[subId] = param.time ?: 0L
                        map[subId] = Business.apiTimeDiff.toString()
                    } else {
                        if (!subId.startsWith("D") && subId != "softVer") {
                            continue
                        }
                        val timeStamp = param.time
                        // D and softVer entries need a strictly newer time, and an entry with a
                        // null time is skipped.
                        if (timeStamp == null || timeStamp <= (updateTime[subId] ?: 0L)) {
                            continue
                        }

                        val id = DeviceStatus::class.java.getDeclaredField(subId)
                        id.isAccessible = true
                        // Applies the same effect as setSoftVer without calling it: the field is
                        // set, and a non-empty value is persisted on the main device record.
                        if (subId == "softVer") {
                            id.set(this, param.value)
                            val value = param.value
                            if (value != null && value.length > 0) {
                                val mainDeviceBean = Business.getMainDevice(MID)
                                if (mainDeviceBean != null) {
                                    mainDeviceBean.softVer = param.value
                                    Business.updateMainDevice(mainDeviceBean)
                                    LocalDataStore.saveDevice(mainDeviceBean)
                                }
                            }
                            isUpdate = true
                        } else {
                            val paramId = param.id
                            val s1 = paramId.replace("D", "")
                            val i = Integer.parseInt(s1)
                            val subDeviceInfo =
                                Business.getSubDevice(MID, i)
                            val code = subDeviceInfo?.pcode ?: -1
                            val modelCode = subDeviceInfo?.modelCode ?: -1
                            // The six timer products use the list format handled below. Other
                            // products go through the data-point checks when Business classifies
                            // them as normal data-point devices, and are stored raw otherwise.
                            if (code != ProductModel.firstTimerModel().pCode &&
                                code != ProductModel.secondTimerModel().pCode &&
                                code != ProductModel.thirdTimerModel().pCode &&
                                code != ProductModel.fourthTimerModel().pCode &&
                                code != ProductModel.fifthTimerModel().pCode &&
                                code != ProductModel.sixthTimerModel().pCode
                            ) {
                                if (Business.isNormalDpDevice(code, modelCode)) {
                                    // A null value marks the entry as updated without writing the
                                    // field.
                                    if (param.value != null) {
                                        val checkBleEndTimeResult =
                                            checkBleEndTime(param.value!!, code, subDeviceInfo!!.modelCode)
                                        val result = checkBleEndTimeResult ?: param.value!!
                                        val s =
                                            if (id.get(this) is String) id.get(this) as String else null
                                        // result2 is compared with the stored string. Equality
                                        // means the report repeats what is stored, and map keeps
                                        // its earlier offset.
                                        val result2 =
                                            dpStatusCheckTwiceStatus(
                                                result,
                                                s,
                                                subDeviceInfo.modelCode
                                            )
                                        if (s == null || s.isEmpty()) {
                                            id.set(this, result2)
                                            Logger.logError(
                                                TAG,
                                                "更新状态,localValue:$s,netValue:${param.value},result:$result2"
                                            )
                                            isUpdate = true
                                        } else if (result2 == s) {
                                            Logger.logError(
                                                TAG,
                                                "状态不变,丢弃这次状态变化:result:$result2"
                                            )
                                            isUpdate = false
                                        } else {
                                            id.set(this, result2)
                                            Logger.logError(
                                                TAG,
                                                "更新状态,localValue:$s,netValue:${param.value},result:$result2"
                                            )
                                            isUpdate = true
                                        }
                                    } else {
                                        isUpdate = true
                                    }
                                } else {
                                    val value = param.value
                                    id.set(this, value)
                                    isUpdate = true
                                }
                            } else {
                                val value = param.value
                                // Timer products without '#' at index 2 use head;timer|timer, with
                                // fields 0, 3 and 4 meaning the same as in checkData.
                                if (value == null || value.indexOf("#") != 2) {
                                    val params: ArrayList<String> =
                                        param.value?.split(";")?.toCollection(ArrayList()) ?: ArrayList()
                                    // true once the field was written from the checked list
                                    var handled = false
                                    // With fewer than two parts, handled stays false and the raw
                                    // value is stored.
                                    if (params.size >= 2) {
                                        val tempParams = params[1].split("|").toCollection(ArrayList())
                                        params[1] = ""
                                        for (m in 0 until tempParams.size) {
                                            val status = tempParams[m].split(",").toCollection(ArrayList())
                                            // expired entries are reset, end times beyond their duration are capped
                                            if (status.size >= 5) {
                                                val now = System.currentTimeMillis() / 1000
                                                val paramTimeDiff = getParamTimeDiff(i)
                                                val state = status[0].toInt()
                                                val endTime = status[3].toLong() - paramTimeDiff
                                                val duration = status[4].toInt()
                                                // Same expiry and capping rule as checkData.
                                                // Example: now 1000, offset 0, end 1200 and duration
                                                // 60 give 200 > 60, so the end becomes 1060.
                                                if (state != 0 && endTime <= now - 1L) {
                                                    status[0] = "0"
                                                    status[3] = "0"
                                                    status[4] = "0"
                                                    var s = ""
                                                    for (j in 0 until status.size) {
                                                        s += if (j == status.size - 1) status[j] else status[j] + ","
                                                    }
                                                    tempParams[m] = s
                                                } else if (state != 0) {
                                                    val durationSeconds = duration.toLong()
                                                    if (endTime - now > durationSeconds) {
                                                        status[3] = (now + durationSeconds + paramTimeDiff).toString()
                                                        var s = ""
                                                        for (j in 0 until status.size) {
                                                            s += if (j == status.size - 1) status[j] else status[j] + ","
                                                        }
                                                        tempParams[m] = s
                                                    }
                                                }
                                            }
                                            if (m == tempParams.size - 1) {
                                                params[1] = params[1] + tempParams[m]
                                            } else {
                                                params[1] = params[1] + tempParams[m] + "|"
                                            }
                                        }
                                        isUpdate = true
                                        val newValue = params[0] + ";" + params[1]
                                        val s =
                                            if (id.get(this) is String) id.get(this) as String else null
                                        // When a value is stored, checkEndTime decides between
                                        // local and network port data. When none is stored,
                                        // handled stays false and the raw param.value is written
                                        // below.
                                        if (s != null && s.isNotEmpty()) {
                                            val result2 = checkEndTime(s, newValue)
                                            if (result2 == s) {
                                                Logger.logError(
                                                    TAG,
                                                    "状态不变,丢弃这次状态变化:result:$result2"
                                                )
                                                isUpdate = false
                                            } else {
                                                id.set(this, result2)
                                                Logger.logError(
                                                    TAG,
                                                    "更新状态,localValue:$s,netValue:${param.value},result:$result2"
                                                )
                                            }
                                            handled = true
                                        }
                                    } else {
                                        isUpdate = true
                                    }
                                    if (!handled) {
                                        id.set(this, param.value)
                                    }
                                } else {
                                    // Timer products carrying hex data points go through the same
                                    // checks as normal data-point devices.
                                    val result =
                                        checkBleEndTime(value, code, subDeviceInfo!!.modelCode) ?: value
                                    val s =
                                        if (id.get(this) is String) id.get(this) as String else null
                                    val result2 =
                                        dpStatusCheckTwiceStatus(
                                            result,
                                            s,
                                            subDeviceInfo.modelCode
                                        )
                                    if (s == null || s.isEmpty()) {
                                        id.set(this, result2)
                                        Logger.logError(
                                            TAG,
                                            "更新状态,localValue:$s,netValue:${param.value},result:$result2"
                                        )
                                        isUpdate = true
                                    } else if (result2 == s) {
                                        Logger.logError(
                                            TAG,
                                            "状态不变,丢弃这次状态变化:result:$result2"
                                        )
                                        isUpdate = false
                                    } else {
                                        id.set(this, result2)
                                        Logger.logError(
                                            TAG,
                                            "更新状态,localValue:$s,netValue:${param.value},result:$result2"
                                        )
                                        isUpdate = true
                                    }
                                }
                            }
                        }
                        // The time is recorded even when the report was dropped, so the same
                        // report time is skipped next time. The offset is not refreshed for a
                        // report that was dropped as equal.
                        updateTime[subId] = timeStamp
                        if (isUpdate) {
                            map[subId] = Business.apiTimeDiff.toString()
                        }
                    }
                } catch (e: IllegalArgumentException) {
                    e.printStackTrace()
                } catch (e: IllegalAccessException) {
                    e.printStackTrace()
                } catch (e: NoSuchFieldException) {
                    e.printStackTrace()
                }
            }
        }
    }

    fun updateValue(data: RecDeviceStatus) {
        // Applies a RecDeviceStatus whose D, state and softVer fields are DParam objects with a
        // time and a value, matched to this class by field name. Entries whose time is not newer
        // than updateTime are skipped. Accepted entries store their time and, unless the stored
        // value was kept, an offset in map derived from the report time.
        synchronized(lock) {
            for (field: Field
                in RecDeviceStatus::class.java.declaredFields.iterator()
            ) {
                try {
                    field.setAccessible(true)
                    val fieldName = field.getName()
                    if (fieldName.startsWith("D")
                        || (fieldName == "state") || (fieldName == "softVer")
                    ) {
                        val value = field.get(data)
                        if (value == null) {
                            continue
                        }
                        val dParam = value as DParam
                        Logger.logError(
                            TAG,
                            fieldName + "  dParam.time:" + dParam.time
                                    + ", updateTime:" + updateTime.get(fieldName).toString()
                        )
                        if (dParam.time <= (updateTime.get(fieldName) ?: 0L)) {
                            continue
                        }
                        // true when the stored status was kept, so the time offset is not refreshed
                        var unchanged = false
                        // A field of RecDeviceStatus with no same-named field here throws
                        // NoSuchFieldException, which is caught below, and the entry is skipped.
                        val fParam = DeviceStatus::class.java.getDeclaredField(fieldName)
                        fParam.setAccessible(true)
                        if (fieldName == "state") {
                            // Without a main device record, the entry is skipped before any time
                            // is stored.
                            var mainDevice = Business.getMainDeviceBean(Business.getDeviceList(), MID)
                                ?: continue

                            if (ProductModel.isBleModel(mainDevice.modelCode)) {
                                var result: String = dParam.value
                                val finalResult = checkBleEndTime(
                                    result,
                                    mainDevice.pcode,
                                    mainDevice.modelCode
                                )
                                if (finalResult != null) {
                                    result = finalResult
                                }
                                val localValue = fParam[this]
                                val localValue1 =
                                    if (localValue is String) localValue else null

                                if (localValue1 == null || localValue1.isEmpty()) {
                                    fParam.set(this, result)
                                    Logger.logError(
                                        TAG,
                                        "更新状态" + ",localValue:" + localValue1 + ",netValue:" + dParam.value + ",result:" + result
                                    )
                                } else {
                                    // BLE sensors keep a stored first digit above 1; otherwise
                                    // they take this object's connected flag as the first
                                    // character when it is "1". Other BLE main devices go through
                                    // dpStatusCheckTwiceStatus. A non-digit first character throws
                                    // NumberFormatException, which is caught as an
                                    // IllegalArgumentException.
                                    if (Business.isBleSensor(mainDevice.pcode, mainDevice.modelCode)) {
                                        val oldStatus = localValue1.substring(0, 1).toInt()

                                        if (oldStatus > 1) {
                                            result = oldStatus.toString() + result.substring(1)
                                        } else {
                                            if (connected == "1") {
                                                result = connected + result.substring(1)
                                            }
                                        }
                                    } else {
                                        result = dpStatusCheckTwiceStatus(result, localValue1, mainDevice.modelCode)
                                    }
                                    if (result == localValue1) {
                                        Logger.logError(TAG, "状态不变,丢弃这次状态变化:result:$result")
                                    } else {
                                        fParam.set(this, result)
                                        Logger.logError(
                                            TAG,
                                            "更新状态" + ",localValue:" + localValue1 + ",netValue:" + dParam.value + ",result:" + result
                                        )
                                    }
                                }
                            } else {
                                // Non-BLE main devices store the value behind a fixed "1," prefix.
                                fParam.set(this, "1," + dParam.value)
                            }
                            // The state branch never sets unchanged, so map is refreshed for state
                            // even when the stored value was kept.
                            onlineTimeStamp = dParam.time.toLong()
                        } else if (fieldName == "softVer") {
                            fParam.set(this, dParam.value)
                            // dParam.value is asserted non-null here. An empty version is stored
                            // but not persisted.
                            if (dParam.value!!.length > 0) {
                                val mainDeviceBean: MainDevice? =
                                    Business.getMainDevice(MID)
                                if (mainDeviceBean != null) {
                                    mainDeviceBean.softVer = dParam.value
                                    Business.updateMainDevice(mainDeviceBean)
                                    LocalDataStore.saveDevice(mainDeviceBean)
                                }
                            }
                        } else {
                            val paramIndex = field.getName().replace("D", "").toInt()
                            val subDevice = Business.getSubDevice(MID, paramIndex)
                            val pcode = subDevice?.pcode ?: -1
                            val modelCode = subDevice?.modelCode ?: -1
                            // The five timer products use either the list format or, with '#' at
                            // index 2, hex data points. Other products use the data-point checks
                            // or raw storage, as in the query overload.
                            if (pcode != ProductModel.timerModel().pCode
                                && pcode != ProductModel.hubTimerModel().pCode
                                && pcode != ProductModel.valveTimerModel().pCode
                                && pcode != ProductModel.tapTimerModel().pCode
                                && pcode != ProductModel.dripTimerModel().pCode
                            ) {
                                if (Business.isNormalDpDevice(pcode, modelCode)) {
                                    var result: String = dParam.value
                                    val finalResult = checkBleEndTime(
                                        result,
                                        pcode,
                                        subDevice!!.modelCode
                                    )
                                    if (finalResult != null) {
                                        result = finalResult
                                    }
                                    val localValue = fParam[this]
                                    val localValue1 =
                                        if (localValue is String) localValue else null
                                    result = dpStatusCheckTwiceStatus(result, localValue1, subDevice.modelCode)

                                    if (localValue1 == null || localValue1.isEmpty()) {
                                        fParam.set(this, result)
                                        Logger.logError(
                                            TAG,
                                            "更新状态" + ",localValue:" + localValue1 + ",netValue:" + dParam.value + ",result:" + result
                                        )
                                    } else if (result == localValue1) {
                                        Logger.logError(TAG, "状态不变,丢弃这次状态变化:result:$result")
                                        unchanged = true
                                    } else {
                                        fParam.set(this, result)
                                        Logger.logError(
                                            TAG,
                                            "更新状态" + ",localValue:" + localValue1 + ",netValue:" + dParam.value + ",result:" + result
                                        )
                                    }
                                } else {
                                    fParam.set(this, dParam.value)
                                }
                            } else if (dParam.value.indexOf("#") != 2) {
                                // value format: "status;timer|timer|...", each timer "state,_,_,endTime,cycle,..."
                                val params = ArrayList(dParam.value.split(";"))
                                var handled = false
                                if (params.size >= 2) {
                                    val tempParams = ArrayList(params[1].split("|"))
                                    params[1] = ""
                                    val size = tempParams.size
                                    for (m in 0 until size) {
                                        val status = ArrayList(tempParams[m].split(","))
                                        if (status.size >= 5) {
                                            val currentTime: Long = System.currentTimeMillis() / 1000
                                            val timeDiff: Long = getParamTimeDiff(paramIndex)
                                            val netTime: Int = status[0].toInt()
                                            val netWateringTime: Long = status[3].toLong() - timeDiff
                                            val netWateringCycle: Int = status[4].toInt()
                                            // Example: with currentTime 1000 and timeDiff 0, a
                                            // timer 1,a,b,999,60 is zeroed to 0,a,b,0,0. With an
                                            // end of 1100 it is capped to 1,a,b,1060,60.
                                            if (netTime != 0 && netWateringTime <= currentTime - 1) {
                                                status[0] = "0"
                                                status[3] = "0"
                                                status[4] = "0"

                                                var neTimes1 = ""
                                                for (k in (0 until status.size)) {
                                                    neTimes1 += if (k == status.size - 1) status[k] else status[k] + ","
                                                }
                                                tempParams[m] = neTimes1
                                            } else if (netTime != 0 && (netWateringTime - currentTime) > netWateringCycle.toLong()) {
                                                status[3] = (currentTime + netWateringCycle + timeDiff).toString()

                                                var neTimes1 = ""
                                                for (k in (0 until status.size)) {
                                                    neTimes1 += if (k == status.size - 1) status[k] else status[k] + ","
                                                }
                                                tempParams[m] = neTimes1
                                            }
                                        }
                                        if (m == tempParams.size - 1) {
                                            params[1] = params[1] + tempParams[m]
                                        } else {
                                            params[1] = params[1] + tempParams[m] + "|"
                                        }
                                    }
                                    val netValue = params[0] + ";" + params[1]
                                    val localValue = fParam[this]
                                    val localValue1 =
                                        if (localValue is String) localValue else null
                                    // When a value is stored, checkEndTime merges the two. When
                                    // none is stored, handled stays false and the raw report is
                                    // written.
                                    if (localValue1 != null && localValue1.isNotEmpty()) {
                                        val result = checkEndTime(localValue1, netValue)
                                        if (result == localValue1) {
                                            Logger.logError(TAG, "状态不变,丢弃这次状态变化:result:$result")
                                            unchanged = true
                                        } else {
                                            fParam.set(this, result)
                                            Logger.logError(
                                                TAG,
                                                "更新状态" + ",localValue:" + localValue1 + ",netValue:" + dParam.value + ",result:" + result
                                            )
                                        }
                                        handled = true
                                    }
                                }
                                if (!handled) {
                                    fParam.set(this, dParam.value)
                                }
                            } else {
                                var result: String = dParam.value
                                val finalResult = checkBleEndTime(
                                    result,
                                    pcode,
                                    subDevice!!.modelCode
                                )
                                if (finalResult != null) {
                                    result = finalResult
                                }
                                val localValue = fParam[this]
                                val localValue1 =
                                    if (localValue is String) localValue else null
                                result = dpStatusCheckTwiceStatus(result, localValue1, subDevice.modelCode)

                                if (localValue1 == null || localValue1.isEmpty()) {
                                    fParam.set(this, result)
                                    Logger.logError(
                                        TAG,
                                        "更新状态" + ",localValue:" + localValue1 + ",netValue:" + dParam.value + ",result:" + result
                                    )
                                } else if (result != localValue1) {
                                    fParam.set(this, result)
                                    Logger.logError(
                                        TAG,
                                        "更新状态" + ",localValue:" + localValue1 + ",netValue:" + dParam.value + ",result:" + result
                                    )
                                } else {
                                    Logger.logError(TAG, "状态不变,丢弃这次状态变化:result:$result")
                                    unchanged = true
                                }
                            }
                        }
                        Logger.logError(TAG, "timeDiff:" + data.timeDiff)
                        // Recorded even when the value was kept, so the same report time is
                        // skipped next time.
                        updateTime[fieldName] = dParam.time.toLong()
                        Logger.logError(
                            TAG,
                            fieldName + " time:" + updateTime[fieldName].toString()
                        )
                        if (!unchanged) {
                            // The offset is the report time minus the local time in milliseconds,
                            // divided by 1000 and rounded half up. A difference of 5,400 gives 5,
                            // 5,500 gives 6, and -5,500 gives -6.
                            map[fieldName] = BigDecimal(((dParam.time - System.currentTimeMillis()).toDouble() / 1000))
                                .setScale(0, BigDecimal.ROUND_HALF_UP).toString()
                        }
                    }
                } catch (e: IllegalArgumentException) {
                    e.printStackTrace()
                } catch (e: IllegalAccessException) {
                    e.printStackTrace()
                } catch (e: NoSuchFieldException) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Stops this object's checker. updateStatus calls it on objects whose data it has merged.
     */
    fun interrupt() {
        thread.interrupt()
    }

    /**
     * Once-a-second checker that works under the shared lock. It rewrites expired or over-long
     * timers and stale offline-notice states in the owning DeviceStatus, and dispatches
     * UPDATE_STATUS_CHANGE after a pass that changed something.
     */
    inner class StatusUpdateThread : Thread() {
        /**
         * Cleared by interrupt() and by an InterruptedException. The loop ends at its next check.
         */
        var running = true

        override fun interrupt() {
            super.interrupt()
            Logger.logError(TAG, "${this@DeviceStatus} interrupt")
            running = false
        }

        override fun run() {
            super.run()
            while (running) {
                try {
                    synchronized(lock) {
                        var isChanged = false
                        // "state" holds the main device state, "D<n>" fields the sub-device states
                        val fields = this@DeviceStatus.javaClass.declaredFields.iterator()
                        while (fields.hasNext()) {
                            val f = fields.next()
                            f.isAccessible = true
                            if (f.name == "state") {
                                // Main-device state is handled only for the offline-notice hub and
                                // the three BLE hub models. Other main devices are left alone.
                                Business.getMainDevice(MID)?.run {
                                    if (pcode == ProductModel.OFFLINE_NOTICE_HUB.pCode) {
                                        val update = updateTime[f.name]
                                        val state: String = f[this@DeviceStatus] as String
                                        // updateTime for state is compared in milliseconds here.
                                        // When device time exceeds it by more than 60,000 ms, the
                                        // first character is rewritten: 21#... becomes 11#... when
                                        // connected is "1" and 01#... otherwise. The 21# test then
                                        // fails on later passes until a new state arrives.
                                        if (update != null && state.isNotEmpty() && state.startsWith(
                                                "21#"
                                            )
                                        ) {
                                            val beijingTs = System.currentTimeMillis()
                                            val deviceTs =
                                                beijingTs + Business.apiTimeDiff * 1000
                                            // no update for more than a minute
                                            if (deviceTs - update > 60_000) {
                                                val result: String =
                                                    if (this@DeviceStatus.connected == "1") {
                                                        this@DeviceStatus.connected + state.substring(1)
                                                    } else {
                                                        "0" + state.substring(1)
                                                    }
                                                f.set(this@DeviceStatus, result)
                                                isChanged = true
                                                Logger.logError(TAG, "离线通知,定时更新主设备状态,result:$result")
                                                val msg = EventMsg()
                                                msg.mode = "multi"
                                                msg.action = Action.BLE_RECEIVER_DISCONNECTED_DEVICE_SUC
                                                msg.data1 = did
                                                // Dispatched through EventDispatcher with the main
                                                // device's did, not through EventBus as the setters
                                                // do.
                                                EventDispatcher.getInstance().dispatch(msg)
                                            }
                                        }
                                    } else if (modelCode == ProductModel.BLE_HUB_1.modelCode
                                        || modelCode == ProductModel.BLE_HUB_2.modelCode
                                        || modelCode == ProductModel.BLE_HUB_3.modelCode) {
                                        val state = f[this@DeviceStatus] as String
                                        val fixedState = checkBleEndTime(state, pcode, modelCode)
                                        if (fixedState == null || fixedState.isEmpty()) {
                                            // return@run leaves only the run block, so the field
                                            // loop continues with the next field.
                                            return@run
                                        }
                                        f.set(this@DeviceStatus, fixedState)
                                        isChanged = true
                                        Logger.logError(TAG, "定时更新主设备状态,local:$state,result:$fixedState")
                                    }
                                }
                            } else if (f.name.startsWith("D")) {
                                val tmp = f[this@DeviceStatus] as? String
                                if (tmp.isNullOrEmpty()) {
                                    continue
                                }
                                // The number after D is the sub-device address. Fields without a
                                // sub-device record are skipped.
                                val deviceCode = Integer.parseInt(f.name.replace("D", ""))
                                val device =
                                    Business.getSubDevice(MID, deviceCode) ?: continue
                                val pCode = device.pcode
                                val modelCode = device.modelCode
                                if (pCode == ProductModel.MULTI_CHANNEL_1.pCode || pCode == ProductModel.MULTI_CHANNEL_2.pCode || pCode == ProductModel.MULTI_CHANNEL_3.pCode || pCode == ProductModel.MULTI_CHANNEL_4.pCode || pCode == ProductModel.MULTI_CHANNEL_5.pCode) {
                                    val old = f[this@DeviceStatus] as String

                                    // List format for the multi-channel products. Hex data points
                                    // go through checkBleEndTime in the else branch.
                                    if (old.indexOf('#') != 2) {
                                        val chstrings = old.split(";")
                                        val tempArray = chstrings.toCollection(ArrayList())
                                        if (tempArray.size >= 2) {
                                            val tvstrings = tempArray[1].split("|")
                                            val tvArray = tvstrings.toCollection(ArrayList())
                                            for (ti in 0 until tvArray.size) {
                                                val strings = tvArray[ti].split(",")
                                                val array = strings.toCollection(ArrayList())
                                                if (array.size >= 5) {
                                                    val now = System.currentTimeMillis()
                                                    val max: Long = now / 1000
                                                    val paramTimeDiff: Long = getParamTimeDiff(deviceCode)
                                                    val statusBefore: Int = Integer.parseInt(array[0])
                                                    val tvEnd: Long = java.lang.Long.parseLong(array[3])
                                                    val tvEndGMT = tvEnd - paramTimeDiff
                                                    // channel still marked active although its end time has passed
                                                    if (statusBefore != 0 && tvEndGMT + 4 <= max - 1) {
                                                        array[0] = "0"
                                                        array[3] = "0"
                                                        array[4] = "0"
                                                        var tvtmp = ""
                                                        for (j in 0 until array.size) {
                                                            tvtmp += (if (j == array.size - 1) array[j] else array[j] + ",")
                                                        }
                                                        tvArray[ti] = tvtmp
                                                        isChanged = true
                                                    }
                                                }
                                            }
                                            // isChanged is shared by the whole pass. Once an
                                            // earlier field has changed, this field is rebuilt and
                                            // written even if its own timers did not change, with
                                            // the same content.
                                            if (isChanged) {
                                                tempArray[1] = ""
                                                for (j in tvArray.indices) {
                                                    if (j == tvArray.size - 1) {
                                                        tempArray[1] = tempArray[1] + tvArray[j]
                                                    } else {
                                                        tempArray[1] = tempArray[1] + tvArray[j] + "|"
                                                    }
                                                }
                                                val s = "${tempArray[0]};${tempArray[1]}"
                                                f.set(this@DeviceStatus, s)
                                            }
                                        }
                                    } else {
                                        val fixedState: String? = checkBleEndTime(old, pCode, modelCode)
                                        if (fixedState == null || fixedState.isEmpty()) {
                                            continue
                                        }
                                        f.set(this@DeviceStatus, fixedState)
                                        isChanged = true
                                    }
                                } else if (pCode == ProductModel.SINGLE_CHANNEL_1.pCode) {
                                    // These single-channel models store head;a,b,ts. When ts is
                                    // more than four seconds behind now plus the offset,
                                    // everything after the ';' is dropped. Example: with now 1000
                                    // and offset 0, ts 995 clears the field and ts 996 keeps it.
                                    if (modelCode == ProductModel.SINGLE_CHANNEL_1.modelCode
                                        || modelCode == ProductModel.SINGLE_CHANNEL_2.modelCode
                                        || modelCode == ProductModel.SINGLE_CHANNEL_3.modelCode) {
                                        val tDs: MutableList<String> =
                                            (f[this@DeviceStatus] as String).split(";").toCollection(ArrayList())
                                        if (tDs.size >= 2) {
                                            val ds: MutableList<String> =
                                                tDs[1].split(",").toCollection(ArrayList())
                                            if (ds.size >= 3) {
                                                val ts = java.lang.Long.parseLong(ds[2])
                                                if (ts < System.currentTimeMillis() / 1000 + getParamTimeDiff(
                                                        deviceCode
                                                    ) - 4
                                                ) {
                                                    f.set(this@DeviceStatus, "${tDs[0]};")
                                                    isChanged = true
                                                }
                                            }
                                        }
                                    } else if (Business.isNormalDpDevice(pCode, modelCode)) {
                                        val state = f[this@DeviceStatus] as String
                                        val fixedState = checkBleEndTime(state, pCode, modelCode)
                                        if (fixedState == null || fixedState.isEmpty()) {
                                            continue
                                        }
                                        f.set(this@DeviceStatus, fixedState)
                                        isChanged = true
                                    }
                                } else if (pCode == ProductModel.OFFLINE_NOTICE_SUB.pCode) {
                                    val update = updateTime[f.name]
                                    val state = f[this@DeviceStatus] as String
                                    // Same one-minute test as for the hub state, but the first
                                    // character becomes 0 whatever connected holds. The new value
                                    // is also passed to ShareStatusModel with the device time in
                                    // milliseconds, and mid is asserted non-null.
                                    if (update != null && state.isNotEmpty() && state.startsWith("21#")) {
                                        val beijingTs = System.currentTimeMillis()
                                        val deviceTs =
                                            beijingTs + Business.apiTimeDiff * 1000
                                        if (deviceTs - update > 60_000) {
                                            val result: String = "0" + state.substring(1)
                                            f.set(this@DeviceStatus, result)
                                            ShareStatusModel.updateStatus(
                                                device.mid!!,
                                                device.sid,
                                                result,
                                                deviceTs
                                            )
                                            val msg = EventMsg()
                                            msg.mode = "multi"
                                            msg.action = Action.BLE_RECEIVER_DISCONNECTED_DEVICE_SUC
                                            msg.data1 = device.did
                                            EventDispatcher.getInstance().dispatch(msg)
                                            isChanged = true
                                        }
                                    }
                                } else if (Business.isNormalDpDevice(pCode, modelCode)) {
                                    val state = f[this@DeviceStatus] as String
                                    val fixedState = checkBleEndTime(state, pCode, modelCode)
                                    if (fixedState == null || fixedState.isEmpty()) {
                                        continue
                                    }
                                    f.set(this@DeviceStatus, fixedState)
                                    isChanged = true
                                }
                            }
                        }
                        // One change event per pass, however many fields changed.
                        if (isChanged) {
                            val msg = EventMsg()
                            msg.mode = "multi"
                            msg.action = Action.UPDATE_STATUS_CHANGE
                            EventDispatcher.getInstance().dispatch(msg)
                        }
                        Unit
                    }

                    // Sleeping outside the synchronized block leaves the lock free between passes.
                    sleep(1000)
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                    running = false
                } catch (e: NumberFormatException) {
                    Logger.logError(TAG, e.message)
                    e.printStackTrace()
                } catch (e: Exception) {
                    Logger.logError(TAG, e.message)
                    e.printStackTrace()
                    sleep(500)
                }
            }
        }
    }
}
