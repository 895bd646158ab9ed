package com.lorrotor.homgar.bean

import android.os.Parcel
import android.os.Parcelable
import com.lorrotor.homgar.api.Business
import app.text.DpCodec

class SubDevice() : Parcelable {
    var sid: String = ""
    var mid: String? = ""
    var addr: Int = 0
    var did: String = ""
    var pcode: Int = 0
    var modelCode: Int = 0
    var name: String = ""

    var model: String = ""

    var displayModel: String = ""
    var softVer: String = ""
    var portDescribe: String = ""
    /** 端口参数集合，"|"分割 */
    var param: String = ""
    var style: String = ""
    var function: String = ""

    var portNumber: Int? = null

    var alerts: ArrayList<WarningTextBean> = ArrayList()
    var mac: String = ""
    var paramVersion: Long? = null
    var attributeKv: ArrayList<DeviceAttribute>? = null

    var planJson: String = ""
    var enabled: Int? = null

    /**
     * Port is 1-based. newPortParam and isNewParam pick one of three layouts. Each "|" entry is a
     * port, and its first comma field is kept as is.
     */
    fun setTimerParamByPort(timerParams: String, port: Int) {
        if (!newPortParam) {
            if (portNumber != 1) {
                if (param.isNotEmpty()) {
                    // Only the part after the first comma is replaced, e.g. "01,old,x" becomes
                    // "01,"+timerParams. A port beyond the list leaves entries unchanged but still
                    // rejoined.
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
                    // With no param, every port gets "00,". For portNumber 3 and port 2 this gives
                    // "00,|00,T|00,". A null portNumber yields "".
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
            if (isNewParam) {
                if (portNumber != 1) {
                    if (param.isNotEmpty()) {
                        val paramList = ArrayList(param.split("|"))
                        if (paramList.size >= port) {
                            // No split limit, so only field 1 is replaced and every later field is
                            // kept. An entry without a comma is left unchanged.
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
                        // Every port is rewritten to end in a trailing comma. Other ports' tails
                        // have commas turned into "/", and ports with no tail get "/".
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
                    // Single-port form: first field, timer, then a trailing comma, e.g.
                    // "01,0800/,".
                    param = ArrayList(param.split(",", limit = 2))[0] + "," + formattedParams + ","
                } else {
                    param = "00," + formattedParams + ","
                }
            }
        }
    }

    fun setV2WeatherStationLinkedParam(module: ModuleBean) {
        // Modules are joined in list order. The one whose addr matches contributes the passed
        // module's linked param. A module not in the list adds nothing.
        val modules = getV2WeatherStationLinkedModules(true)
        var linkedParam = ""
        for (index in 0 until modules.size) {
            val bean = modules[index]
            linkedParam += if (bean.addr == module.addr) {
                module.linkedSensor.param
            } else {
                bean.linkedSensor.param
            }
        }
        setWeatherSensorLinkedSensorsParam(linkedParam)
    }

    fun setV7WeatherStationLinkedParam(linkedSensorParam: String) {
        val modules = getV7WeatherStationLinkedModules(true)
        // Each of the first three modules adds four characters, "0000" when virtual, else "0",
        // index+2, "0", lcdIcon. That is four only while lcdIcon prints as one character. Fewer
        // than three modules yields twelve zeros.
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
        setWeatherSensorLinkedSensorsParam(linkedParam + linkedSensorParam)
    }

    /**
     * The same list instance is kept. Passing alerts itself leaves it empty, since it is cleared
     * before copying.
     */
    fun setWarningText(alert: ArrayList<WarningTextBean>) {
        alerts.clear()
        alerts.addAll(alert)
    }

    fun setWaterFlushParamByPort(waterFlushParam: String, port: Int) {
        // BLE devices store the flush value under the data point found for 17 and this port.
        // Nothing changes when no data point is found.
        if (Business.isBleDevice(pcode, modelCode)) {
            val dpModel = DpCodec.findDpModel(modelCode, 17, port)
            if (dpModel != null) {
                val dpParams = DpCodec.parseParams(param)
                dpParams[dpModel.dpId.toString()] = waterFlushParam
                param = DpCodec.buildDpParams(modelCode, dpParams, 0)
            }
            return
        }
        // Only single-port devices with a non-empty param are handled. Fields after the timer are
        // dropped. For example "01,0800/" with "X" becomes "01,0800/,,X".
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
        // Values up to 16 get a leading "0", so 10 gives "0a". Written to field 0.
        val languageParam = if (language > 16) {
            language.toString(16)
        } else {
            "0" + language.toString(16)
        }
        setWeatherSensorParam(languageParam, 0)
    }

    fun setWeatherSensorRainfallDisplayParam(display: Int) {
        // Padded to two hex digits, so 5 gives "05" and 26 gives "1a". Values above 255 give more
        // digits.
        val hex = display.toString(16)
        setWeatherSensorParam(if (hex.length == 1) "0$hex" else hex, 7)
    }

    fun setWeatherSensorWeatherDisplayParam(display: Int) {
        val hex = display.toString(16)
        setWeatherSensorParam(if (hex.length == 1) "0$hex" else hex, 8)
    }

    fun setWeatherStationLinkedModules(modules: ArrayList<ModuleBean>) {
        // The station's own first module stays in front of the linked modules. This throws if
        // weatherStationModules is empty.
        val stationModules = weatherStationModules
        val tmpModules = ArrayList<ModuleBean>()
        tmpModules.add(stationModules[0])
        tmpModules.addAll(modules)
        style = ModuleBean.getParamByModules(tmpModules)
    }

    override fun toString(): String {
        return "SubDevice(sid=$sid, mid=$mid, addr=$addr, did=$did, pcode=$pcode, modelCode=$modelCode, name=$name, model=$model, displayModel=$displayModel, softVer=$softVer, portDescribe=$portDescribe, param=$param, style=$style, function=$function, portNumber=$portNumber, alerts=$alerts, mac=$mac, paramVersion=$paramVersion, attributeKv=$attributeKv, planJson=$planJson, enabled=$enabled)"
    }

    fun turnOff406RainBypass() {
        try {
            if (param.isNotEmpty()) {
                // Characters 2-3 of the data point 19 value are read as hex. With 0x10, the first
                // four characters are kept plus twelve zeros, 16 in all. Otherwise ten zeros, 14
                // in all.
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

    fun turnOff801RainBypass() {
        try {
            if (param.isNotEmpty()) {
                val portsParams = ArrayList(param.split("|"))
                // Only port 0 is rewritten, with the same 16-or-14-character rule. The other ports
                // are copied back unchanged.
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
     * Read back in exactly this order. Nullable fields carry a 0/1 presence flag before the value,
     * and lists carry their size before their items.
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

    fun deleteVD201Module(module: ModuleBean): String {
        // Every module with the same addr is removed. The index advances only when nothing was
        // removed, so adjacent matches are not skipped. The result is returned, not stored. A null
        // mid throws.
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

    fun deleteWeatherStationModule(module: ModuleBean): String {
        // Same as deleteVD201Module but reads the module list from style instead of param.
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

    fun get801Plans(portNumber: Int): ArrayList<MultiZonePlanBean> {
        val tmpPlans = ArrayList<MultiZonePlanBean>()
        try {
            if (param.isNotEmpty()) {
                // 根据 | 分割参数
                val portsParams = param.split("|")
                // Plans live in the third "|" segment. With fewer segments the result is empty.
                if (portsParams.size > 2) {
                    val params = portsParams[2]
                    val plans = MultiZonePlanBean.getPlansByParam(params)
                    // 根据端口拆分计划
                    var i = 0
                    // Null plans and plans whose zones lack portNumber are removed in place. i
                    // advances only past a kept plan.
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
}
