package com.lorrotor.homgar.bean

import android.os.Parcelable
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.constant.ProductModel
import com.lorrotor.homgar.utils.GlobalModelUtils
import kotlinx.parcelize.Parcelize

@Parcelize
data class SubDevice(
    var mid: String? = null,
    var addr: Int = 0,
    var pcode: Int = 0,
    var model: String? = null,
    var softVer: String? = null,
    var param: String? = null,
) : Parcelable {




    // The sensor model must support soil types and its main device firmware must be newer than the model's threshold
    fun getSupportSensorSoilType(): Boolean {
        val b2 =
            if ((ProductModel.SOIL_TYPE_SENSOR_FIRST.modelCode == modelCode) or (ProductModel.SOIL_TYPE_SENSOR_SECOND.modelCode == modelCode) ) {
                true
            } else if ((ProductModel.SOIL_TYPE_SENSOR_BY_FIRMWARE.modelCode == modelCode) && ((softVer ?: "0").toInt() >= 51)) {
                true
            } else {
                false
            }
        if (b2) {
            // A null mid is looked up as "".
            val subDevice = Business.getMainDevice(mid ?: "")
            if (subDevice != null) {
                val productModel = GlobalModelUtils.findModelByModelCode(subDevice.modelCode)
                val subDModelSize: Int? = productModel?.defaultSubDevice?.let {
                    it.size
                }

                // A main model with no default sub-device list is checked against its own firmware
                // version. Any other such model counts as supported.
                if (subDModelSize == null || subDModelSize == 0) {
                    if (subDevice.modelCode == ProductModel.MAIN_FW_1_3_1018_FIRST.modelCode || (subDevice.modelCode == ProductModel.MAIN_FW_1_3_1018_SECOND.modelCode)) {
                        try {
                            // A version with fewer than three dot parts returns false. A
                            // non-numeric major or minor part throws and is caught, which also
                            // returns false.
                            val verVal: List<String> = (subDevice.softVer ?: "").split(".")
                            if (verVal != null && verVal.size >= 3) {
                                if (verVal[0].toInt() > 1) {
                                    return true
                                } else if (verVal[0].toInt() < 1) {
                                    return false
                                }
                                if (verVal[1].toInt() > 3) {
                                    return true
                                } else if (verVal[1].toInt() < 3) {
                                    return false
                                }
                                // The patch part is compared as text, not as a number. "1.3.1019"
                                // returns true, while "1.3.1018" falls through to the final false.
                                if (verVal[2] > "1018") {
                                    return true
                                }
                            } else {
                                return false
                            }
                        } catch (e: NumberFormatException) {
                            e.printStackTrace()
                            return false
                        }
                    } else if (subDevice.modelCode == ProductModel.MAIN_FW_1_1_1016_FIRST.modelCode || (subDevice.modelCode == ProductModel.MAIN_FW_1_1_1016_SECOND.modelCode)) {
                        try {
                            val verVal: List<String> = (subDevice.softVer ?: "").split(".")
                            if (verVal != null && verVal.size >= 3) {
                                if (verVal[0].toInt() > 1) {
                                    return true
                                } else if (verVal[0].toInt() < 1) {
                                    return false
                                }
                                if (verVal[1].toInt() > 1) {
                                    return true
                                } else if (verVal[1].toInt() < 1) {
                                    return false
                                }
                                if (verVal[2] > "1016") {
                                    return true
                                }
                            } else {
                                return false
                            }
                        } catch (e: NumberFormatException) {
                            e.printStackTrace()
                            return false
                        }
                    } else {
                        return true
                    }
                } else if (subDModelSize == 1 && productModel?.defaultSubDevice?.get(0)?.modelCode == ProductModel.BUILT_IN_SUB_DEVICE_FW_1_1_1040.modelCode) {
                    try {
                        val verVal: List<String> = (subDevice.softVer ?: "").split(".")
                        if (verVal != null && verVal.size >= 3) {
                            if (verVal[0].toInt() > 1) {
                                return true
                            } else if (verVal[0].toInt() < 1) {
                                return false
                            }
                            if (verVal[1].toInt() > 1) {
                                return true
                            } else if (verVal[1].toInt() < 1) {
                                return false
                            }
                            if (verVal[2] > "1040") {
                                return true
                            }
                        } else {
                            return false
                        }
                    } catch (e: NumberFormatException) {
                        e.printStackTrace()
                        return false
                    }
                } else if (subDModelSize == 1 && subDevice.modelCode == ProductModel.SINGLE_SUB_MAIN_FW_1_1_1040.modelCode) {
                    try {
                        val verVal: List<String> = (subDevice.softVer ?: "").split(".")
                        if (verVal != null && verVal.size >= 3) {
                            if (verVal[0].toInt() > 1) {
                                return true
                            } else if (verVal[0].toInt() < 1) {
                                return false
                            }
                            if (verVal[1].toInt() > 1) {
                                return true
                            } else if (verVal[1].toInt() < 1) {
                                return false
                            }
                            if (verVal[2] > "1040") {
                                return true
                            }
                        } else {
                            return false
                        }
                    } catch (e: NumberFormatException) {
                        e.printStackTrace()
                        return false
                    }
                } else if (subDModelSize == 1 && (subDevice.modelCode == ProductModel.SINGLE_SUB_MAIN_FW_1_1_1009_FIRST.modelCode || subDevice.modelCode == ProductModel.SINGLE_SUB_MAIN_FW_1_1_1009_SECOND.modelCode)) {
                    try {
                        val verVal: List<String> = (subDevice.softVer ?: "").split(".")
                        if (verVal != null && verVal.size >= 3) {
                            if (verVal[0].toInt() > 1) {
                                return true
                            } else if (verVal[0].toInt() < 1) {
                                return false
                            }
                            if (verVal[1].toInt() > 1) {
                                return true
                            } else if (verVal[1].toInt() < 1) {
                                return false
                            }
                            if (verVal[2] > "1009") {
                                return true
                            }
                        } else {
                            return false
                        }
                    } catch (e: NumberFormatException) {
                        e.printStackTrace()
                        return false
                    }
                } else if (subDModelSize == 1 && subDevice.modelCode == ProductModel.SINGLE_SUB_MAIN_FW_1_1_1016.modelCode) {
                    try {
                        val verVal: List<String> = (subDevice.softVer ?: "").split(".")
                        if (verVal != null && verVal.size >= 3) {
                            if (verVal[0].toInt() > 1) {
                                return true
                            } else if (verVal[0].toInt() < 1) {
                                return false
                            }
                            if (verVal[1].toInt() > 1) {
                                return true
                            } else if (verVal[1].toInt() < 1) {
                                return false
                            }
                            if (verVal[2] > "1016") {
                                return true
                            }
                        } else {
                            return false
                        }
                    } catch (e: NumberFormatException) {
                        e.printStackTrace()
                        return false
                    }
                } else if (subDModelSize == 1 && subDevice.modelCode == ProductModel.SINGLE_SUB_MAIN_FW_1_1_1003.modelCode) {
                    try {
                        val verVal: List<String> = (subDevice.softVer ?: "").split(".")
                        if (verVal != null && verVal.size >= 3) {
                            if (verVal[0].toInt() > 1) {
                                return true
                            } else if (verVal[0].toInt() < 1) {
                                return false
                            }
                            if (verVal[1].toInt() > 1) {
                                return true
                            } else if (verVal[1].toInt() < 1) {
                                return false
                            }
                            if (verVal[2] > "1003") {
                                return true
                            }
                        } else {
                            return false
                        }
                    } catch (e: NumberFormatException) {
                        e.printStackTrace()
                        return false
                    }
                } else {
                    // A main model with default sub-devices that matches none of the branches
                    // above counts as supported.
                    return true
                }
            }
        }

        // Reached when the sensor model does not qualify, the main device is not found, or the
        // firmware is only equal to the threshold.
        return false
    }

    fun getTimerParamByPort(port: Int): String {
        var value = ""
        val tempParam = getParamByPort(port)
        // An empty port param gives "".
        if (tempParam.isNotEmpty()) {
            if (!isNewParam) {
                // Old format: everything after the first comma is kept, so "a,b,c" gives "b,c".
                tempParam.split(",", limit = 2).also {
                    if (it.size > 1) {
                        value = it[1]
                    }
                }
            } else {
                // New format: only the second field is kept, with '/' turned back into ',', so
                // "a,x/y,z" gives "x,y". A lone "/" gives "".
                tempParam.split(",").also {
                    if (it.size > 1) {
                        value = it[1].replace('/', ',')
                        if (value == ",") {
                            value = ""
                        }
                    }
                }
            }
        }
        return value
    }

    fun getV2WeatherSensorLinkedControllers(): ArrayList<LinkedController> {
        val linkedControllers = ArrayList<LinkedController>()
        param?.let {
            if (it.isNotEmpty()) {
                val cmdList: List<String> = it.split(",")
                // Fewer than seven fields falls back to the all-zero list, but a null or empty
                // param gives an empty list.
                if (cmdList.size > 6) {
                    linkedControllers.addAll(LinkedController.getLinkedControllersByParam(
                        when {
                            // Field 6 shorter than 36 characters is replaced by 36 zeros before
                            // parsing.
                            cmdList[6].length >= 36 -> cmdList[6]
                            else -> "000000000000000000000000000000000000"
                        }
                    ))
                } else {
                    linkedControllers.addAll(LinkedController.getLinkedControllersByParam("000000000000000000000000000000000000"))
                }
            }
        }
        return linkedControllers
    }


    fun getV2WeatherSensorLinkedControllersParam(): String {
        param?.let {
            if (it.isNotEmpty()) {
                val cmdList: List<String> = it.split(",")
                // Unlike the list getter, fewer than seven fields gives "" here, not the zero
                // string.
                if (cmdList.size > 6) {
                    val cmd = when {
                        cmdList[6].length >= 36 -> cmdList[6]
                        else -> "000000000000000000000000000000000000"
                    }
                    return cmd
                }
            }
            return ""
        } ?: return ""
    }


    fun getV2WeatherSensorLinkedSensors(): ArrayList<LinkedSensor> {
        val linkedSensors = ArrayList<LinkedSensor>()
        param?.let {
            if (it.isNotEmpty()) {
                val cmdList: List<String> = it.split(",")
                // Field 5 uses the same 36-character rule and fallbacks as the controller list in
                // field 6.
                if (cmdList.size > 5) {
                    linkedSensors.addAll(LinkedSensor.getLinkedSensorsByParam(
                        when {
                            cmdList[5].length >= 36 -> cmdList[5]
                            else -> "000000000000000000000000000000000000"

                        }
                    ))
                } else {
                    linkedSensors.addAll(LinkedSensor.getLinkedSensorsByParam("000000000000000000000000000000000000"))
                }
            }
        }
        return linkedSensors
    }

    fun getV2WeatherSensorLinkedSensorsParam(): String {
        param?.let {
            if (it.isNotEmpty()) {
                val cmdList: List<String> = it.split(",")
                // Fewer than six fields gives "" here, not the zero string.
                if (cmdList.size > 5) {
                    val cmd = when {
                        cmdList[5].length >= 36 -> cmdList[5]
                        else -> "000000000000000000000000000000000000"

                    }
                    return cmd
                }
            }
            return ""
        } ?: return ""
    }


    val v2WeatherStationControllers: ArrayList<ModuleBean>
        get() {
            // A new list is built on every read, so callers may remove entries without changing
            // later reads.
            val moduleBeans = ArrayList<ModuleBean>()
            with(getV2WeatherSensorLinkedControllers()) {
                for (i in 0 until size) {
                    val subDevice = Business.getSubDevice(mid ?: "", this[i].addr)
                    val tmpPort = this[i].port
                    moduleBeans.add(
                        ModuleBean(
                            mid = mid ?: "",
                            addr = this[i].addr,
                            pCode = subDevice?.pcode ?: 0,
                            param = param ?: "",
                            devicePanel = Business.getSubDevicePanel(
                                Business.deviceList,
                                mid ?: "",
                                this[i].addr,
                                this[i].port,
                                0
                            )
                        ).apply { port = tmpPort }
                    )
                }
            }
            return moduleBeans
        }





    fun getV2WeatherStationLinkedControllers(isMust: Boolean): ArrayList<ModuleBean> {
        val controllers = v2WeatherStationControllers
        // When required, every entry is returned, including unknown addresses and unsupported
        // models.
        if (!isMust) {
            var i = 0
            while (i < controllers.size) {
                with(Business.getSubDevice(mid ?: "", controllers[i].addr)) {
                    // Only existing controllers of the supported models stay linked
                    if (controllers[i].addr == 0 || this == null ||
                        (this.pcode != ProductModel.WEATHER_LINKED_CONTROLLER_FIRST.pCode &&
                        this.pcode != ProductModel.WEATHER_LINKED_CONTROLLER_SECOND.pCode &&
                        this.pcode != ProductModel.WEATHER_LINKED_CONTROLLER_THIRD.pCode &&
                        this.pcode != ProductModel.WEATHER_LINKED_CONTROLLER_FOURTH.pCode &&
                        this.pcode != ProductModel.WEATHER_LINKED_CONTROLLER_FIFTH.pCode)
                    ) {
                        // The index is stepped back so that the element shifted into slot i is
                        // checked next.
                        controllers.removeAt(i)
                        i -= 1
                    }
                }
                i++
            }
        }
        return controllers
    }



    val v2WeatherStationModules: ArrayList<ModuleBean>
        get() {
            val moduleBeans = ArrayList<ModuleBean>()
            with(getV2WeatherSensorLinkedSensors()) {
                for (i in 0 until size) {
                    val subDevice = Business.getSubDevice(mid ?: "", this[i].addr)
                    // An unknown sub-device still fills its slot with an addr 0 placeholder, so
                    // entries keep the order of the linked sensor list.
                    if (subDevice != null) {
                        val tmpIcon = this[i].icon
                        moduleBeans.add(
                            ModuleBean(
                                mid = mid ?: "",
                                addr = this[i].addr,
                                pCode = subDevice.pcode,
                                param = param ?: "",
                                devicePanel = Business.getSubDevicePanel(
                                    Business.deviceList,
                                    mid ?: "",
                                    this[i].addr,
                                    1,
                                    0
                                )
                            ).apply { lcdIcon = tmpIcon }
                        )
                    } else {
                        moduleBeans.add(ModuleBean(addr = 0).apply { lcdIcon = 0 })
                    }

                }
            }
            return moduleBeans
        }

    fun getV2WeatherStationLinkedModules(isMust: Boolean): ArrayList<ModuleBean> {
        val modules = v2WeatherStationModules
        if (!isMust) {
            var i = 0
            while (i < modules.size) {
                // Placeholders are dropped only when not required.
                if (modules[i].addr == 0) {
                    modules.removeAt(i)
                    i -= 1
                }
                i++
            }
        }
        return modules
    }


    fun getV2WeatherStationWeatherDisplayParam(): Int {
        param?.let {
            if (it.isNotEmpty()) {
                val cmdList: List<String> = it.split(",")
                if (cmdList.size > 8) {
                    // A missing or non-numeric field 8 gives 0.
                    return try {
                        cmdList[8].toInt()
                    } catch (e: NumberFormatException) {
                        e.printStackTrace()
                        0
                    }
                }
            }
            return 0
        } ?: return 0
    }



    fun getV2WeatherStationRainfallDisplayParam(): Int {
        param?.let {
            if (it.isNotEmpty()) {
                val cmdList: List<String> = it.split(",")
                if (cmdList.size > 7) {
                    // A missing or non-numeric field 7 gives 0.
                    return try {
                        cmdList[7].toInt()
                    } catch (e: NumberFormatException) {
                        e.printStackTrace()
                        0
                    }
                }
            }
            return 0
        } ?: return 0
    }

    fun getV7WeatherSensorLinkedSensors(): ArrayList<LinkedSensor> {
        val linkedSensors = ArrayList<LinkedSensor>()
        param?.let {
            if (it.isNotEmpty()) {
                val cmdList: List<String> = it.split(",")
                if (cmdList.size > 5) {
                    val sensors =
                        LinkedSensor.getLinkedSensorsByParam(cmdList[5])
                    run loop@{
                        var i = 0
                        while (i < sensors.size) {
                            val subDevice = Business.getSubDevice(mid ?: "", sensors[i].addr)
                            // Sensors whose sub-device is not found under this mid are dropped.
                            if (subDevice == null) {
                                sensors.removeAt(i)
                                i -= 1
                            }
                            i++
                        }
                    }
                    linkedSensors.addAll(sensors)
                }
            }
        }
        return linkedSensors
    }

    fun getV7WeatherStationLinkedModules(isMust: Boolean): ArrayList<ModuleBean> {
        val modules = v7WeatherStationModules
        if (isMust) {
            // Addresses 2..4 get a virtual module where none is linked
            for (i in 0..2) {
                // Each pass inserts at index i, so after pass i the list has at least i + 1
                // entries and the next add(i) is always in range. For example, addrs [3, 7] become
                // [2v, 3, 7] and then [2v, 3, 4v, 7], where v marks a virtual module. An empty
                // list becomes three virtual modules.
                if (modules.size > i) {
                    if (modules[i].addr == (i + 2)) continue
                    modules.add(
                        i,
                        ModuleBean(
                            mid = mid ?: "",
                            addr = i + 2,
                            pCode = ProductModel.V7_WEATHER_VIRTUAL_MODULE.pCode,
                            param = param ?: "",
                            devicePanel = Business.getSubDevicePanel(
                                Business.deviceList,
                                mid ?: "",
                                i + 2,
                                1,
                                0
                            )
                        ).apply { isVirtual = true }
                    )
                } else {
                    modules.add(
                        i,
                        ModuleBean(
                            mid = mid ?: "",
                            addr = i + 2,
                            pCode = ProductModel.V7_WEATHER_VIRTUAL_MODULE.pCode,
                            param = param ?: "",
                            devicePanel = Business.getSubDevicePanel(
                                Business.deviceList,
                                mid ?: "",
                                i + 2,
                                1,
                                0
                            )
                        ).apply { isVirtual = true }
                    )

                }
            }
        } else {
            // When not required, every module at addresses 2 to 4 is dropped, real or virtual, and
            // any other address is kept.
            var i = 0
            while (i < modules.size) {
                val addr = modules[i].addr
                if (addr in 2..4) {
                    modules.removeAt(i)
                    i -= 1
                }
                i++
            }
        }
        return modules
    }
}
