package com.lorrotor.homgar.bean

import android.os.Parcelable
import codec.toHexString
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.utils.GlobalSoilTypeUtils
import dpmodel.buildDpParams
import dpmodel.findDpModel
import dpmodel.parseParams
import java.util.Locale

/**
 * The soil setters treat param as comma fields: 0 relay comm, 1 soil type, 2 humidity correction,
 * 3 attention correction, 4 temperature correction. Missing fields are padded with defaults. Field
 * 1 defaults to the first soil type, so that list must not be empty.
 */
class SubDevice : Parcelable {
    private var model: String? = null
    fun setPlanParamByPort(planParams: String, port: Int) {
        if (Business.isBleDevice(pcode, modelCode)) {
            var planParams2 = planParams
            planParams2 = planParams2.replace(",", "/")
            // If there is no dp model for this port, param is left unchanged.
            val model = findDpModel(modelCode, 11, port)
            if (model != null) {
                val deviceParam = parseParams(param)
                deviceParam[model.dpId.toString()] = planParams2
                param = buildDpParams(modelCode, deviceParam, 0)
            }
        } else if (newPortParam) {
            var planParams3 = planParams
            // Plans for this layout use slashes instead of commas and always end in a slash, so
            // "a,b" becomes "a/b/" and an empty plan becomes "/". A comma inside the plan would
            // split the port's comma fields.
            if (planParams3.isNotEmpty()) {
                planParams3 = planParams3.replace(",", "/")
                if (!planParams3.endsWith("/")) {
                    planParams3 = planParams3 + '/'
                }
            } else {
                planParams3 = "/"
            }
            if (isNewParam) {
                // Several ports are packed as "|"-separated segments of comma fields, and port is
                // 1-based. A port past the last segment leaves param unchanged.
                if (portNumber == null || portNumber != 1) {
                    if (param.isNotEmpty()) {
                        val portParams: MutableList<String> = param.split("|").toMutableList()
                        if (portParams.size >= port) {
                            val portParam = portParams[port - 1]
                            val params = portParam.split(",").toMutableList()
                            // Field 1 holds the plan. A segment with a single field is left as it
                            // was.
                            if (params.size > 1) {
                                params[1] = planParams3
                            }
                            portParams[port - 1] = ""
                            for (i in params.indices) {
                                portParams[port - 1] = portParams[port - 1] + params[i]
                                if (i != params.size - 1) {
                                    portParams[port - 1] = portParams[port - 1] + ","
                                }
                            }
                        }
                        param = ""
                        for (i in portParams.indices) {
                            param += if (i != portParams.size - 1) {
                                portParams[i] + '|'
                            } else {
                                portParams[i]
                            }
                        }
                    }
                } else if (param.isNotEmpty()) {
                    val params = param.split(",").toMutableList()
                    if (params.size > 1) {
                        params[1] = planParams3
                    }
                    param = ""
                    for (i in params.indices) {
                        param += params[i]
                        if (i != params.size - 1) {
                            param += ","
                        }
                    }
                }
            } else if (portNumber == null || portNumber != 1) {
                if (param.isNotEmpty()) {
                    val portParams: MutableList<String> = param.split("|").toMutableList()
                    param = ""
                    for (i in portParams.indices) {
                        val portParam = portParams[i]
                        val params = portParam.split(",", limit = 2).toMutableList()
                        if (i == port - 1) {
                            // The target port keeps only the text before its first comma, then
                            // gets the plan and two empty fields. With port 1 and plan "a,b",
                            // "01,x,y" becomes "01,a/b/,,".
                            portParams[i] = params[0] + "," + planParams3 + "," + ","
                        } else {
                            if (params.size > 1) {
                                // Every other port is rewritten too. Commas after its head turn
                                // into slashes, so its old plan stays a single field.
                                params[1] = params[1].replace(",", "/")
                                portParams[i] = params[0] + "," + params[1] + "," + ","
                            } else {
                                // A port segment with no comma at all gets "/" as its plan.
                                portParams[i] = params[0] + ",/,"
                            }
                        }
                        param += if (i == portParams.size - 1) {
                            portParams[i]
                        } else {
                            portParams[i] + '|'
                        }
                    }
                }
            } else if (param.isNotEmpty()) {
                val params = param.split(",", limit = 2).toMutableList()
                param = params[0] + "," + planParams3 + "," + ","
            }
        } else if (portNumber == null || portNumber != 1) {
            if (param.isNotEmpty()) {
                val params = param.split("|").toMutableList()
                if (params.size >= port) {
                    // In this layout the plan is written raw after the segment's first field, so
                    // its commas become extra fields. "01,old|02,x" with port 2 and "p,q" gives
                    // "01,old|02,p,q".
                    params[port - 1] = params[port - 1].split(",", limit = 2)[0] + "," + planParams
                }
                param = ""
                for (i in params.indices) {
                    param += if (i != params.size - 1) {
                        params[i] + '|'
                    } else {
                        params[i]
                    }
                }
            }
        } else if (param.isNotEmpty()) {
            val params = param.split(",", limit = 2).toMutableList()
            param = params[0] + "," + planParams
        }
    }
    fun setPortParam(portParam: String, port: Int) {
        if (Business.isBleDevice(pcode, modelCode)) {
            val deviceParam = parseParams(param)
            // BLE devices keep dp entries. Keys from portParam overwrite matching ones, and all
            // other entries stay.
            val part1 = parseParams(portParam)
            for ((key, value) in part1.entries) {
                deviceParam[key] = value
            }
            param = buildDpParams(modelCode, deviceParam, 0)
        } else if (portNumber == null || portNumber != 1) {
            if (param.isNotEmpty()) {
                val portParamList: MutableList<String> = param.split("|").toMutableList()
                if (portParamList.size >= port) {
                    val portParam1 = portParamList[port - 1]
                    val portParam1Array = portParam1.split(",", limit = 2).toMutableList()
                    // Only the head before the first comma is swapped, and the rest of the
                    // segment, plan included, is kept.
                    portParam1Array[0] = portParam
                    portParamList[port - 1] = if (portParam1Array.size == 1) {
                        portParam1Array[0]
                    } else {
                        portParam1Array[0] + "," + portParam1Array[1]
                    }
                }
                param = ""
                for (i in portParamList.indices) {
                    param += if (i == portParamList.size - 1) {
                        portParamList[i]
                    } else {
                        portParamList[i] + '|'
                    }
                }
            } else {
                param = ""
                // With no param yet, this builds portNumber segments and fills only the target.
                // portNumber 3, port 2 and "X" give "|X|". A null portNumber leaves param empty.
                val count = portNumber ?: 0
                var i = 0
                while (i < count) {
                    // Only the requested port gets the value, the other ports stay empty
                    val portParam2 = if (i == port - 1) portParam else ""
                    param += if (i == count - 1) {
                        portParam2
                    } else {
                        portParam2 + '|'
                    }
                    i++
                }
            }
        } else if (param.isEmpty()) {
            param = portParam
        } else {
            val paramList = param.split(",", limit = 2).toMutableList()
            paramList[0] = portParam
            param = if (paramList.size == 1) {
                paramList[0]
            } else {
                paramList[0] + "," + paramList[1]
            }
        }
    }
    fun setRFPower(power: Int) {
        // If there is no dp model, param stays as it was.
        val model = findDpModel(modelCode, 5, 0)
        if (model != null) {
            val deviceParam = parseParams(param)
            // The value is written as at least two uppercase hex digits: 10 gives "0A" and 255
            // gives "FF".
            deviceParam[model.dpId.toString()] = "%02X".format(power)
            param = buildDpParams(modelCode, deviceParam, 0)
        }
    }
    fun setRainfallCorrectionParam(tempParam: String) {
        if (param.isNotEmpty()) {
            // Only field 0 is replaced, and every later comma field is kept as it was.
            val paramList = param.split(",").toMutableList()
            param = if (paramList.size > 0) {
                paramList[0] = tempParam
                var target = ""
                for (i in paramList.indices) {
                    target = target + paramList[i]
                    if (i < paramList.size - 1) {
                        target = target + ','
                    }
                }
                target
            } else {
                tempParam
            }
        } else {
            param = tempParam
        }
    }
    fun setRelayCommParam(relayCommParam: String) {
        if (supportSensorSoilType) {
            if (param.isNullOrEmpty()) {
                // A fresh param gets the default soil type and "00" for the three correction
                // fields.
                param = relayCommParam + "," + GlobalSoilTypeUtils.getSoilTypeList()[0].param + ",00,00,00"
            } else {
                val paramList = param.split(",").toMutableList()
                paramList[0] = relayCommParam
                var temStr = ""
                // The result always has exactly five fields: extra ones are dropped and missing
                // ones padded. "11,22" with "AA" becomes "AA,22,00,00,00".
                for (i in 0..4) {
                    if (i <= paramList.size - 1) {
                        temStr = StringBuilder().append(temStr).append(paramList[i]).toString()
                    } else if (i != 0) {
                        if (i != 1) {
                            if (i != 2) {
                                if (i != 3) {
                                    if (i == 4) {
                                        temStr = temStr + "00"
                                    }
                                } else {
                                    temStr = temStr + "00"
                                }
                            } else {
                                temStr = temStr + "00"
                            }
                        } else {
                            temStr = temStr + GlobalSoilTypeUtils.getSoilTypeList()[0].param
                        }
                    } else {
                        temStr = temStr + "00"
                    }
                    if (i != 4) {
                        temStr = temStr + ','
                    }
                }
                param = temStr
            }
        } else {
            param = relayCommParam
        }
    }
    fun setSeasonParam(seasonParam: String) {
        // If there is no dp model, the season value is dropped and param stays as it was.
        val model = findDpModel(modelCode, 22, 0)
        if (model != null) {
            val deviceParam = parseParams(param)
            deviceParam[model.dpId.toString()] = seasonParam
            param = buildDpParams(modelCode, deviceParam, 0)
        }
    }
    fun setSoilAttentionCorrectionValue(correctionValue: Int) {
        // Masking to one byte keeps negative values to two digits: -3 gives "FD" and 10 gives
        // "0A".
        var correctionHexStr = (correctionValue and 255).toString(16).uppercase(Locale.ENGLISH)
        if (correctionHexStr.length == 1) {
            correctionHexStr = "0" + correctionHexStr
        }
        if (param.isNullOrEmpty()) {
            // A fresh param here leaves fields 1 and 2 empty, unlike the padding below.
            param = "00" + "," + "" + "," + "" + "," + correctionHexStr + "," + "00"
        } else {
            val params = param.split(",").toMutableList()
            var str = ""
            if (params.size >= 4) {
                params[3] = correctionHexStr
                for (i in params.indices) {
                    str = StringBuilder().append(str).append(params[i]).toString()
                    if (i != params.size - 1) {
                        str = str + ','
                    }
                }
                param = str
            } else {
                // Padding stops at field 3, so a short param ends up with four fields. "11" with 5
                // gives "11,S,00,05", where S is the first soil type's param.
                for (i2 in 0..3) {
                    if (i2 <= params.size - 1) {
                        str = StringBuilder().append(str).append(params[i2]).toString()
                    } else if (i2 != 0) {
                        if (i2 != 1) {
                            if (i2 != 2) {
                                if (i2 == 3) {
                                    str = str + correctionHexStr
                                }
                            } else {
                                str = str + "00"
                            }
                        } else {
                            str = str + GlobalSoilTypeUtils.getSoilTypeList()[0].param
                        }
                    } else {
                        str = str + "00"
                    }
                    if (i2 != 3) {
                        str = str + ','
                    }
                }
                param = str
            }
        }
    }
    fun setSoilHumidityCalibrationValue(value: ByteArray, humidityCorrectionValue: Int) {
        val soilTypeStr = value.toHexString()
        // A single hex digit is padded to two, so 7 gives "07".
        val humidityCorrectionHexStr = humidityCorrectionValue.toString(16).uppercase(Locale.ENGLISH)
        var correctionHexStr = if (humidityCorrectionHexStr.length == 1) {
            "0" + humidityCorrectionHexStr
        } else {
            humidityCorrectionHexStr
        }
        if (param.isNullOrEmpty()) {
            param = ("00" + "," + soilTypeStr + "," + correctionHexStr + ","
                    + "00" + "," + "00")
        } else {
            val params = param.split(",").toMutableList()
            var str = ""
            // Fields 1 and 2 are set together. With fewer than three fields, the param is padded
            // to five below.
            if (params.size >= 3) {
                params[1] = soilTypeStr
                params[2] = correctionHexStr
                for (i in params.indices) {
                    str = StringBuilder().append(str).append(params[i]).toString()
                    if (i != params.size - 1) {
                        str = str + ','
                    }
                }
                param = str
            } else {
                for (i2 in 0..4) {
                    if (i2 <= params.size - 1) {
                        str = StringBuilder().append(str).append(params[i2]).toString()
                    } else if (i2 != 0) {
                        if (i2 != 1) {
                            if (i2 != 2) {
                                if (i2 != 3) {
                                    if (i2 == 4) {
                                        str += "00"
                                    }
                                } else {
                                    str += "00"
                                }
                            } else {
                                str += correctionHexStr
                            }
                        } else {
                            str += soilTypeStr
                        }
                    } else {
                        str += "00"
                    }
                    if (i2 != 4) {
                        str = str + ','
                    }
                }
                param = str
            }
        }
    }
    fun setSoilTemperatureCorrectionValue(correctionValue: Int) {
        val correctionHexStr = (correctionValue and 255).toString(16).uppercase(Locale.ENGLISH).let {
            if (it.length == 1) {
                "0" + it
            } else {
                it
            }
        }
        if (param.isNullOrEmpty()) {
            // A fresh param leaves fields 1 and 2 empty and puts the value in field 4.
            param = "00" + "," + "" + "," + "" + "," + "00" + "," + correctionHexStr
        } else {
            val params = param.split(",").toMutableList()
            var str = ""
            // When field 4 exists, it is the only field that changes. A shorter param is padded to
            // five fields, with the default soil type in field 1.
            if (params.size >= 5) {
                params[4] = correctionHexStr
                for (i in params.indices) {
                    str = StringBuilder().append(str).append(params[i]).toString()
                    if (i != params.size - 1) {
                        str = str + ','
                    }
                }
                param = str
            } else {
                for (i2 in 0..4) {
                    if (i2 <= params.size - 1) {
                        str = StringBuilder().append(str).append(params[i2]).toString()
                    } else if (i2 != 0) {
                        if (i2 != 1) {
                            if (i2 != 2) {
                                if (i2 != 3) {
                                    if (i2 == 4) {
                                        str = str + correctionHexStr
                                    }
                                } else {
                                    str += "00"
                                }
                            } else {
                                str += "00"
                            }
                        } else {
                            str += GlobalSoilTypeUtils.getSoilTypeList()[0].param
                        }
                    } else {
                        str += "00"
                    }
                    if (i2 != 4) {
                        str = str + ','
                    }
                }
                param = str
            }
        }
    }
    fun setSoilTypeParam(paramStr: String) {
        if (param.isNullOrEmpty()) {
            // A fresh param gets "00" in every field except the soil type.
            param = "00" + "," + paramStr + "," + "00" + "," + "00" + "," + "00"
        } else {
            val params = param.split(",").toMutableList()
            var result = ""
            // With two or more fields, only field 1 changes. A single field is padded to five.
            if (params.size >= 2) {
                params[1] = paramStr
                for (i in params.indices) {
                    result = StringBuilder().append(result).append(params[i]).toString()
                    if (i != params.size - 1) {
                        result = result + ','
                    }
                }
                param = result
            } else {
                for (index in 0..4) {
                    if (index <= params.size - 1) {
                        result = StringBuilder().append(result).append(params[index]).toString()
                    } else if (index != 0) {
                        if (index != 1) {
                            if (index != 2) {
                                if (index != 3) {
                                    if (index == 4) {
                                        result += "00"
                                    }
                                } else {
                                    result += "00"
                                }
                            } else {
                                result += "00"
                            }
                        } else {
                            result = result + paramStr
                        }
                    } else {
                        result += "00"
                    }
                    if (index != 4) {
                        result = result + ','
                    }
                }
                param = result
            }
        }
    }
}
