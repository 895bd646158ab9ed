package com.lorrotor.homgar.bean

import android.os.Parcel
import android.os.Parcelable

import com.lorrotor.homgar.api.Business

data class SubDevice(
    var sid: String = "",
    var mid: String? = "",
    var addr: Int = -1,
    var did: String?,
    var pcode: Int,
    var modelCode: Int,
    var name: String?,
    var model: String,
    var displayModel: String? = "",
    var softVer: String?,
    var portDescribe: String?,
    var param: String,
    var style: String? = "",
    var function: String?,
    var portNumber: Int? = 1,
    var alerts: ArrayList<WarningTextBean> = arrayListOf(),
    var mac: String?,
    var paramVersion: Long? = -1L,
    var attributeKv: ArrayList<DeviceAttribute>? = arrayListOf(),
    var planJson: String? = "",
    var enabled: Int?,
) : Parcelable {

    fun setWeatherSensorLinkedControllersParam(linkedParam: String) {
        // Field 6 is the one read back by getWeatherSensorLinkedControllers.
        setWeatherSensorParam(linkedParam, 6)
    }

    fun setWeatherSensorLinkedSensorsParam(linkedParam: String) {
        setWeatherSensorParam(linkedParam, 5)
    }

    fun setWeatherSensorAlarmsParam(alarmsParam: String) {
        setWeatherSensorParam(alarmsParam, 2)
    }

    fun setWeatherSensorWarningParam(warningParam: String) {
        setWeatherSensorParam(warningParam, 3)
    }

    fun setWeatherSensorBacklightParam(backlightParam: String) {
        setWeatherSensorParam(backlightParam, 1)
    }

    fun setWeatherSensorCalibrationParam(calibrationParam: String) {
        setWeatherSensorParam(calibrationParam, 4)
    }

    fun getWeatherSensorLinkedControllers(verify: Boolean): ArrayList<LinkedController> {
        // The linked controllers are held in the seventh comma-separated field of param
        val controllers = arrayListOf<LinkedController>()
        // An empty param, or one with fewer than seven fields, yields an empty list.
        if (this.param.isNotEmpty()) {
            val params = this.param.split(",")
            if (params.size > 6) {
                val cons = LinkedController.getLinkedControllersByParam(params[6])
                if (!verify) { // delete non-existent controller
                    // Walk backwards so removeAt does not shift indices that are still to be
                    // visited.
                    cons.indices.reversed().forEach {
                        val con = cons[it]
                        // A null mid is looked up as "", and a controller without a matching
                        // sub-device is dropped.
                        if (Business.getSubDevice(this.mid ?: "", con.addr) == null) {
                            cons.removeAt(it)
                        }
                    }
                }
                controllers.addAll(cons)
            }
        }
        return controllers
    }

    fun setV7WeatherStationLinkedParam(module: ModuleBean) {
        val modules = getV7WeatherStationLinkedModules(true)
        val sensorConfig = if (modules.size >= 3) {
            // Each of the first three slots is four characters: this module's linked-sensor param,
            // "0000" for a virtual module, or "0", index+2, "0", lcdIcon (index 1 with lcdIcon 3
            // gives "0303"). Later modules give a lowercase two-digit hex addr, "0" and lcdIcon
            // (addr 10, lcdIcon 2 gives "0a02").
            modules.foldIndexed("") { index, acc, bean ->
                if (index in 0..2) acc + (if (bean.addr == module.addr) {
                    module.linkedSensor.param
                } else {
                    if (bean.isVirtual) "0000"
                    else "0" + (index + 2) + "0" + bean.lcdIcon
                })
                else acc + bean.addr.toString(16).padStart(2, '0') + "0" + bean.lcdIcon
            }
        } else {
            val linkedParam = module.linkedSensor.param
            // Below three modules, only addr 3 or 4 get a slot. Addr 3 gives "0000" + param +
            // "0000", addr 4 gives "00000000" + param, and any other addr gives twelve zeros.
            if (module.addr in 3..4) {
                "0000".repeat(module.addr - 2) + linkedParam + "0000".repeat(4 - module.addr)
            } else "0".repeat(12)
        }
        setWeatherSensorLinkedSensorsParam(sensorConfig)
    }

    fun getRnId(port: Int): String {
        // Format is "<addrId>_<port>", so port 2 ends in "_2".
        return "${this.addrId}_$port"
    }

    fun getDisplayName(port: Int): String { // get device name from the port description
        val display = getDescByPort(port)
        // Fall back to name, or "" when name is null, if the port has no description.
        return if (display.isNullOrEmpty()) {
            this.name ?: ""
        } else {
            display!!
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Every property compared here also feeds hashCode, so a new property must be added to both.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SubDevice) return false

        if (sid != other.sid) return false
        if (mid != other.mid) return false
        if (addr != other.addr) return false
        if (did != other.did) return false
        if (pcode != other.pcode) return false
        if (modelCode != other.modelCode) return false
        if (name != other.name) return false
        if (model != other.model) return false
        if (displayModel != other.displayModel) return false
        if (softVer != other.softVer) return false
        if (portDescribe != other.portDescribe) return false
        if (param != other.param) return false
        if (style != other.style) return false
        if (function != other.function) return false
        if (portNumber != other.portNumber) return false
        if (alerts != other.alerts) return false
        if (mac != other.mac) return false
        if (paramVersion != other.paramVersion) return false
        if (attributeKv != other.attributeKv) return false
        if (planJson != other.planJson) return false
        if (enabled != other.enabled) return false

        return true
    }

    override fun hashCode(): Int {
        var result = sid.hashCode()
        // A null property contributes 0, matching equals treating two nulls as equal.
        result = 31 * result + (mid?.hashCode() ?: 0)
        result = 31 * result + addr
        result = 31 * result + (did?.hashCode() ?: 0)
        result = 31 * result + pcode
        result = 31 * result + modelCode
        result = 31 * result + (name?.hashCode() ?: 0)
        result = 31 * result + model.hashCode()
        result = 31 * result + (displayModel?.hashCode() ?: 0)
        result = 31 * result + (softVer?.hashCode() ?: 0)
        result = 31 * result + (portDescribe?.hashCode() ?: 0)
        result = 31 * result + param.hashCode()
        result = 31 * result + (style?.hashCode() ?: 0)
        result = 31 * result + (function?.hashCode() ?: 0)
        result = 31 * result + (portNumber?.hashCode() ?: 0)
        result = 31 * result + alerts.hashCode()
        result = 31 * result + (mac?.hashCode() ?: 0)
        result = 31 * result + (paramVersion?.hashCode() ?: 0)
        result = 31 * result + (attributeKv?.hashCode() ?: 0)
        result = 31 * result + (planJson?.hashCode() ?: 0)
        result = 31 * result + (enabled?.hashCode() ?: 0)
        return result
    }

    class Creator : Parcelable.Creator<SubDevice> {
        /**
         * Fields are read in a fixed order, and the writer must write them in exactly this order
         * or every later field is misread.
         */
        override fun createFromParcel(parcel: Parcel): SubDevice {
            // A null sid, model or param in the parcel throws here.
            val sid = parcel.readString()!!
            val mid = parcel.readString()
            val addr = parcel.readInt()
            val did = parcel.readString()
            val pcode = parcel.readInt()
            val modelCode = parcel.readInt()
            val name = parcel.readString()
            val model = parcel.readString()!!
            val displayModel = parcel.readString()
            val softVer = parcel.readString()
            val portDeclaration = parcel.readString()
            val param = parcel.readString()!!
            val style = parcel.readString()
            val function = parcel.readString()
            var portNumber: Int? = null
            // Nullable Int and Long values are preceded by an int flag, where 0 means null and no
            // value follows.
            if (parcel.readInt() != 0) {
                portNumber = parcel.readInt()
            }
            // Alerts have no null flag, only a count followed by that many items.
            val alerts = parcel.let {
                val size = it.readInt()
                val list: ArrayList<WarningTextBean> = ArrayList(size)
                for (i in 0 until size) {
                    list.add(it.readParcelable(SubDevice::class.java.classLoader)!!)
                }
                list
            }
            val mac = parcel.readString()
            var paramVersion: Long? = null
            if (parcel.readInt() != 0) {
                paramVersion = parcel.readLong()
            }
            var attributeKv: ArrayList<DeviceAttribute>? = null
            if (parcel.readInt() != 0) {
                attributeKv = parcel.let {
                    val size = it.readInt()
                    val list: ArrayList<DeviceAttribute> = ArrayList(size)
                    for (i in 0 until size) {
                        list.add(it.readParcelable(SubDevice::class.java.classLoader)!!)
                    }
                    list
                }
            }
            val planJson = parcel.readString()
            var enabled: Int? = null
            if (parcel.readInt() != 0) {
                enabled = parcel.readInt()
            }
            return SubDevice(
                sid,
                mid,
                addr,
                did,
                pcode,
                modelCode,
                name,
                model,
                displayModel,
                softVer,
                portDeclaration,
                param,
                style,
                function,
                portNumber,
                alerts,
                mac,
                paramVersion,
                attributeKv,
                planJson,
                enabled
            )
        }

        override fun newArray(size: Int): Array<SubDevice?> {
            return arrayOfNulls(size)
        }
    }


}
