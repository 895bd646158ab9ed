package com.lorrotor.homgar.bean

import android.os.Parcel
import android.os.Parcelable

import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.response.RecDeviceDpModel
import com.lorrotor.homgar.constant.ProductModel

import java.util.ArrayList
import app.text.DpCodec

class SubDevice : Parcelable {
    var mid: String? = null
    var addr = 0
    var pcode = 0
    var modelCode = 0
    var model: String? = null
    var manualMode = 0
    var style: String? = null
    var speed = 0
    var param: String = ""
    var alerts = arrayListOf<WarningTextBean>()
    var battery = 0
    var rssi: Int? = null
    var useState = false
    var deviceName: String? = null

    constructor()

    /**
     * Reads fields in exactly the order writeToParcel writes them. Adding, removing or reordering
     * a field on one side without the other shifts every later value. Fields declared after this
     * constructor are not parcelled and come back at their defaults.
     */
    constructor(parcel: Parcel) : this() {
        mid = parcel.readString()
        addr = parcel.readInt()
        pcode = parcel.readInt()
        modelCode = parcel.readInt()
        manualMode = parcel.readInt()
        style = parcel.readString()
        speed = parcel.readInt()
        param = parcel.readString() ?: ""
        alerts = parcel.createTypedArrayList(WarningTextBean.CREATOR) ?: arrayListOf()
        battery = parcel.readInt()
        // rssi goes through readValue/writeValue rather than readInt so that a null survives the
        // round trip.
        rssi = parcel.readValue(Int::class.java.classLoader) as? Int
        useState = parcel.readByte() != 0.toByte()
        deviceName = parcel.readString()
    }


    constructor(recDeviceDpModel: RecDeviceDpModel) : this() {
        mid = recDeviceDpModel.mid
        pcode = recDeviceDpModel.pid
        deviceName = recDeviceDpModel.deviceName
        addr = recDeviceDpModel.addr
        modelCode = recDeviceDpModel.deviceModel
        // Maps field5 0 to 1, 1 and 2 to 0, and 3 to 2. Any other value leaves manualMode at its
        // default of 0.
        when (recDeviceDpModel.field5) {
            0 -> manualMode = 1
            1, 2 -> manualMode = 0
            3 -> manualMode = 2
            else -> {

            }
        }
        style = recDeviceDpModel.style
        speed = recDeviceDpModel.field6.toInt()
        param = recDeviceDpModel.field7
        // Alerts come from field1 when it has entries and otherwise from field2, never from both.
        // If both are empty, alerts is an empty list.
        alerts = recDeviceDpModel.field17.run {
            if (field1.isNotEmpty()) {
                field1.run {
                    val deviceAlertList = this
                    val warnings = arrayListOf<WarningTextBean>()
                    deviceAlertList.forEach { deviceAlert ->
                        warnings.add(WarningTextBean(deviceAlert.alert, deviceAlert.text, textPort = deviceAlert.textPort))
                    }
                    warnings
                }
            } else {
                if (field2.isNotEmpty()) {
                    field2.run {
                        val deviceAlertList = this
                        val warnings = arrayListOf<WarningTextBean>()
                        deviceAlertList.forEach { deviceAlert ->
                            warnings.add(WarningTextBean(deviceAlert.alert, deviceAlert.text, textPort = deviceAlert.textPort))
                        }
                        warnings
                    }
                } else {
                    arrayListOf<WarningTextBean>()
                }
            }
        }
        battery = recDeviceDpModel.field16
        // On the gateway 900 model, power replaces field16 as the battery value.
        if (ProductModel.isGatewayModel900()) {
            battery = recDeviceDpModel.power
        }
        rssi = recDeviceDpModel.workState.rssi
        useState = recDeviceDpModel.workState.useState == 1
    }

    var param2: String? = null
    var param13: String? = null

    var param20: String = ""
    var paramV2: ParamV2? = null
    var param50: String? = null
    var productVersion = 0
    var param51: Param51? = null
    var controller = false


    /**
     * When param51 is present it wins and always yields nine alarms, numbered 1 to 9, each on only
     * when its flag equals 1. Otherwise the alarms are parsed from param. With neither, the list
     * is empty.
     */
    fun getAlarms(): ArrayList<AlarmBean> {
        val alarms = arrayListOf<AlarmBean>()
        if (param51 != null) {
            alarms.add(AlarmBean(1, param51!!.alarm1 == 1))
            alarms.add(AlarmBean(2, param51!!.alarm2 == 1))
            alarms.add(AlarmBean(3, param51!!.alarm3 == 1))
            alarms.add(AlarmBean(4, param51!!.alarm4 == 1))
            alarms.add(AlarmBean(5, param51!!.alarm5 == 1))
            alarms.add(AlarmBean(6, param51!!.alarm6 == 1))
            alarms.add(AlarmBean(7, param51!!.alarm7 == 1))
            alarms.add(AlarmBean(8, param51!!.alarm8 == 1))
            alarms.add(AlarmBean(9, param51!!.alarm9 == 1))
        } else if (param.length > 0) {
            AlarmBean.getAlarmsByParam(param).run {
                alarms.addAll(this)
            }
        }
        return alarms
    }

    fun getBacklight(): BacklightBean {
        var back = BacklightBean(state = false)
        if (param.length > 0) {
            param.split(",").run {
                if (size > 1) {
                    BacklightBean.getBacklightByParam(this[1])?.run {
                        back = this
                    }
                }
            }
        }
        return back
    }

    fun getWarningTextByCode(code: Int, port: Int): String {
        var text = ""
        // If several alerts match both code and port, the last one's text is returned. With no
        // match the result is "".
        alerts.filter {
            it.code == code && it.textPort == port
        }.run {
            forEach { warningTextBean ->
                text = warningTextBean.text
            }
        }
        return text
    }

    var version104: Version104? = null
    var paramHTWS: ParamHTWS? = null

    //=========================================Hub========================================
    fun getLan(): Int {
        return paramV2?.lan ?: 0
    }

    fun getRemoteAddress(): String {
        return paramV2?.remoteAddress ?: "8.8.8.8"
    }

    fun getDebugLevel(): Int {
        return paramV2?.debugLevel ?: 0
    }

    fun isProduction(): Boolean {
        return version104?.isProduction ?: false
    }

    fun getPushPlusPort(): Int {
        // With no version104 the port falls back to 80.
        return version104?.pushPlusPort ?: 80
    }

    fun isPushPlusOpen(): Boolean {
        return version104?.isPushPlusOpen ?: false
    }

    fun isScreenWhiteList(): Boolean {
        return paramV2?.isScreenWhiteList ?: false
    }

    fun isOverHeat(): Boolean {
        return paramV2?.isOverHeat ?: false
    }

    fun isSafeTip(): Boolean {
        return paramV2?.isSafeTip ?: false
    }

    fun isPushPlusOpenPage(): Boolean {
        return paramV2?.isPushPlusOpenPage ?: false
    }

    fun isLeadExit(): Boolean {
        return paramV2?.isLeadExit ?: false
    }

    fun isNormalAdmit(): Boolean {
        return paramV2?.isNormalAdmit ?: false
    }

    fun isSensorAdmit(): Boolean {
        return paramV2?.isSensorAdmit ?: false
    }

    fun getV7WeatherSensorLinkedSensors(): ArrayList<LinkedSensor> {
        var sensors: ArrayList<LinkedSensor> = arrayListOf()
        // All the work happens while evaluating this condition: sensors is filled as a side
        // effect, and it stays empty unless param has more than five comma fields.
        if (param.isNotEmpty()
            && param.split(",").run {
                var temp = this
                if (temp.size > 5) {
                    // The V7 sensor reads the last comma field and the extended model reads field
                    // 11, each split on spaces. Otherwise temp stays the comma list, so temp[0] is
                    // the first comma field.
                    if (ProductModel == ProductModel.V7_WEATHER_SENSOR) {
                        temp = temp[temp.size - 1].split(" ")
                    } else if (ProductModel == ProductModel.V7_WEATHER_SENSOR_EXTENDED) {
                        if (temp.size > 11) {
                            temp = temp[11].split(" ")
                        }
                    }
                    LinkedSensor.getLinkedSensorsByParam(temp[0]).run {
                        val linkedSensors = this
                        sensors = arrayListOf()
                        // Only linked sensors whose address resolves to a known sub-device under
                        // this mid are kept.
                        linkedSensors.forEach { linkedSensor ->
                            Business.getSubDevice(mid ?: "", linkedSensor.addr)?.run {
                                sensors.add(linkedSensor)
                            }
                        }
                    }
                }
                temp
            }.size > 6
        ) {
        }
        return sensors
    }

    fun getVD201Param(): String {
        if (pcode == ProductModel.VD201.pCode) {
            return param
        }
        return ""
    }

    fun getWeatherStationLinkedModules(): ArrayList<ModuleBean> {
        val modules: ArrayList<ModuleBean> = arrayListOf()
        if (!style.isNullOrEmpty()) {
            ModuleBean.getModuleBeansByParam(mid ?: "", style).run {
                val moduleBeans = this
                moduleBeans.forEachIndexed { index, controller ->
                    Business.getSubDevice(mid ?: "", controller.addr)?.run {
                        modules.add(controller)
                    }
                }
            }
        }
        // Address 1 is removed here, so the returned list holds only linked modules and never the
        // station itself.
        if (modules.isNotEmpty()) {
            val iterator = modules.iterator()
            while (iterator.hasNext()) {
                val module = iterator.next()
                if (module.addr == 1) {
                    iterator.remove()
                }
            }
        }
        val linkedModules = arrayListOf<ModuleBean>()
        val sensors = getWeatherSensorLinkedSensors()
        modules.forEach { module ->
            if (module.addr != 1) {
                linkedModules.add(module)
            }
        }
        // Each module takes the icon of the first sensor with the same address. A module with no
        // matching sensor keeps its current lcdIcon.
        linkedModules.forEach { module ->
            for (sensor in sensors) {
                if (sensor.addr == module.addr) {
                    module.lcdIcon = sensor.icon
                    break
                }
            }
        }
        return modules
    }

    fun getWeatherStationModules(): ArrayList<ModuleBean> {
        val modules: ArrayList<ModuleBean> = arrayListOf()
        if (!style.isNullOrEmpty()) {
            ModuleBean.getModuleBeansByParam(mid ?: "", style).run {
                val moduleBeans = this
                moduleBeans.forEach { moduleBean ->
                    Business.getSubDevice(mid ?: "", moduleBean.addr)?.run {
                        modules.add(moduleBean)
                    }
                }
            }
        }
        if (modules.isNotEmpty()) {
            // the station's own module (addr 1) goes first; one is added if it is missing
            val mainIndex = modules.indexOfFirst { it.addr == 1 }
            if (mainIndex >= 0) {
                modules.add(0, modules.removeAt(mainIndex))
            } else {
                // Placeholder for the station itself. It uses the weather station pcode when
                // modelCode matches that product, and the default station pcode otherwise.
                modules.add(
                    0,
                    ModuleBean(
                        mid ?: "",
                        pcode = if (modelCode == ProductModel.WEATHER_STATION.modelCode) ProductModel.WEATHER_STATION.pCode else ProductModel.WEATHER_STATION_DEFAULT.pCode,
                        param = param,
                        devicePanel = Business.getSubDevicePanel(Business.deviceList, mid ?: "", 1, 1, 0)
                    )
                )
            }
        } else {
            modules.add(
                ModuleBean(
                    mid ?: "",
                    pcode = if (modelCode == ProductModel.WEATHER_STATION.modelCode) ProductModel.WEATHER_STATION.pCode else ProductModel.WEATHER_STATION_DEFAULT.pCode,
                    param = param,
                    devicePanel = Business.getSubDevicePanel(Business.deviceList, mid ?: "", 1, 1, 0)
                )
            )
        }
        val linkedModules = arrayListOf<ModuleBean>()
        val sensors = getWeatherSensorLinkedSensors()
        modules.forEach { module ->
            if (module.addr != 1) {
                linkedModules.add(module)
            }
        }
        linkedModules.forEach { module ->
            for (sensor in sensors) {
                if (sensor.addr == module.addr) {
                    module.lcdIcon = sensor.icon
                    break
                }
            }
        }
        return modules
    }

    fun getV7WeatherStationModules(): ArrayList<ModuleBean> {
        val modules: ArrayList<ModuleBean> = arrayListOf()
        var newModules: ArrayList<ModuleBean>
        val sensors = getV7WeatherSensorLinkedSensors()
        newModules = arrayListOf()
        sensors.forEachIndexed { index, linkedSensor ->
            val moduleBean = ModuleBean(
                mid ?: "",
                addr = linkedSensor.addr,
                Business.getSubDevice(mid ?: "", linkedSensor.addr)?.pcode ?: -1,
                param = param,
                devicePanel = Business.getSubDevicePanel(Business.deviceList, mid ?: "", linkedSensor.addr, 1, 0)
            )

            // Only addresses 3 and 4 take the sensor's icon.
            if (moduleBean.addr == 3 || moduleBean.addr == 4) {
                moduleBean.lcdIcon = linkedSensor.icon
            }
            // Addresses 2 to 4 are collected separately and de-duplicated by address. All other
            // addresses go to modules, also de-duplicated.
            if (moduleBean.addr in 2..4) {
                var same = false
                newModules.filter {
                    moduleBean.addr == it.addr
                }.run {
                    forEach { sub ->
                        same = true
                    }
                }
                if (!same) {
                    newModules.add(moduleBean)
                }
            } else {
                var same = false
                modules.filter {
                    moduleBean.addr == it.addr
                }.run {
                    forEach { sub ->
                        same = true
                    }
                }
                if (!same) {
                    modules.add(moduleBean)
                }
            }
        }
        // Addresses 2 to 4 that exist as sub-devices but are absent from the linked sensors are
        // still listed, with the V7 sensor pcode.
        for (index in 2..4) {
            //补充无param数据的module
            Business.getSubDevice(mid ?: "", index)?.run {
                var same = false
                newModules.filter {
                    this.addr == it.addr
                }.run {
                    forEach { sub ->
                        same = true
                    }
                }
                if (!same) {
                    newModules.add(
                        ModuleBean(
                            this@SubDevice.mid ?: "",
                            addr = index,
                            pcode = ProductModel.V7_WEATHER_SENSOR.pCode,
                            param = this@SubDevice.param,
                            devicePanel = Business.getSubDevicePanel(Business.deviceList, this@SubDevice.mid ?: "", index, 1, 0)
                        )
                    )
                }
            }
        }

        // The 2 to 4 group is sorted and placed in front of the rest. For example, linked sensors
        // at 5 and 3 plus a sub-device at 2 give the order 2, 3, 5.
        newModules.sortBy { it.addr }
        modules.addAll(0, newModules)
        return modules
    }

    fun getVD201FirstModule(): ModuleBean? {
        if (getVD201Param().isEmpty())
            return null
        // Only the first "|" segment is used, and it must have at least seven comma fields. Fields
        // 0, 1, 2, 3 and 5 are hex, so "0A" gives 10; fields 4 and 6 are passed on as raw strings.
        // A non-hex field returns null.
        getVD201Param().split("|")[0].split(",").run {
            try {
                if (this.size < 7)
                    return null
                val hexValues = listOf(this[0], this[1], this[2], this[3], this[5]).map { it.toInt(16) }
                val devicePanel = if (!mid.isNullOrEmpty()) {
                    Business.getSubDevicePanel(Business.deviceList, mid!!, hexValues[0], 1, 0)
                } else {
                    null
                }
                return ModuleBean(mid!!, hexValues[0], hexValues[1], hexValues[2], hexValues[3],
                        this[6], hexValues[4], this[4], devicePanel = devicePanel)
            } catch (e: NumberFormatException) {
                e.printStackTrace()
            }
        }
        return null
    }

    var wifi: String? = null

    var ble: String? = null

    var isOnline: Boolean = false

    /**
     * A "/" anywhere in param marks the newer param layout.
     */
    fun isNewParam(): Boolean {
        if (param.contains("/")) {
            return true
        }
        return false
    }

    fun getWaterFlushParamByPort(port: Int): String {
        getParamByPort(port).run {
            // BLE devices look up the value by the dp found for this model, 17 and the port, keyed
            // by its dpId as a string. Other devices take comma field 3 of the port's param, but
            // only when the device-wide param is in the new layout. Otherwise the result is "".
            if (Business.isBleDevice(pcode, modelCode)) {
                var findDp = DpCodec.findDpModel(modelCode, 17, port)
                var value = ""
                if (findDp != null) {
                    DpCodec.parseParams(this).get(findDp.dpId.toString())?.let {
                        value = it
                    }
                }
                return value
            } else {
                if (this.isNotEmpty() && isNewParam()) {
                    split(",").run {
                        if (size > 3) {
                            return this[3]
                        }
                    }
                }
            }
            return ""
        }
    }

    /**
     * Weather sensor param is comma separated: 0 language in hex, 1 backlight, 2 alarms, 3
     * warning, 4 correction, 5 linked sensors, 6 linked controllers.
     */
    fun getWeatherSensorLinkedControllers(): ArrayList<LinkedController> {
        var controllers: ArrayList<LinkedController> = arrayListOf()
        if (param.isNotEmpty()) {
            param.split(",").run {
                if (size > 6) {
                    LinkedController.getLinkedControllersByParam(this[6]).run {
                        val linkedControllers = this
                        var index = 0
                        // index advances only when the entry is kept. After a removal the next
                        // entry slides into the same index, so none is skipped.
                        while (index < linkedControllers.size) {
                            Business.getSubDevice(mid ?: "", linkedControllers[index].addr)?.run {
                                index++
                            } ?: run {
                                linkedControllers.removeAt(index)
                            }
                        }
                        controllers.addAll(linkedControllers)
                    }

                }
            }
        }
        return controllers
    }

    fun getWeatherSensorLinkedSensors(): ArrayList<LinkedSensor> {
        val sensors: ArrayList<LinkedSensor> = arrayListOf()
        if (param.isNotEmpty()) {
            param.split(",").run {
                if (size > 5) {
                    LinkedSensor.getLinkedSensorsByParam(this[5]).run {
                        val linkedSensors = this
                        var index = 0
                        while (index < linkedSensors.size) {
                            Business.getSubDevice(mid ?: "", linkedSensors[index].addr)?.run {
                                index++
                            } ?: run {
                                linkedSensors.removeAt(index)
                            }
                        }
                        sensors.addAll(linkedSensors)
                    }
                }
            }
        }
        return sensors
    }

    fun getWeatherSensorWarningParam(): String {
        if (param.isNotEmpty()) {
            param.split(",").run {
                if (size > 3) {
                    return this[3]
                }
            }
        }
        // This default is returned when param is empty or has no field 3.
        return "00"
    }

    fun getWeatherSensorCorrectionParam(): String {
        if (param.isNotEmpty()) {
            param.split(",").run {
                if (size > 4) {
                    return this[4]
                }
            }
        }
        // This default is returned when param is empty or has no field 4.
        return "00000000"
    }

    fun getWeatherSensorAlarms(): ArrayList<AlarmBean> {
        var alarms = arrayListOf<AlarmBean>()
        if (param.isNotEmpty()) {
            param.split(",").run {
                if (size > 2) {
                    AlarmBean.getAlarmsByParam(this[2]).run {
                        alarms.addAll(this)
                    }
                }
            }
        }
        return alarms
    }

    fun getWeatherSensorBacklight(): BacklightBean {
        // Unlike getBacklight, the fallback here is a default BacklightBean rather than one with
        // state false.
        var back = BacklightBean()
        if (param.isNotEmpty()) {
            param.split(",").run {
                if (size > 1) {
                    BacklightBean.getBacklightByParam(this[1])?.run {
                        back = this
                    }
                }
            }
        }
        return back
    }

    fun getWeatherSensorLanguage(): Int {
        var language = 0
        if (param.isNotEmpty()) {
            param.split(",").run {
                // The language is field 0 read as hex, so "0A" gives 10. An empty param or a
                // non-hex field leaves it at 0.
                try {
                    language = this[0].toInt(16)
                } catch (e: NumberFormatException) {
                    e.printStackTrace()
                }
            }
        }
        return language
    }

    fun getWarningTextBeanByCode(code: Int): WarningTextBean {
        // Matches on code across all ports, and the last match's text wins. With no match, the
        // returned bean carries the code and "".
        val warning = WarningTextBean(code, text = "").apply {
            alerts.filter {
                it.code == code
            }.run {
                forEach { warningTextBean ->
                    text = warningTextBean.text
                }
            }
        }
        return warning
    }

    /**
     * The write order here must stay in step with the Parcel constructor.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(mid)
        parcel.writeInt(addr)
        parcel.writeInt(pcode)
        parcel.writeInt(modelCode)
        parcel.writeInt(manualMode)
        parcel.writeString(style)
        parcel.writeInt(speed)
        parcel.writeString(param)
        parcel.writeTypedList(alerts)
        parcel.writeInt(battery)
        parcel.writeValue(rssi)
        parcel.writeByte(if (useState) 1 else 0)
        parcel.writeString(deviceName)
    }

    override fun describeContents(): Int {
        return 0
    }

}
