/*
 * Gives each product model the app compares against one shared DeviceModel in a static field,
 * binds many more names to those same instances, and answers questions about a pCode or modelCode
 * by looking it up in sets built from the constants. DeviceModel travels between screens as one
 * Gson JSON string inside a Parcel. allModels finds every static DeviceModel field by reflection,
 * so a new constant is known at once, but it joins a category only when it is named in that
 * category's lazy set. Checks keyed by pCode treat models sharing a pCode alike, while checks
 * keyed by modelCode tell them apart.
 */
package com.lorrotor.homgar.constant

import android.os.Parcel
import android.os.Parcelable
import com.lorrotor.homgar.api.Business
import com.google.gson.Gson
import com.lorrotor.homgar.api.http.response.DefaultSubDevice
import com.lorrotor.homgar.api.http.response.RecDeviceDpModel
import com.lorrotor.homgar.utils.GlobalModelUtils

/**
 * The device models the app names in its code, and what it asks about a model. A model's full
 * description (images, ports, dp list, the sub devices it takes …) comes from the server's
 * product model catalogue (GlobalModelUtils); the constants here carry the product and model
 * codes the code compares against. These codes are this build's own numbering: the catalogue
 * the app is served (the cloud stand-in's) must use the same numbers.
 */
object ProductModel {

    /** One product model, as the catalogue describes it. */
    class DeviceModel(var pCode: Int, var portNum: Int, var modelCode: Int, var model: String) : Parcelable {
        /** Product category: "1" main device, "2" hub, others sub devices. */
        var ptype: String = ""
        /**
         * Filled from the catalogue and carried by copy and by the parcel JSON. isMainDeviceModel
         * below does not read it: it decides only by whether the pCode is in mainPCodes.
         */
        var isMainDevice: Boolean = false
        /**
         * The image fields start as empty strings rather than null, so Gson writes them into the
         * parcel JSON and they come back as empty strings. iconUrl, image and imageUrl below read
         * smallImage, addImage and realImage.
         */
        var bigImage: String = ""
        var smallImage: String = ""
        var smallImage1: String = ""
        var exImage: String = ""
        var offlineImage: String = ""
        var realImage: String = ""
        var addImage: String = ""
        /**
         * Null until the catalogue supplies a list. Gson leaves null fields out of the JSON it
         * writes by default, so a null here is still null after the model has travelled through a
         * Parcel. subDevices below hands out this same list.
         */
        var defaultSubDevice: ArrayList<DefaultSubDevice>? = null
        /** Model codes of the sub devices this model takes. */
        var childRange: ArrayList<Int>? = null
        var panelId: String = ""
        var displayModel: String = ""
        var subDeviceType: Int = 0
        /**
         * Nullable, unlike the image strings: a model that never received a column keeps null
         * through copy and through the parcel round trip.
         */
        var productColumn: Int? = null
        var distributionName: String? = null
        var hasDistribution: Boolean = false
        var productBrand: String? = null
        /**
         * attributes returns this list itself, not a copy. A screen that adds to attributes
         * therefore changes dpList of this model, and of every alias or copy that shares the list.
         */
        var dpList: ArrayList<RecDeviceDpModel>? = null
        var accessoryFlag: Boolean = false
        /**
         * Starts at 7 for every model built in this object; copy carries over whatever value the
         * field holds at that moment.
         */
        var supportSmart: Int = 7
        /** Group code of a product group (the models added the same way). */
        var code: String? = null
        /** Model codes of a product group; a single model has none until it is matched. */
        var modelCodeArray: IntArray? = null

        /**
         * Joins the group's model codes with commas, and falls back to the single modelCode when
         * no array is set. With modelCodeArray [611, 613] it reads "611,613"; for HTV103FRF with
         * no array it reads "611". An empty array gives an empty string, not the modelCode,
         * because the elvis branch only runs on null.
         */
        val modelCodeArrayStr: String
            get() = modelCodeArray?.joinToString(",") ?: modelCode.toString()

        /** The same data under the add-device screens' names. */
        val pcode: Int get() = pCode
        /**
         * Like pcode above, these are getters with no backing field. They always show the current
         * value of the field they read, and Gson, which works on fields, never writes them into
         * the parcel JSON.
         */
        val typeCode: Int get() = modelCode
        val type: Int get() = modelCode
        val name: String get() = model
        val deviceName: String get() = model
        val iconUrl: String get() = smallImage
        val image: String get() = addImage
        val imageUrl: String get() = realImage
        /**
         * toList builds a new list on each read, so modelCodes, modelIds and modes hand out a
         * snapshot. Editing that list leaves modelCodeArray unchanged, and a null array gives null
         * for all three.
         */
        val modelCodes: List<Int>? get() = modelCodeArray?.toList()
        val modelIds: List<Int>? get() = modelCodes
        val modes: List<Int>? get() = modelCodes
        val parentCode: Int get() = pCode
        /**
         * subDevices, chMap and attributes return the very list objects held in defaultSubDevice,
         * childRange and dpList, so changes made through them show in the model itself.
         */
        val subDevices: ArrayList<DefaultSubDevice>? get() = defaultSubDevice
        val chMap: ArrayList<Int>? get() = childRange
        val attributes: ArrayList<RecDeviceDpModel>? get() = dpList

        /** The screens hand a model on as a Parcelable argument ("data"); it travels as its catalogue JSON. */
        override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeString(Gson().toJson(this))

        /**
         * Returns 0 because the parcel holds only a string and no file descriptors.
         */
        override fun describeContents(): Int = 0

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<DeviceModel> {
                // Rebuilds the model by parsing the string that writeToParcel wrote, so only
                // fields present in that JSON are restored. Each read makes a new DeviceModel
                // rather than returning one of the shared constants below. A model that went
                // through a Parcel is therefore not identical (===) to, say,
                // ProductModel.HTV103FRF, even when its codes match.
                override fun createFromParcel(source: Parcel): DeviceModel = Gson().fromJson(source.readString(), DeviceModel::class.java)
                // Parcel uses this when it reads an array of models; every slot starts as null.
                override fun newArray(size: Int): Array<DeviceModel?> = arrayOfNulls(size)
            }
        }

        /** A copy with every field; the product lists copy a model with pCode 0 as a column header. */
        fun copy(pCode: Int = this.pCode): DeviceModel = DeviceModel(pCode, portNum, modelCode, model).also {
            // Copies each field by assignment, so the lists and the IntArray are shared rather
            // than duplicated: adding to the copy's dpList also adds to the source model's. For a
            // column header, copy(0) gives pCode 0, which no constant in this object has, so
            // isKnownPCode(0) is false for it.
            it.ptype = ptype; it.isMainDevice = isMainDevice; it.bigImage = bigImage; it.smallImage = smallImage
            it.smallImage1 = smallImage1; it.exImage = exImage; it.offlineImage = offlineImage; it.realImage = realImage
            it.addImage = addImage; it.defaultSubDevice = defaultSubDevice; it.childRange = childRange; it.panelId = panelId
            it.displayModel = displayModel; it.subDeviceType = subDeviceType; it.productColumn = productColumn
            it.distributionName = distributionName; it.hasDistribution = hasDistribution; it.productBrand = productBrand
            it.dpList = dpList; it.accessoryFlag = accessoryFlag; it.supportSmart = supportSmart; it.code = code
            it.modelCodeArray = modelCodeArray
        }
    }

    // One number per product. Each model that the catalogue (stubs/server/data/cloud/catalogue.json)
    // serves has its constant here, first, and every other name in this object, ProductCodes,
    // ProductType and DeviceModels that the code uses for the same product points at it. pCode is
    // the product and modelCode the model: the valve timers share pCode 510 and the HCS666FRF_X
    // sensors 528 (their panelId picks the panel). The gateway and the consoles are main devices of
    // pCode 501 (GATEWAY); the Wi-Fi socket HWG004WRF has its own, 502. A Wi-Fi main device's own
    // part is its sub device 1 (the catalogue's defaultSubDevice), whose pCode picks its panel.
    // Names for products the catalogue does not hold keep numbers of their own.
    @JvmField
    val HWG007FRF = DeviceModel(501, 0, 601, "HWG007FRF")

    /**
     * Shares pCode 502 with HWG004WRF_SOCKET. Because mainPCodes is keyed by pCode, naming
     * HWG004WRF there makes isMainDeviceModel(502) true for the socket part as well. Their
     * modelCodes, 602 and 652, keep the two apart.
     */
    @JvmField
    val HWG004WRF = DeviceModel(502, 0, 602, "HWG004WRF")

    /**
     * Has portNum 1, unlike the main entry's 0. SUB_DEVICE_004, SUBDEVICE_004 and WATER_TIMER_2
     * all hold this same instance, so secondTimerModel() returns it too.
     */
    @JvmField
    val HWG004WRF_SOCKET = DeviceModel(502, 1, 652, "HWG004WRF socket")

    /**
     * pCode 503 is listed in mainPCodes, so the console counts as a main device. HWS019WRF_V2
     * (504) and HIS019WRF_V3 (505) are listed there the same way.
     */
    @JvmField
    val HWS388WRF_V7 = DeviceModel(503, 1, 653, "HWS388WRF_V7 console")

    @JvmField
    val HWS019WRF_V2 = DeviceModel(504, 1, 654, "HWS019WRF_V2 console")

    @JvmField
    val HIS019WRF_V3 = DeviceModel(505, 1, 655, "HIS019WRF_V3 console")

    /**
     * C, CONTROLLER, CONTROLLER_103, controllerModel, MODEL_VIEW_103, REFRESH_CONTROLLER,
     * RF_VALVE, SINGLE_VALVE_CONTROLLER and VALVE_CONTROLLER are all this one object. A var
     * changed through any of these names (ptype, for instance) therefore changes for all of them,
     * and a reference test such as model === VALVE_CONTROLLER holds for each name.
     */
    @JvmField
    val HTV103FRF = DeviceModel(510, 1, 611, "HTV103FRF")

    /**
     * Has the same pCode 510 as HTV103FRF but portNum 4. BQRF03CT refers to this instance.
     */
    @JvmField
    val HTV0537FRF = DeviceModel(510, 4, 612, "HTV0537FRF")

    /**
     * The third model under pCode 510; RF_VALVE_V4 refers to it. Checks keyed by pCode cannot tell
     * 611, 612 and 613 apart, so compare modelCode for that.
     */
    @JvmField
    val HTV113FRF_V4 = DeviceModel(510, 1, 613, "HTV113FRF_V4")

    /**
     * PUMP, PUMP_115, PUMP_MODEL, SUB_PUMP and MODEL_VIEW_115 are this instance, and pumpModel()
     * returns it. pCode 520 sits in none of the lazy sets below, so isDeviceProduct(520) is true
     * and isMainDeviceModel(520) is false.
     */
    @JvmField
    val HTP115FRF = DeviceModel(520, 1, 621, "HTP115FRF")

    /**
     * Bound to WATER_TIMER, which firstTimerModel() returns.
     */
    @JvmField
    val HCS003FRF = DeviceModel(521, 1, 622, "HCS003FRF")

    @JvmField
    val HCC018FRF = DeviceModel(522, 1, 623, "HCC018FRF")

    /**
     * Also reached as P, SENSOR_005, SOIL_SENSOR and MODEL_VIEW_005. Two of those names are in
     * shortStatusPCodes, and pCodes collapses them to the single entry 523.
     */
    @JvmField
    val HCS005FRF = DeviceModel(523, 1, 624, "HCS005FRF")

    /**
     * FLOW_METER, SENSOR_008, MODEL_VIEW_008 and X name this instance. Through FLOW_METER and
     * SENSOR_008, its pCode 524 is a short-status pCode.
     */
    @JvmField
    val HCS008FRF = DeviceModel(524, 1, 625, "HCS008FRF")

    /**
     * Q, SECOND_SOIL_SENSOR, SENSOR_021 and MODEL_VIEW_021 all point here, which puts pCode 525
     * among the short-status pCodes.
     */
    @JvmField
    val HCS021FRF = DeviceModel(525, 1, 626, "HCS021FRF")

    /**
     * SENSOR_999 is this instance, which places pCode 526 in shortStatusPCodes.
     */
    @JvmField
    val HCS999FRF = DeviceModel(526, 1, 627, "HCS999FRF")

    @JvmField
    val HCS999FRF_P = DeviceModel(527, 1, 628, "HCS999FRF_P")

    /**
     * SENSOR_666 and MODEL_VIEW_666X point here; listing SENSOR_666 in shortStatusPCodes adds
     * pCode 528.
     */
    @JvmField
    val HCS666FRF_X = DeviceModel(528, 1, 629, "HCS666FRF_X")

    /**
     * Shares pCode 528 with HCS666FRF_X, so isShortStatusModel(528) and
     * isBatteryAtSecondField(528) answer true for both models. Only the modelCode, 630 against
     * 629, separates them.
     */
    @JvmField
    val HCS0528ARF = DeviceModel(528, 1, 630, "HCS0528ARF")

    /**
     * T, SENSOR_012, TEMP_HUMIDITY_SENSOR and MODEL_VIEW_012 are this object. tempHumiditySensor()
     * returns it, and pCode 529 counts as short status.
     */
    @JvmField
    val HCS012ARF = DeviceModel(529, 1, 631, "HCS012ARF")

    /**
     * U and TEMP_HUMIDITY_SENSOR_2 are this object. tempHumiditySensorAlt() returns it, and pCode
     * 530 counts as short status.
     */
    @JvmField
    val HCS0530THO = DeviceModel(530, 1, 632, "HCS0530THO")

    /**
     * Has portNum 2. BLE_CONTROLLER refers to it, so modelCode 641 is in bleModelCodes and
     * bleControllerModel() returns this model.
     */
    @JvmField
    val HTV124B = DeviceModel(531, 2, 641, "HTV124B")

    /**
     * Also has portNum 2, but its own pCode 532, so checks keyed by pCode treat it apart from
     * HTV124B.
     */
    @JvmField
    val HTV107B = DeviceModel(532, 2, 642, "HTV107B")

    /**
     * From here, each constant built in place uses the same number for pCode and modelCode,
     * counting up in declaration order, with portNum 1. All these numbers are below 501, so none
     * of them matches a catalogue product above. A name bound to another constant, such as
     * BLE_CONTROLLER, takes no number of its own.
     */
    @JvmField
    val A = DeviceModel(1, 1, 1, "A")

    @JvmField
    val a0 = DeviceModel(2, 1, 2, "a0")

    @JvmField
    val AC_PANEL_PRO_HWS = DeviceModel(3, 1, 3, "AC_PANEL_PRO_HWS")

    @JvmField
    val AIR_PRESSURE_SENSOR = DeviceModel(4, 1, 4, "AIR_PRESSURE_SENSOR")

    @JvmField
    val AIR_PRESSURE_SENSOR_2 = DeviceModel(5, 1, 5, "AIR_PRESSURE_SENSOR_2")

    @JvmField
    val ALARM_DEVICE = DeviceModel(6, 1, 6, "ALARM_DEVICE")

    @JvmField
    val b0 = DeviceModel(7, 1, 7, "b0")

    /**
     * BATTERY_HUB's pCode 8 is in mainPCodes, so isMainDeviceModel(8) is true and
     * isDeviceProduct(8) is false.
     */
    @JvmField
    val BATTERY_HUB = DeviceModel(8, 1, 8, "BATTERY_HUB")

    @JvmField
    val BATTERY_HUB_PLUS = DeviceModel(9, 1, 9, "BATTERY_HUB_PLUS")

    @JvmField
    val BATTERY_SUB_PANEL = DeviceModel(10, 1, 10, "BATTERY_SUB_PANEL")

    /**
     * The same object as HTV124B, so modelCodes(BLE_CONTROLLER, ...) contributes 641 rather than a
     * number from this range.
     */
    @JvmField
    val BLE_CONTROLLER = HTV124B

    @JvmField
    val BLE_CONTROLLER_1 = DeviceModel(12, 1, 12, "BLE_CONTROLLER_1")

    @JvmField
    val BLE_CONTROLLER_2 = DeviceModel(13, 1, 13, "BLE_CONTROLLER_2")

    @JvmField
    val BLE_CONTROLLER_V2 = DeviceModel(14, 1, 14, "BLE_CONTROLLER_V2")

    @JvmField
    val BLE_CONTROLLER_V3 = DeviceModel(15, 1, 15, "BLE_CONTROLLER_V3")

    @JvmField
    val BLE_HUB = DeviceModel(16, 1, 16, "BLE_HUB")

    @JvmField
    val BLE_HUB_1 = DeviceModel(17, 1, 17, "BLE_HUB_1")

    @JvmField
    val BLE_HUB_2 = DeviceModel(18, 1, 18, "BLE_HUB_2")

    @JvmField
    val BLE_HUB_3 = DeviceModel(19, 1, 19, "BLE_HUB_3")

    @JvmField
    val BLE_MAIN_DEVICE = DeviceModel(20, 1, 20, "BLE_MAIN_DEVICE")

    @JvmField
    val BLE_MAIN_DEVICE_1 = DeviceModel(21, 1, 21, "BLE_MAIN_DEVICE_1")

    @JvmField
    val BLE_MAIN_DEVICE_2 = DeviceModel(22, 1, 22, "BLE_MAIN_DEVICE_2")

    @JvmField
    val BLE_MAIN_DEVICE_3 = DeviceModel(23, 1, 23, "BLE_MAIN_DEVICE_3")

    @JvmField
    val BLE_MAIN_MODEL = DeviceModel(24, 1, 24, "BLE_MAIN_MODEL")

    @JvmField
    val BLE_PLAN_PANEL = DeviceModel(25, 1, 25, "BLE_PLAN_PANEL")

    @JvmField
    val BLE_PORT_PLAN_PANEL = DeviceModel(26, 1, 26, "BLE_PORT_PLAN_PANEL")

    @JvmField
    val BLE_SUB_DEVICE = DeviceModel(27, 1, 27, "BLE_SUB_DEVICE")

    @JvmField
    val BLE_SUB_MODEL = DeviceModel(28, 1, 28, "BLE_SUB_MODEL")

    @JvmField
    val BLE_VALVE = DeviceModel(29, 1, 29, "BLE_VALVE")

    @JvmField
    val BLE_VALVE_2 = DeviceModel(30, 1, 30, "BLE_VALVE_2")

    /**
     * Bound to HTV0537FRF, so it has pCode 510, portNum 4 and modelCode 612.
     */
    @JvmField
    val BQRF03CT = HTV0537FRF

    @JvmField
    val BUILT_IN_SUB_DEVICE_FW_1_1_1040 = DeviceModel(32, 1, 32, "BUILT_IN_SUB_DEVICE_FW_1_1_1040")

    @JvmField
    val C = HTV103FRF

    @JvmField
    val c = DeviceModel(34, 1, 34, "c")

    @JvmField
    val c0 = DeviceModel(35, 1, 35, "c0")

    @JvmField
    val CO2_SENSOR = DeviceModel(36, 1, 36, "CO2_SENSOR")

    @JvmField
    val COMBO_HUB = DeviceModel(37, 1, 37, "COMBO_HUB")

    @JvmField
    val CONSOLE_PANEL = DeviceModel(38, 1, 38, "CONSOLE_PANEL")

    @JvmField
    val CONTINUOUS_ONLY_CONTROLLER = DeviceModel(39, 1, 39, "CONTINUOUS_ONLY_CONTROLLER")

    @JvmField
    val CONTROL_CENTER = DeviceModel(40, 1, 40, "CONTROL_CENTER")

    @JvmField
    val CONTROLLER = HTV103FRF

    @JvmField
    val CONTROLLER_1 = DeviceModel(42, 1, 42, "CONTROLLER_1")

    @JvmField
    val CONTROLLER_103 = HTV103FRF

    @JvmField
    val CONTROLLER_2 = DeviceModel(44, 1, 44, "CONTROLLER_2")

    @JvmField
    val CONTROLLER_203 = DeviceModel(45, 1, 45, "CONTROLLER_203")

    @JvmField
    val CONTROLLER_3 = DeviceModel(46, 1, 46, "CONTROLLER_3")

    @JvmField
    val CONTROLLER_4 = DeviceModel(47, 1, 47, "CONTROLLER_4")

    @JvmField
    val CONTROLLER_C = DeviceModel(48, 1, 48, "CONTROLLER_C")

    @JvmField
    val CONTROLLER_E = DeviceModel(49, 1, 49, "CONTROLLER_E")

    @JvmField
    val CONTROLLER_F = DeviceModel(50, 1, 50, "CONTROLLER_F")

    @JvmField
    val CONTROLLER_H = DeviceModel(51, 1, 51, "CONTROLLER_H")

    @JvmField
    val CONTROLLER_W = DeviceModel(52, 1, 52, "CONTROLLER_W")

    @JvmField
    val controllerModel = HTV103FRF

    @JvmField
    val d = DeviceModel(54, 1, 54, "d")

    @JvmField
    val d0 = DeviceModel(55, 1, 55, "d0")

    @JvmField
    val DEFAULT_MODULE = DeviceModel(56, 1, 56, "DEFAULT_MODULE")

    @JvmField
    val DEFAULT_SUB_DEVICE = DeviceModel(57, 1, 57, "DEFAULT_SUB_DEVICE")

    @JvmField
    val DEFAULT_SUBDEVICE = DeviceModel(58, 1, 58, "DEFAULT_SUBDEVICE")

    @JvmField
    val defaultModel = DeviceModel(59, 1, 59, "defaultModel")

    @JvmField
    val DIRECT_GATEWAY = DeviceModel(60, 1, 60, "DIRECT_GATEWAY")

    @JvmField
    val DISPLAY_PANEL = DeviceModel(61, 1, 61, "DISPLAY_PANEL")

    @JvmField
    val DP_CONTROLLER = DeviceModel(62, 1, 62, "DP_CONTROLLER")

    @JvmField
    val DP_CONTROLLER_2 = DeviceModel(63, 1, 63, "DP_CONTROLLER_2")

    @JvmField
    val DP_CONTROLLER_ALT = DeviceModel(64, 1, 64, "DP_CONTROLLER_ALT")

    @JvmField
    val DP_CONTROLLER_PRO = DeviceModel(65, 1, 65, "DP_CONTROLLER_PRO")

    @JvmField
    val DP_SENSOR = DeviceModel(66, 1, 66, "DP_SENSOR")

    @JvmField
    val DUAL_CONTROLLER = DeviceModel(67, 1, 67, "DUAL_CONTROLLER")

    @JvmField
    val DUAL_PANEL_NATIVE_PANEL = DeviceModel(68, 1, 68, "DUAL_PANEL_NATIVE_PANEL")

    @JvmField
    val DUAL_PANEL_TIMER = DeviceModel(69, 1, 69, "DUAL_PANEL_TIMER")

    @JvmField
    val DUAL_PORT_MODEL = DeviceModel(70, 1, 70, "DUAL_PORT_MODEL")

    @JvmField
    val DUAL_VALVE = DeviceModel(71, 1, 71, "DUAL_VALVE")

    @JvmField
    val DUAL_VALVE_CONTROLLER = DeviceModel(72, 1, 72, "DUAL_VALVE_CONTROLLER")

    @JvmField
    val DUAL_VALVE_LITE = DeviceModel(73, 1, 73, "DUAL_VALVE_LITE")

    @JvmField
    val E = DeviceModel(74, 1, 74, "E")

    @JvmField
    val e = DeviceModel(75, 1, 75, "e")

    @JvmField
    val e0 = DeviceModel(76, 1, 76, "e0")

    @JvmField
    val F = DeviceModel(77, 1, 77, "F")

    @JvmField
    val f = DeviceModel(78, 1, 78, "f")

    @JvmField
    val f0 = DeviceModel(79, 1, 79, "f0")

    @JvmField
    val FIRST_FALLBACK_MODEL = DeviceModel(80, 1, 80, "FIRST_FALLBACK_MODEL")

    @JvmField
    val FIRST_MULTI_PORT_MODEL = DeviceModel(81, 1, 81, "FIRST_MULTI_PORT_MODEL")

    @JvmField
    val FIRST_SLOT_CONTROLLER = DeviceModel(82, 1, 82, "FIRST_SLOT_CONTROLLER")

    @JvmField
    val FLOW_CONTROLLER_PRIMARY = DeviceModel(83, 1, 83, "FLOW_CONTROLLER_PRIMARY")

    @JvmField
    val FLOW_CONTROLLER_SECONDARY = DeviceModel(84, 1, 84, "FLOW_CONTROLLER_SECONDARY")

    /**
     * Bound to HCS008FRF. isShortStatusModel(524) is true because FLOW_METER sits in
     * shortStatusPCodes.
     */
    @JvmField
    val FLOW_METER = HCS008FRF

    @JvmField
    val FLOW_VALVE = DeviceModel(86, 1, 86, "FLOW_VALVE")

    @JvmField
    val FLOW_WATER_TIMER_1 = DeviceModel(87, 1, 87, "FLOW_WATER_TIMER_1")

    @JvmField
    val FLOW_WATER_TIMER_2 = DeviceModel(88, 1, 88, "FLOW_WATER_TIMER_2")

    @JvmField
    val FLUSH_DEVICE = DeviceModel(89, 1, 89, "FLUSH_DEVICE")

    @JvmField
    val Flush_Device = DeviceModel(90, 1, 90, "Flush_Device")

    @JvmField
    val FLUSHING_MODEL = DeviceModel(91, 1, 91, "FLUSHING_MODEL")

    @JvmField
    val FOURTH_MULTI_PORT_MODEL = DeviceModel(92, 1, 92, "FOURTH_MULTI_PORT_MODEL")

    @JvmField
    val FREEZE_SENSOR = DeviceModel(93, 1, 93, "FREEZE_SENSOR")

    @JvmField
    val FREEZE_SENSOR_2 = DeviceModel(94, 1, 94, "FREEZE_SENSOR_2")

    @JvmField
    val FREEZE_SENSOR_3 = DeviceModel(95, 1, 95, "FREEZE_SENSOR_3")

    @JvmField
    val FREEZE_SENSOR_V2 = DeviceModel(96, 1, 96, "FREEZE_SENSOR_V2")

    @JvmField
    val FREEZE_SENSOR_V3 = DeviceModel(97, 1, 97, "FREEZE_SENSOR_V3")

    @JvmField
    val G = DeviceModel(98, 1, 98, "G")

    @JvmField
    val g = DeviceModel(99, 1, 99, "g")

    @JvmField
    val g0 = DeviceModel(100, 1, 100, "g0")

    /**
     * Bound to HWG007FRF and used by three sets: mainPCodes gets 501, while gatewayModelCodes and
     * defaultSensorNumModelCodes get 601. So isMainDeviceModel(501), isGatewayModelCode(601) and
     * usesDefaultSensorNum(601) are all true.
     */
    @JvmField
    val GATEWAY = HWG007FRF

    @JvmField
    val GATEWAY_1 = DeviceModel(102, 1, 102, "GATEWAY_1")

    @JvmField
    val GATEWAY_2 = DeviceModel(103, 1, 103, "GATEWAY_2")

    /**
     * isGatewayModel900 matches device-list entries against this modelCode, 104. The same number
     * is in gatewayModelCodes, and as a pCode it is in mainPCodes.
     */
    @JvmField
    val GATEWAY_900 = DeviceModel(104, 1, 104, "GATEWAY_900")

    @JvmField
    val GATEWAY_FIXED_CHANNEL = DeviceModel(105, 1, 105, "GATEWAY_FIXED_CHANNEL")

    @JvmField
    val GATEWAY_LITE = DeviceModel(106, 1, 106, "GATEWAY_LITE")

    @JvmField
    val GATEWAY_MANUAL_TIMING = DeviceModel(107, 1, 107, "GATEWAY_MANUAL_TIMING")

    @JvmField
    val GATEWAY_RF_TIMING = DeviceModel(108, 1, 108, "GATEWAY_RF_TIMING")

    @JvmField
    val GATEWAY_RF_TIMING_ALT = DeviceModel(109, 1, 109, "GATEWAY_RF_TIMING_ALT")

    @JvmField
    val H = DeviceModel(110, 1, 110, "H")

    @JvmField
    val h = DeviceModel(111, 1, 111, "h")

    @JvmField
    val h0 = DeviceModel(112, 1, 112, "h0")


    @JvmField
    val HCS005FRF_SUB = DeviceModel(114, 1, 114, "HCS005FRF_SUB")

    @JvmField
    val HCS005FRF_SUB_ALT = DeviceModel(115, 1, 115, "HCS005FRF_SUB_ALT")


    @JvmField
    val HCS015ARF_PLUS = DeviceModel(117, 1, 117, "HCS015ARF_PLUS")


    @JvmField
    val HCS596WB = DeviceModel(119, 1, 119, "HCS596WB")



    @JvmField
    val HCS999FRF_ALT = DeviceModel(122, 1, 122, "HCS999FRF_ALT")


    @JvmField
    val HCS999FRF_P_ALT = DeviceModel(124, 1, 124, "HCS999FRF_P_ALT")

    @JvmField
    val HEATING_PAD_DID = DeviceModel(125, 1, 125, "HEATING_PAD_DID")

    @JvmField
    val HIDDEN_MODEL_SENSOR = DeviceModel(126, 1, 126, "HIDDEN_MODEL_SENSOR")

    @JvmField
    val HS1PRF = DeviceModel(127, 1, 127, "HS1PRF")

    @JvmField
    val HS1PRFWRF = DeviceModel(128, 1, 128, "HS1PRFWRF")




    @JvmField
    val HUB = DeviceModel(132, 1, 132, "HUB")

    @JvmField
    val HUB_GATEWAY = DeviceModel(133, 1, 133, "HUB_GATEWAY")

    @JvmField
    val HUB_TIMER = DeviceModel(134, 1, 134, "HUB_TIMER")

    @JvmField
    val HUB_WATER_TIMER_1 = DeviceModel(135, 1, 135, "HUB_WATER_TIMER_1")

    @JvmField
    val HUB_WATER_TIMER_2 = DeviceModel(136, 1, 136, "HUB_WATER_TIMER_2")


    @JvmField
    val HWG040WRF = DeviceModel(138, 1, 138, "HWG040WRF")

    @JvmField
    val HWS388WRF = DeviceModel(139, 1, 139, "HWS388WRF")

    @JvmField
    val HWS388WRF_PRO = DeviceModel(140, 1, 140, "HWS388WRF_PRO")


    @JvmField
    val HYGRO_SENSOR = DeviceModel(142, 1, 142, "HYGRO_SENSOR")

    @JvmField
    val I = DeviceModel(143, 1, 143, "I")

    @JvmField
    val i = DeviceModel(144, 1, 144, "i")

    @JvmField
    val i0 = DeviceModel(145, 1, 145, "i0")

    @JvmField
    val INDOOR_SENSOR = DeviceModel(146, 1, 146, "INDOOR_SENSOR")

    @JvmField
    val IRRIGATION_VALVE_1 = DeviceModel(147, 1, 147, "IRRIGATION_VALVE_1")

    @JvmField
    val IRRIGATION_VALVE_2 = DeviceModel(148, 1, 148, "IRRIGATION_VALVE_2")

    @JvmField
    val J = DeviceModel(149, 1, 149, "J")

    @JvmField
    val j0 = DeviceModel(150, 1, 150, "j0")

    @JvmField
    val K = DeviceModel(151, 1, 151, "K")

    @JvmField
    val k0 = DeviceModel(152, 1, 152, "k0")

    @JvmField
    val L = DeviceModel(153, 1, 153, "L")

    @JvmField
    val l = DeviceModel(154, 1, 154, "l")

    @JvmField
    val l0 = DeviceModel(155, 1, 155, "l0")

    @JvmField
    val LCD_HUB = DeviceModel(156, 1, 156, "LCD_HUB")

    @JvmField
    val LCD_HUB_ALT = DeviceModel(157, 1, 157, "LCD_HUB_ALT")

    @JvmField
    val LEAK_DETECTOR = DeviceModel(158, 1, 158, "LEAK_DETECTOR")

    @JvmField
    val LEGACY_ALARM_MODULE = DeviceModel(159, 1, 159, "LEGACY_ALARM_MODULE")

    @JvmField
    val LEGACY_SUB_DEVICE_1 = DeviceModel(160, 1, 160, "LEGACY_SUB_DEVICE_1")

    @JvmField
    val LEGACY_SUB_DEVICE_2 = DeviceModel(161, 1, 161, "LEGACY_SUB_DEVICE_2")

    @JvmField
    val LEGACY_SUB_DEVICE_3 = DeviceModel(162, 1, 162, "LEGACY_SUB_DEVICE_3")

    @JvmField
    val LEGACY_SUB_DEVICE_4 = DeviceModel(163, 1, 163, "LEGACY_SUB_DEVICE_4")

    @JvmField
    val LEGACY_SUB_DEVICE_5 = DeviceModel(164, 1, 164, "LEGACY_SUB_DEVICE_5")

    @JvmField
    val LIMITED_RANGE_DISPLAY = DeviceModel(165, 1, 165, "LIMITED_RANGE_DISPLAY")

    @JvmField
    val LIMITED_RANGE_SENSOR = DeviceModel(166, 1, 166, "LIMITED_RANGE_SENSOR")

    @JvmField
    val LINK_GATEWAY = DeviceModel(167, 1, 167, "LINK_GATEWAY")

    @JvmField
    val LINK_HUB = DeviceModel(168, 1, 168, "LINK_HUB")

    @JvmField
    val LINK_SUB_DEVICE = DeviceModel(169, 1, 169, "LINK_SUB_DEVICE")

    @JvmField
    val LINK_TYPE_01_SENSOR = DeviceModel(170, 1, 170, "LINK_TYPE_01_SENSOR")

    @JvmField
    val LINK_TYPE_02_SENSOR = DeviceModel(171, 1, 171, "LINK_TYPE_02_SENSOR")

    @JvmField
    val LINK_TYPE_02_SENSOR_2 = DeviceModel(172, 1, 172, "LINK_TYPE_02_SENSOR_2")

    @JvmField
    val LINK_TYPE_02_SENSOR_3 = DeviceModel(173, 1, 173, "LINK_TYPE_02_SENSOR_3")

    @JvmField
    val LINK_TYPE_03_SENSOR = DeviceModel(174, 1, 174, "LINK_TYPE_03_SENSOR")

    @JvmField
    val LINK_TYPE_03_SENSOR_2 = DeviceModel(175, 1, 175, "LINK_TYPE_03_SENSOR_2")

    @JvmField
    val LINK_TYPE_04_SENSOR = DeviceModel(176, 1, 176, "LINK_TYPE_04_SENSOR")

    @JvmField
    val LINK_TYPE_05_SENSOR = DeviceModel(177, 1, 177, "LINK_TYPE_05_SENSOR")

    @JvmField
    val LINK_TYPE_06_SENSOR = DeviceModel(178, 1, 178, "LINK_TYPE_06_SENSOR")

    @JvmField
    val LINK_TYPE_07_SENSOR = DeviceModel(179, 1, 179, "LINK_TYPE_07_SENSOR")

    @JvmField
    val LINKABLE_SENSOR = DeviceModel(180, 1, 180, "LINKABLE_SENSOR")

    @JvmField
    val M = DeviceModel(181, 1, 181, "M")

    @JvmField
    val m = DeviceModel(182, 1, 182, "m")

    @JvmField
    val m0 = DeviceModel(183, 1, 183, "m0")

    @JvmField
    val MAIN_DEVICE_MODEL = DeviceModel(184, 1, 184, "MAIN_DEVICE_MODEL")

    @JvmField
    val MAIN_FW_1_1_1016_FIRST = DeviceModel(185, 1, 185, "MAIN_FW_1_1_1016_FIRST")

    @JvmField
    val MAIN_FW_1_1_1016_SECOND = DeviceModel(186, 1, 186, "MAIN_FW_1_1_1016_SECOND")

    @JvmField
    val MAIN_FW_1_3_1018_FIRST = DeviceModel(187, 1, 187, "MAIN_FW_1_3_1018_FIRST")

    @JvmField
    val MAIN_FW_1_3_1018_SECOND = DeviceModel(188, 1, 188, "MAIN_FW_1_3_1018_SECOND")

    @JvmField
    val MODE_PLAN_PANEL = DeviceModel(189, 1, 189, "MODE_PLAN_PANEL")

    @JvmField
    val MODEL_801_1 = DeviceModel(190, 1, 190, "MODEL_801_1")

    @JvmField
    val MODEL_801_2 = DeviceModel(191, 1, 191, "MODEL_801_2")

    @JvmField
    val MODEL_801_3 = DeviceModel(192, 1, 192, "MODEL_801_3")

    @JvmField
    val MODEL_VIEW_005 = HCS005FRF

    @JvmField
    val MODEL_VIEW_008 = HCS008FRF

    @JvmField
    val MODEL_VIEW_012 = HCS012ARF

    @JvmField
    val MODEL_VIEW_014_A = DeviceModel(196, 1, 196, "MODEL_VIEW_014_A")

    @JvmField
    val MODEL_VIEW_014_B = DeviceModel(197, 1, 197, "MODEL_VIEW_014_B")

    @JvmField
    val MODEL_VIEW_014_C = DeviceModel(198, 1, 198, "MODEL_VIEW_014_C")

    @JvmField
    val MODEL_VIEW_015 = DeviceModel(199, 1, 199, "MODEL_VIEW_015")

    @JvmField
    val MODEL_VIEW_021 = HCS021FRF

    @JvmField
    val MODEL_VIEW_103 = HTV103FRF

    @JvmField
    val MODEL_VIEW_115 = HTP115FRF

    @JvmField
    val MODEL_VIEW_203 = DeviceModel(203, 1, 203, "MODEL_VIEW_203")

    @JvmField
    val MODEL_VIEW_666X = HCS666FRF_X

    @JvmField
    val modelPrimary = DeviceModel(205, 1, 205, "modelPrimary")

    @JvmField
    val modelV2 = DeviceModel(206, 1, 206, "modelV2")

    @JvmField
    val MONITOR_PANEL = DeviceModel(207, 1, 207, "MONITOR_PANEL")

    @JvmField
    val MULTI_CHANNEL_1 = DeviceModel(208, 1, 208, "MULTI_CHANNEL_1")

    @JvmField
    val MULTI_CHANNEL_2 = DeviceModel(209, 1, 209, "MULTI_CHANNEL_2")

    @JvmField
    val MULTI_CHANNEL_3 = DeviceModel(210, 1, 210, "MULTI_CHANNEL_3")

    @JvmField
    val MULTI_CHANNEL_4 = DeviceModel(211, 1, 211, "MULTI_CHANNEL_4")

    @JvmField
    val MULTI_CHANNEL_5 = DeviceModel(212, 1, 212, "MULTI_CHANNEL_5")

    @JvmField
    val MULTI_VALVE = DeviceModel(213, 1, 213, "MULTI_VALVE")

    @JvmField
    val MULTI_VALVE_PLUS = DeviceModel(214, 1, 214, "MULTI_VALVE_PLUS")

    @JvmField
    val MULTI_ZONE_406 = DeviceModel(215, 1, 215, "MULTI_ZONE_406")

    @JvmField
    val MULTI_ZONE_801 = DeviceModel(216, 1, 216, "MULTI_ZONE_801")

    @JvmField
    val MULTI_ZONE_801_2 = DeviceModel(217, 1, 217, "MULTI_ZONE_801_2")

    @JvmField
    val MULTI_ZONE_801_3 = DeviceModel(218, 1, 218, "MULTI_ZONE_801_3")

    @JvmField
    val MULTI_ZONE_801_PLUS = DeviceModel(219, 1, 219, "MULTI_ZONE_801_PLUS")

    @JvmField
    val MULTI_ZONE_801_PRO = DeviceModel(220, 1, 220, "MULTI_ZONE_801_PRO")

    @JvmField
    val MULTI_ZONE_GATEWAY = DeviceModel(221, 1, 221, "MULTI_ZONE_GATEWAY")

    @JvmField
    val MULTI_ZONE_HUB = DeviceModel(222, 1, 222, "MULTI_ZONE_HUB")

    @JvmField
    val MULTI_ZONE_IRRIGATOR = DeviceModel(223, 1, 223, "MULTI_ZONE_IRRIGATOR")

    @JvmField
    val MULTI_ZONE_IRRIGATOR_2 = DeviceModel(224, 1, 224, "MULTI_ZONE_IRRIGATOR_2")

    @JvmField
    val MULTI_ZONE_IRRIGATOR_3 = DeviceModel(225, 1, 225, "MULTI_ZONE_IRRIGATOR_3")

    @JvmField
    val MULTI_ZONE_TIMER = DeviceModel(226, 1, 226, "MULTI_ZONE_TIMER")

    @JvmField
    val MULTI_ZONE_TIMER_PLUS = DeviceModel(227, 1, 227, "MULTI_ZONE_TIMER_PLUS")

    @JvmField
    val MULTI_ZONE_TIMER_PRO = DeviceModel(228, 1, 228, "MULTI_ZONE_TIMER_PRO")

    @JvmField
    val N = DeviceModel(229, 1, 229, "N")

    @JvmField
    val n = DeviceModel(230, 1, 230, "n")

    @JvmField
    val n0 = DeviceModel(231, 1, 231, "n0")

    @JvmField
    val NATIVE_PLAN_PANEL = DeviceModel(232, 1, 232, "NATIVE_PLAN_PANEL")

    @JvmField
    val NETWORK_MODULE = DeviceModel(233, 1, 233, "NETWORK_MODULE")

    @JvmField
    val NO_CORRECTION_SENSOR_1 = DeviceModel(234, 1, 234, "NO_CORRECTION_SENSOR_1")

    @JvmField
    val NO_CORRECTION_SENSOR_2 = DeviceModel(235, 1, 235, "NO_CORRECTION_SENSOR_2")

    @JvmField
    val NO_FLOW_DEFAULT_MODEL = DeviceModel(236, 1, 236, "NO_FLOW_DEFAULT_MODEL")

    @JvmField
    val NO_SOLAR_TIMER = DeviceModel(237, 1, 237, "NO_SOLAR_TIMER")

    @JvmField
    val NO_WEATHER_DISPLAY = DeviceModel(238, 1, 238, "NO_WEATHER_DISPLAY")

    @JvmField
    val NO_WEATHER_DISPLAY_ALT = DeviceModel(239, 1, 239, "NO_WEATHER_DISPLAY_ALT")

    @JvmField
    val noWeatherDisplayAltModel = DeviceModel(240, 1, 240, "noWeatherDisplayAltModel")

    @JvmField
    val noWeatherDisplayModel = DeviceModel(241, 1, 241, "noWeatherDisplayModel")

    @JvmField
    val O = DeviceModel(242, 1, 242, "O")

    @JvmField
    val o = DeviceModel(243, 1, 243, "o")

    @JvmField
    val o0 = DeviceModel(244, 1, 244, "o0")

    @JvmField
    val OFFLINE_NOTICE_HUB = DeviceModel(245, 1, 245, "OFFLINE_NOTICE_HUB")

    @JvmField
    val OFFLINE_NOTICE_SUB = DeviceModel(246, 1, 246, "OFFLINE_NOTICE_SUB")

    @JvmField
    val ONE_PRESS_NORMAL_DIAL_REMOTE = DeviceModel(247, 1, 247, "ONE_PRESS_NORMAL_DIAL_REMOTE")

    @JvmField
    val ONE_PRESS_NOSCREEN_DIAL_REMOTE = DeviceModel(248, 1, 248, "ONE_PRESS_NOSCREEN_DIAL_REMOTE")

    @JvmField
    val OUTDOOR_PANEL = DeviceModel(249, 1, 249, "OUTDOOR_PANEL")

    @JvmField
    val OUTDOOR_PANEL_LITE = DeviceModel(250, 1, 250, "OUTDOOR_PANEL_LITE")

    @JvmField
    val OUTDOOR_PANEL_PLUS = DeviceModel(251, 1, 251, "OUTDOOR_PANEL_PLUS")

    @JvmField
    val OUTDOOR_PANEL_PRO = DeviceModel(252, 1, 252, "OUTDOOR_PANEL_PRO")

    @JvmField
    val OUTDOOR_SENSOR = DeviceModel(253, 1, 253, "OUTDOOR_SENSOR")

    @JvmField
    val OUTDOOR_SENSOR_2 = DeviceModel(254, 1, 254, "OUTDOOR_SENSOR_2")

    @JvmField
    val OUTDOOR_SENSOR_3 = DeviceModel(255, 1, 255, "OUTDOOR_SENSOR_3")

    @JvmField
    val P = HCS005FRF

    @JvmField
    val p = DeviceModel(257, 1, 257, "p")

    @JvmField
    val PANEL_149 = DeviceModel(258, 1, 258, "PANEL_149")

    @JvmField
    val placeholderDevice = DeviceModel(259, 1, 259, "placeholderDevice")

    @JvmField
    val PLAN_EDIT_DEVICE = DeviceModel(260, 1, 260, "PLAN_EDIT_DEVICE")

    @JvmField
    val PLAN_EDIT_HUB = DeviceModel(261, 1, 261, "PLAN_EDIT_HUB")

    @JvmField
    val PLAN_VALVE = DeviceModel(262, 1, 262, "PLAN_VALVE")

    @JvmField
    val PLAN_VALVE_2 = DeviceModel(263, 1, 263, "PLAN_VALVE_2")

    @JvmField
    val PLAN_VALVE_3 = DeviceModel(264, 1, 264, "PLAN_VALVE_3")

    @JvmField
    val POOL_SENSOR = DeviceModel(265, 1, 265, "POOL_SENSOR")

    @JvmField
    val PoolPump_HWS = DeviceModel(266, 1, 266, "PoolPump_HWS")

    @JvmField
    val PORT_BATTERY_MODEL = DeviceModel(267, 1, 267, "PORT_BATTERY_MODEL")

    @JvmField
    val PORT_BATTERY_MODEL_PLUS = DeviceModel(268, 1, 268, "PORT_BATTERY_MODEL_PLUS")

    @JvmField
    val PORT_BATTERY_MODEL_PRO = DeviceModel(269, 1, 269, "PORT_BATTERY_MODEL_PRO")

    @JvmField
    val PORT_CONTROLLER = DeviceModel(270, 1, 270, "PORT_CONTROLLER")

    @JvmField
    val PORT_CONTROLLER_2 = DeviceModel(271, 1, 271, "PORT_CONTROLLER_2")

    @JvmField
    val PORT_CONTROLLER_3 = DeviceModel(272, 1, 272, "PORT_CONTROLLER_3")

    @JvmField
    val PORT_CONTROLLER_4 = DeviceModel(273, 1, 273, "PORT_CONTROLLER_4")

    @JvmField
    val PORT_CONTROLLER_PLUS = DeviceModel(274, 1, 274, "PORT_CONTROLLER_PLUS")

    @JvmField
    val PORT_HUB = DeviceModel(275, 1, 275, "PORT_HUB")

    @JvmField
    val PORT_HUB_ALT = DeviceModel(276, 1, 276, "PORT_HUB_ALT")

    @JvmField
    val PORT_PLAN_CONTROLLER = DeviceModel(277, 1, 277, "PORT_PLAN_CONTROLLER")

    @JvmField
    val PORT_PLAN_DRIP = DeviceModel(278, 1, 278, "PORT_PLAN_DRIP")

    @JvmField
    val PORT_PLAN_PANEL = DeviceModel(279, 1, 279, "PORT_PLAN_PANEL")

    @JvmField
    val PORT_PLAN_PUMP = DeviceModel(280, 1, 280, "PORT_PLAN_PUMP")

    @JvmField
    val PORT_PLAN_SPRINKLER = DeviceModel(281, 1, 281, "PORT_PLAN_SPRINKLER")

    @JvmField
    val PORT_PLAN_TAP = DeviceModel(282, 1, 282, "PORT_PLAN_TAP")

    @JvmField
    val PORT_PLAN_TIMER = DeviceModel(283, 1, 283, "PORT_PLAN_TIMER")

    @JvmField
    val PORT_PLAN_VALVE = DeviceModel(284, 1, 284, "PORT_PLAN_VALVE")

    @JvmField
    val PORT_RESULT_16_MODEL = DeviceModel(285, 1, 285, "PORT_RESULT_16_MODEL")

    @JvmField
    val PORT_TIMER = DeviceModel(286, 1, 286, "PORT_TIMER")

    @JvmField
    val PORT_TIMER_PLUS = DeviceModel(287, 1, 287, "PORT_TIMER_PLUS")

    @JvmField
    val PORT_VALVE = DeviceModel(288, 1, 288, "PORT_VALVE")

    @JvmField
    val PORT_VALVE_PLUS = DeviceModel(289, 1, 289, "PORT_VALVE_PLUS")

    /**
     * getPowerPlugModel() returns this model; its pCode 290 is in mainPCodes.
     */
    @JvmField
    val POWER_PLUG = DeviceModel(290, 1, 290, "POWER_PLUG")

    @JvmField
    val POWER_PLUG_HUB = DeviceModel(291, 1, 291, "POWER_PLUG_HUB")

    @JvmField
    val POWER_STATION = DeviceModel(292, 1, 292, "POWER_STATION")

    @JvmField
    val POWER_SUB_DEVICE = DeviceModel(293, 1, 293, "POWER_SUB_DEVICE")

    @JvmField
    val PRESET_MODEL_1 = DeviceModel(294, 1, 294, "PRESET_MODEL_1")

    @JvmField
    val PRESET_MODEL_10 = DeviceModel(295, 1, 295, "PRESET_MODEL_10")

    @JvmField
    val PRESET_MODEL_11 = DeviceModel(296, 1, 296, "PRESET_MODEL_11")

    @JvmField
    val PRESET_MODEL_12 = DeviceModel(297, 1, 297, "PRESET_MODEL_12")

    @JvmField
    val PRESET_MODEL_13 = DeviceModel(298, 1, 298, "PRESET_MODEL_13")

    @JvmField
    val PRESET_MODEL_14 = DeviceModel(299, 1, 299, "PRESET_MODEL_14")

    @JvmField
    val PRESET_MODEL_15 = DeviceModel(300, 1, 300, "PRESET_MODEL_15")

    @JvmField
    val PRESET_MODEL_16 = DeviceModel(301, 1, 301, "PRESET_MODEL_16")

    @JvmField
    val PRESET_MODEL_17 = DeviceModel(302, 1, 302, "PRESET_MODEL_17")

    @JvmField
    val PRESET_MODEL_2 = DeviceModel(303, 1, 303, "PRESET_MODEL_2")

    @JvmField
    val PRESET_MODEL_3 = DeviceModel(304, 1, 304, "PRESET_MODEL_3")

    @JvmField
    val PRESET_MODEL_4 = DeviceModel(305, 1, 305, "PRESET_MODEL_4")

    @JvmField
    val PRESET_MODEL_5 = DeviceModel(306, 1, 306, "PRESET_MODEL_5")

    @JvmField
    val PRESET_MODEL_6 = DeviceModel(307, 1, 307, "PRESET_MODEL_6")

    @JvmField
    val PRESET_MODEL_7 = DeviceModel(308, 1, 308, "PRESET_MODEL_7")

    @JvmField
    val PRESET_MODEL_8 = DeviceModel(309, 1, 309, "PRESET_MODEL_8")

    @JvmField
    val PRESET_MODEL_9 = DeviceModel(310, 1, 310, "PRESET_MODEL_9")

    @JvmField
    val PRIMARY_SENSOR = DeviceModel(311, 1, 311, "PRIMARY_SENSOR")

    @JvmField
    val PUMP = HTP115FRF

    @JvmField
    val PUMP_115 = HTP115FRF

    @JvmField
    val PUMP_CONTROLLER = DeviceModel(314, 1, 314, "PUMP_CONTROLLER")

    @JvmField
    val PUMP_HUB = DeviceModel(315, 1, 315, "PUMP_HUB")

    @JvmField
    val PUMP_MODE_PANEL = DeviceModel(316, 1, 316, "PUMP_MODE_PANEL")

    @JvmField
    val PUMP_MODEL = HTP115FRF

    @JvmField
    val PUMP_PANEL = DeviceModel(318, 1, 318, "PUMP_PANEL")

    @JvmField
    val PUMP_SUB_DEVICE = DeviceModel(319, 1, 319, "PUMP_SUB_DEVICE")

    @JvmField
    val Q = HCS021FRF

    @JvmField
    val q = DeviceModel(321, 1, 321, "q")

    @JvmField
    val R = DeviceModel(322, 1, 322, "R")

    @JvmField
    val r = DeviceModel(323, 1, 323, "r")

    @JvmField
    val RAIN_GAUGE = DeviceModel(324, 1, 324, "RAIN_GAUGE")

    @JvmField
    val REFRESH_CONTROLLER = HTV103FRF

    @JvmField
    val RELAY_CONTROLLER_1 = DeviceModel(326, 1, 326, "RELAY_CONTROLLER_1")

    @JvmField
    val RELAY_CONTROLLER_2 = DeviceModel(327, 1, 327, "RELAY_CONTROLLER_2")

    @JvmField
    val RELAY_CONTROLLER_3 = DeviceModel(328, 1, 328, "RELAY_CONTROLLER_3")

    @JvmField
    val RELAY_CONTROLLER_4 = DeviceModel(329, 1, 329, "RELAY_CONTROLLER_4")

    @JvmField
    val RELAY_CONTROLLER_5 = DeviceModel(330, 1, 330, "RELAY_CONTROLLER_5")

    @JvmField
    val RF_CONTROLLER = DeviceModel(331, 1, 331, "RF_CONTROLLER")

    @JvmField
    val RF_CONTROLLER_PLUS = DeviceModel(332, 1, 332, "RF_CONTROLLER_PLUS")

    @JvmField
    val RF_CONTROLLER_PRO = DeviceModel(333, 1, 333, "RF_CONTROLLER_PRO")

    @JvmField
    val RF_VALVE = HTV103FRF

    @JvmField
    val RF_VALVE_V4 = HTV113FRF_V4

    @JvmField
    val RN_GATEWAY = DeviceModel(336, 1, 336, "RN_GATEWAY")

    @JvmField
    val S = DeviceModel(337, 1, 337, "S")

    @JvmField
    val s = DeviceModel(338, 1, 338, "s")

    @JvmField
    val SCREEN_PANEL = DeviceModel(339, 1, 339, "SCREEN_PANEL")

    @JvmField
    val SEASONAL_CONTROLLER_V15 = DeviceModel(340, 1, 340, "SEASONAL_CONTROLLER_V15")

    @JvmField
    val SEASONAL_CONTROLLER_V16 = DeviceModel(341, 1, 341, "SEASONAL_CONTROLLER_V16")

    @JvmField
    val SECOND_FALLBACK_MODEL = DeviceModel(342, 1, 342, "SECOND_FALLBACK_MODEL")

    @JvmField
    val SECOND_MULTI_PORT_MODEL = DeviceModel(343, 1, 343, "SECOND_MULTI_PORT_MODEL")

    @JvmField
    val SECOND_SOIL_SENSOR = HCS021FRF

    @JvmField
    val SELF_TYPED_MAIN_1 = DeviceModel(345, 1, 345, "SELF_TYPED_MAIN_1")

    @JvmField
    val SELF_TYPED_MAIN_2 = DeviceModel(346, 1, 346, "SELF_TYPED_MAIN_2")

    @JvmField
    val SELF_TYPED_MAIN_3 = DeviceModel(347, 1, 347, "SELF_TYPED_MAIN_3")

    @JvmField
    val SELF_TYPED_SUB = DeviceModel(348, 1, 348, "SELF_TYPED_SUB")

    @JvmField
    val SENSOR_005 = HCS005FRF

    @JvmField
    val SENSOR_008 = HCS008FRF

    @JvmField
    val SENSOR_012 = HCS012ARF

    @JvmField
    val SENSOR_021 = HCS021FRF

    @JvmField
    val SENSOR_666 = HCS666FRF_X

    @JvmField
    val SENSOR_666_ALT = DeviceModel(354, 1, 354, "SENSOR_666_ALT")

    @JvmField
    val SENSOR_666_V2 = DeviceModel(355, 1, 355, "SENSOR_666_V2")

    @JvmField
    val SENSOR_999 = HCS999FRF

    @JvmField
    val SENSOR_999_ALT = DeviceModel(357, 1, 357, "SENSOR_999_ALT")

    @JvmField
    val SENSOR_999_V2 = DeviceModel(358, 1, 358, "SENSOR_999_V2")

    @JvmField
    val SENSOR_CHILD = DeviceModel(359, 1, 359, "SENSOR_CHILD")

    @JvmField
    val SENSOR_GATEWAY = DeviceModel(360, 1, 360, "SENSOR_GATEWAY")

    @JvmField
    val SENSOR_HUB = DeviceModel(361, 1, 361, "SENSOR_HUB")

    @JvmField
    val SENSOR_NODE = DeviceModel(362, 1, 362, "SENSOR_NODE")

    @JvmField
    val SENSOR_PROBE = DeviceModel(363, 1, 363, "SENSOR_PROBE")

    @JvmField
    val SENSOR_STATION = DeviceModel(364, 1, 364, "SENSOR_STATION")

    @JvmField
    val SENSOR_UNIT = DeviceModel(365, 1, 365, "SENSOR_UNIT")

    @JvmField
    val SINGLE_CHANNEL_1 = DeviceModel(366, 1, 366, "SINGLE_CHANNEL_1")

    @JvmField
    val SINGLE_CHANNEL_2 = DeviceModel(367, 1, 367, "SINGLE_CHANNEL_2")

    @JvmField
    val SINGLE_CHANNEL_3 = DeviceModel(368, 1, 368, "SINGLE_CHANNEL_3")

    @JvmField
    val SINGLE_SUB_MAIN_FW_1_1_1003 = DeviceModel(369, 1, 369, "SINGLE_SUB_MAIN_FW_1_1_1003")

    @JvmField
    val SINGLE_SUB_MAIN_FW_1_1_1009_FIRST = DeviceModel(370, 1, 370, "SINGLE_SUB_MAIN_FW_1_1_1009_FIRST")

    @JvmField
    val SINGLE_SUB_MAIN_FW_1_1_1009_SECOND = DeviceModel(371, 1, 371, "SINGLE_SUB_MAIN_FW_1_1_1009_SECOND")

    @JvmField
    val SINGLE_SUB_MAIN_FW_1_1_1016 = DeviceModel(372, 1, 372, "SINGLE_SUB_MAIN_FW_1_1_1016")

    @JvmField
    val SINGLE_SUB_MAIN_FW_1_1_1040 = DeviceModel(373, 1, 373, "SINGLE_SUB_MAIN_FW_1_1_1040")

    @JvmField
    val SINGLE_VALVE_CONTROLLER = HTV103FRF

    @JvmField
    val SINGLE_VALVE_MODEL = DeviceModel(375, 1, 375, "SINGLE_VALVE_MODEL")

    @JvmField
    val SMART_VALVE = DeviceModel(376, 1, 376, "SMART_VALVE")

    @JvmField
    val SMART_VALVE_PRO = DeviceModel(377, 1, 377, "SMART_VALVE_PRO")

    @JvmField
    val SOIL_MOISTURE_SENSOR_1 = DeviceModel(378, 1, 378, "SOIL_MOISTURE_SENSOR_1")

    @JvmField
    val SOIL_MOISTURE_SENSOR_2 = DeviceModel(379, 1, 379, "SOIL_MOISTURE_SENSOR_2")

    @JvmField
    val SOIL_SENSOR = HCS005FRF

    @JvmField
    val SOIL_TEMP_SENSOR = DeviceModel(381, 1, 381, "SOIL_TEMP_SENSOR")

    @JvmField
    val SOIL_TYPE_SENSOR_BY_FIRMWARE = DeviceModel(382, 1, 382, "SOIL_TYPE_SENSOR_BY_FIRMWARE")

    @JvmField
    val SOIL_TYPE_SENSOR_FIRST = DeviceModel(383, 1, 383, "SOIL_TYPE_SENSOR_FIRST")

    @JvmField
    val SOIL_TYPE_SENSOR_SECOND = DeviceModel(384, 1, 384, "SOIL_TYPE_SENSOR_SECOND")

    @JvmField
    val SOLAR_WATER_TIMER = DeviceModel(385, 1, 385, "SOLAR_WATER_TIMER")

    @JvmField
    val STANDALONE_CONTROLLER = DeviceModel(386, 1, 386, "STANDALONE_CONTROLLER")

    @JvmField
    val STANDALONE_DEVICE_1 = DeviceModel(387, 1, 387, "STANDALONE_DEVICE_1")

    @JvmField
    val STANDALONE_DEVICE_2 = DeviceModel(388, 1, 388, "STANDALONE_DEVICE_2")

    /**
     * Bound to HWG004WRF_SOCKET, like SUBDEVICE_004 and WATER_TIMER_2, so all three give pCode 502
     * and modelCode 652.
     */
    @JvmField
    val SUB_DEVICE_004 = HWG004WRF_SOCKET

    @JvmField
    val SUB_GATEWAY = DeviceModel(390, 1, 390, "SUB_GATEWAY")

    @JvmField
    val SUB_GATEWAY_PRO = DeviceModel(391, 1, 391, "SUB_GATEWAY_PRO")

    @JvmField
    val SUB_MODEL_PRIMARY = DeviceModel(392, 1, 392, "SUB_MODEL_PRIMARY")

    @JvmField
    val SUB_MODEL_SECONDARY = DeviceModel(393, 1, 393, "SUB_MODEL_SECONDARY")

    @JvmField
    val SUB_PUMP = HTP115FRF

    @JvmField
    val SUBDEVICE_004 = HWG004WRF_SOCKET

    @JvmField
    val T = HCS012ARF

    @JvmField
    val t = DeviceModel(397, 1, 397, "t")

    @JvmField
    val TEMP_HUMIDITY_PROBE = DeviceModel(398, 1, 398, "TEMP_HUMIDITY_PROBE")

    @JvmField
    val TEMP_HUMIDITY_SENSOR = HCS012ARF

    @JvmField
    val TEMP_HUMIDITY_SENSOR_2 = HCS0530THO

    @JvmField
    val TEMP_HUMIDITY_SENSOR_3 = DeviceModel(401, 1, 401, "TEMP_HUMIDITY_SENSOR_3")

    @JvmField
    val TEMP_HUMIDITY_SENSOR_4 = DeviceModel(402, 1, 402, "TEMP_HUMIDITY_SENSOR_4")

    @JvmField
    val TEMP_HUMIDITY_SENSOR_5 = DeviceModel(403, 1, 403, "TEMP_HUMIDITY_SENSOR_5")

    @JvmField
    val TEMP_HUMIDITY_SENSOR_6 = DeviceModel(404, 1, 404, "TEMP_HUMIDITY_SENSOR_6")

    @JvmField
    val TH = DeviceModel(405, 1, 405, "TH")

    @JvmField
    val THERMO_HYGRO_SENSOR = DeviceModel(406, 1, 406, "THERMO_HYGRO_SENSOR")

    @JvmField
    val THIRD_FALLBACK_MODEL = DeviceModel(407, 1, 407, "THIRD_FALLBACK_MODEL")

    @JvmField
    val THIRD_MULTI_PORT_MODEL = DeviceModel(408, 1, 408, "THIRD_MULTI_PORT_MODEL")

    @JvmField
    val TIMER = DeviceModel(409, 1, 409, "TIMER")

    @JvmField
    val TIMER_SOCKET = DeviceModel(410, 1, 410, "TIMER_SOCKET")

    @JvmField
    val TIMER_SOCKET_PRO = DeviceModel(411, 1, 411, "TIMER_SOCKET_PRO")

    @JvmField
    val U = HCS0530THO

    @JvmField
    val u = DeviceModel(413, 1, 413, "u")

    @JvmField
    val UNSEARCHABLE_CHILD = DeviceModel(414, 1, 414, "UNSEARCHABLE_CHILD")

    @JvmField
    val V = DeviceModel(415, 1, 415, "V")

    @JvmField
    val v = DeviceModel(416, 1, 416, "v")

    @JvmField
    val V13_WEATHER_GATEWAY = DeviceModel(417, 1, 417, "V13_WEATHER_GATEWAY")

    @JvmField
    val V13_WEATHER_GATEWAY_PRO = DeviceModel(418, 1, 418, "V13_WEATHER_GATEWAY_PRO")

    @JvmField
    val V13_WEATHER_STATION = DeviceModel(419, 1, 419, "V13_WEATHER_STATION")

    @JvmField
    val V2 = DeviceModel(420, 1, 420, "V2")

    @JvmField
    val v2 = DeviceModel(421, 1, 421, "v2")

    @JvmField
    val v2WeatherStation = DeviceModel(422, 1, 422, "v2WeatherStation")

    @JvmField
    val V7 = DeviceModel(423, 1, 423, "V7")

    @JvmField
    val v7 = DeviceModel(424, 1, 424, "v7")

    @JvmField
    val V7_WEATHER_SENSOR = DeviceModel(425, 1, 425, "V7_WEATHER_SENSOR")

    @JvmField
    val V7_WEATHER_SENSOR_EXTENDED = DeviceModel(426, 1, 426, "V7_WEATHER_SENSOR_EXTENDED")

    @JvmField
    val V7_WEATHER_VIRTUAL_MODULE = DeviceModel(427, 1, 427, "V7_WEATHER_VIRTUAL_MODULE")

    @JvmField
    val v7WeatherStation = DeviceModel(428, 1, 428, "v7WeatherStation")

    @JvmField
    val VALVE_1 = DeviceModel(429, 1, 429, "VALVE_1")

    @JvmField
    val VALVE_2 = DeviceModel(430, 1, 430, "VALVE_2")

    @JvmField
    val VALVE_3 = DeviceModel(431, 1, 431, "VALVE_3")

    @JvmField
    val VALVE_CONTROLLER = HTV103FRF

    @JvmField
    val VD201 = DeviceModel(433, 1, 433, "VD201")

    @JvmField
    val VERSIONED_PROTOCOL_CONTROLLER = DeviceModel(434, 1, 434, "VERSIONED_PROTOCOL_CONTROLLER")

    @JvmField
    val VIRTUAL_201 = DeviceModel(435, 1, 435, "VIRTUAL_201")

    @JvmField
    val VIRTUAL_DEVICE = DeviceModel(436, 1, 436, "VIRTUAL_DEVICE")

    @JvmField
    val W = DeviceModel(437, 1, 437, "W")

    @JvmField
    val w = DeviceModel(438, 1, 438, "w")

    @JvmField
    val WARNING_SUB_DEVICE = DeviceModel(439, 1, 439, "WARNING_SUB_DEVICE")

    @JvmField
    val WATER_PUMP = DeviceModel(440, 1, 440, "WATER_PUMP")

    /**
     * Bound to HCS003FRF (pCode 521, modelCode 622); firstTimerModel() returns it.
     */
    @JvmField
    val WATER_TIMER = HCS003FRF

    /**
     * Bound to the Wi-Fi socket part, so secondTimerModel() returns a model whose pCode 502 is a
     * main-device pCode.
     */
    @JvmField
    val WATER_TIMER_2 = HWG004WRF_SOCKET

    @JvmField
    val WATER_TIMER_NO_FLOW_1 = DeviceModel(443, 1, 443, "WATER_TIMER_NO_FLOW_1")

    @JvmField
    val WATER_TIMER_NO_FLOW_2 = DeviceModel(444, 1, 444, "WATER_TIMER_NO_FLOW_2")

    @JvmField
    val WATER_TIMER_NO_FLOW_3 = DeviceModel(445, 1, 445, "WATER_TIMER_NO_FLOW_3")

    @JvmField
    val WATERING_SUB_DEVICE_1 = DeviceModel(446, 1, 446, "WATERING_SUB_DEVICE_1")

    @JvmField
    val WATERING_SUB_DEVICE_2 = DeviceModel(447, 1, 447, "WATERING_SUB_DEVICE_2")

    @JvmField
    val WEATHER_CONTROLLER = DeviceModel(448, 1, 448, "WEATHER_CONTROLLER")

    @JvmField
    val WEATHER_LINKED_CONTROLLER_FIFTH = DeviceModel(449, 1, 449, "WEATHER_LINKED_CONTROLLER_FIFTH")

    @JvmField
    val WEATHER_LINKED_CONTROLLER_FIRST = DeviceModel(450, 1, 450, "WEATHER_LINKED_CONTROLLER_FIRST")

    @JvmField
    val WEATHER_LINKED_CONTROLLER_FOURTH = DeviceModel(451, 1, 451, "WEATHER_LINKED_CONTROLLER_FOURTH")

    @JvmField
    val WEATHER_LINKED_CONTROLLER_SECOND = DeviceModel(452, 1, 452, "WEATHER_LINKED_CONTROLLER_SECOND")

    @JvmField
    val WEATHER_LINKED_CONTROLLER_THIRD = DeviceModel(453, 1, 453, "WEATHER_LINKED_CONTROLLER_THIRD")

    @JvmField
    val WEATHER_SENSOR = DeviceModel(454, 1, 454, "WEATHER_SENSOR")

    @JvmField
    val WEATHER_STATION = DeviceModel(455, 1, 455, "WEATHER_STATION")

    @JvmField
    val WEATHER_STATION_1 = DeviceModel(456, 1, 456, "WEATHER_STATION_1")

    @JvmField
    val WEATHER_STATION_2 = DeviceModel(457, 1, 457, "WEATHER_STATION_2")

    @JvmField
    val WEATHER_STATION_DEFAULT = DeviceModel(458, 1, 458, "WEATHER_STATION_DEFAULT")

    @JvmField
    val WEATHER_STATION_SENSOR = DeviceModel(459, 1, 459, "WEATHER_STATION_SENSOR")

    @JvmField
    val WEATHER_STATION_V2 = DeviceModel(460, 1, 460, "WEATHER_STATION_V2")

    @JvmField
    val WEATHER_STATION_V7 = DeviceModel(461, 1, 461, "WEATHER_STATION_V7")

    @JvmField
    val WFRF_P = DeviceModel(462, 1, 462, "WFRF_P")

    @JvmField
    val WIDE_RANGE_DISPLAY = DeviceModel(463, 1, 463, "WIDE_RANGE_DISPLAY")

    @JvmField
    val WIDE_RANGE_PROBE = DeviceModel(464, 1, 464, "WIDE_RANGE_PROBE")

    @JvmField
    val WIDE_RANGE_SENSOR = DeviceModel(465, 1, 465, "WIDE_RANGE_SENSOR")

    @JvmField
    val WIFI_SOCKET = DeviceModel(466, 1, 466, "WIFI_SOCKET")

    @JvmField
    val X = HCS008FRF

    @JvmField
    val x = DeviceModel(468, 1, 468, "x")

    @JvmField
    val Y = DeviceModel(469, 1, 469, "Y")

    @JvmField
    val y = DeviceModel(470, 1, 470, "y")

    @JvmField
    val Z = DeviceModel(471, 1, 471, "Z")

    @JvmField
    val z = DeviceModel(472, 1, 472, "z")

    @JvmField
    val ZONE_406_CONTROLLER = DeviceModel(473, 1, 473, "ZONE_406_CONTROLLER")

    @JvmField
    val ZONE_801_HUB = DeviceModel(474, 1, 474, "ZONE_801_HUB")

    @JvmField
    val ZONE_801_MODEL = DeviceModel(475, 1, 475, "ZONE_801_MODEL")

    @JvmField
    val ZONE_801_MODEL_PLUS = DeviceModel(476, 1, 476, "ZONE_801_MODEL_PLUS")

    @JvmField
    val ZONE_801_MODEL_PRO = DeviceModel(477, 1, 477, "ZONE_801_MODEL_PRO")

    @JvmField
    val ZONE_CONTROLLER = DeviceModel(478, 1, 478, "ZONE_CONTROLLER")

    @JvmField
    val ZONE_CONTROLLER_801 = DeviceModel(479, 1, 479, "ZONE_CONTROLLER_801")

    @JvmField
    val ZONE_CONTROLLER_801_2 = DeviceModel(480, 1, 480, "ZONE_CONTROLLER_801_2")

    @JvmField
    val ZONE_CONTROLLER_801_3 = DeviceModel(481, 1, 481, "ZONE_CONTROLLER_801_3")

    @JvmField
    val ZONE_HUB = DeviceModel(482, 1, 482, "ZONE_HUB")

    @JvmField
    val ZONE_TIMER = DeviceModel(483, 1, 483, "ZONE_TIMER")

    @JvmField
    val ZONE_TIMER_PLUS = DeviceModel(484, 1, 484, "ZONE_TIMER_PLUS")

    @JvmField
    val ZONE_VALVE = DeviceModel(485, 1, 485, "ZONE_VALVE")

    /**
     * The highest number in this range, 486. A new constant that reused a number already taken
     * would share every pCode-keyed and modelCode-keyed answer with the earlier constant.
     */
    @JvmField
    val TIMER_2 = DeviceModel(486, 1, 486, "TIMER_2")

    @JvmStatic
    fun E(): DeviceModel = E
    @JvmStatic
    fun F(): DeviceModel = F
    @JvmStatic
    fun G(): DeviceModel = G
    @JvmStatic
    fun I(): DeviceModel = I
    @JvmStatic
    fun J(): DeviceModel = J
    @JvmStatic
    fun K(): DeviceModel = K
    @JvmStatic
    fun L(): DeviceModel = L
    @JvmStatic
    fun O(): DeviceModel = O
    /**
     * AIR_PRESSURE_SENSOR and AIR_PRESSURE_SENSOR_2, returned here and by airPressureSensorAlt(),
     * have pCodes 4 and 5, both of which are in shortStatusPCodes.
     */
    @JvmStatic
    fun airPressureSensor(): DeviceModel = AIR_PRESSURE_SENSOR
    @JvmStatic
    fun airPressureSensorAlt(): DeviceModel = AIR_PRESSURE_SENSOR_2
    @JvmStatic
    fun altBleControllerModel(): DeviceModel = BLE_CONTROLLER_2
    @JvmStatic
    fun altControllerModel(): DeviceModel = CONTROLLER_2
    @JvmStatic
    fun bleControllerModel(): DeviceModel = BLE_CONTROLLER
    @JvmStatic
    fun c(): DeviceModel = c
    @JvmStatic
    fun controllerModel(): DeviceModel = controllerModel
    @JvmStatic
    fun d(): DeviceModel = d
    @JvmStatic
    fun dripTimerModel(): DeviceModel = PORT_PLAN_DRIP
    @JvmStatic
    fun e(): DeviceModel = e
    @JvmStatic
    fun f(): DeviceModel = f
    /**
     * HUB_WATER_TIMER_1 has pCode 135, a main-device pCode, so this timer counts as a main device,
     * unlike the HCS003FRF returned by firstTimerModel().
     */
    @JvmStatic
    fun fifthTimerModel(): DeviceModel = HUB_WATER_TIMER_1
    @JvmStatic
    fun firstTimerModel(): DeviceModel = WATER_TIMER
    @JvmStatic
    fun flushModel(): DeviceModel = FLUSHING_MODEL
    @JvmStatic
    fun fourthTimerModel(): DeviceModel = FLOW_WATER_TIMER_2
    @JvmStatic
    fun g(): DeviceModel = g
    @JvmStatic
    fun getAlarmWeatherSensor(): DeviceModel = WEATHER_SENSOR
    @JvmStatic
    fun getDpSensor(): DeviceModel = DP_SENSOR
    /**
     * Returns MULTI_ZONE_406, pCode and modelCode 215, which none of the lazy sets lists.
     */
    @JvmStatic
    fun getModel406(): DeviceModel = MULTI_ZONE_406
    @JvmStatic
    fun getNoSolarTimer(): DeviceModel = NO_SOLAR_TIMER
    @JvmStatic
    fun getPowerPlugModel(): DeviceModel = POWER_PLUG
    @JvmStatic
    fun h(): DeviceModel = h
    /**
     * HUB_TIMER's pCode 134 is in mainPCodes, so isMainDeviceModel(134) is true.
     */
    @JvmStatic
    fun hubTimerModel(): DeviceModel = HUB_TIMER
    @JvmStatic
    fun i(): DeviceModel = i
    /**
     * MAIN_DEVICE_MODEL has pCode 184, which mainPCodes holds.
     */
    @JvmStatic
    fun mainDeviceModel(): DeviceModel = MAIN_DEVICE_MODEL
    /**
     * PUMP_CONTROLLER has pCode 314, which is not in mainPCodes, so isMainDeviceModel(314) is
     * false whatever this function's name suggests.
     */
    @JvmStatic
    fun mainPumpModel(): DeviceModel = PUMP_CONTROLLER
    @JvmStatic
    fun n(): DeviceModel = n
    @JvmStatic
    fun panel149Model(): DeviceModel = PANEL_149
    /**
     * PUMP is HTP115FRF, so this returns the catalogue model with pCode 520 and modelCode 621.
     */
    @JvmStatic
    fun pumpModel(): DeviceModel = PUMP
    @JvmStatic
    fun q(): DeviceModel = q
    @JvmStatic
    fun r(): DeviceModel = r
    /**
     * WATER_TIMER_2 is HWG004WRF_SOCKET, with pCode 502 and modelCode 652.
     */
    @JvmStatic
    fun secondTimerModel(): DeviceModel = WATER_TIMER_2
    @JvmStatic
    fun sixthTimerModel(): DeviceModel = HUB_WATER_TIMER_2
    @JvmStatic
    fun t(): DeviceModel = t
    @JvmStatic
    fun tapTimerModel(): DeviceModel = PORT_PLAN_TAP
    @JvmStatic
    fun tempHumiditySensor(): DeviceModel = TEMP_HUMIDITY_SENSOR
    @JvmStatic
    fun tempHumiditySensorAlt(): DeviceModel = TEMP_HUMIDITY_SENSOR_2
    @JvmStatic
    fun thirdTimerModel(): DeviceModel = FLOW_WATER_TIMER_1
    @JvmStatic
    fun timerModel(): DeviceModel = TIMER
    /**
     * VALVE_CONTROLLER is HTV103FRF, so this returns the same object as controllerModel().
     */
    @JvmStatic
    fun valveTimerModel(): DeviceModel = VALVE_CONTROLLER

    /**
     * Collects the pCodes of the given models into a set. Aliases, and models sharing a pCode,
     * collapse into one entry: SENSOR_005 and SOIL_SENSOR both give 523.
     */
    private fun pCodes(vararg models: DeviceModel): Set<Int> = models.map { it.pCode }.toSet()

    /**
     * Works like pCodes but on modelCode, so it keeps models under one pCode distinct: HCS666FRF_X
     * and HCS0528ARF would give 629 and 630.
     */
    private fun modelCodes(vararg models: DeviceModel): Set<Int> = models.map { it.modelCode }.toSet()

    private val allModels: List<DeviceModel> by lazy {
        // get(null) reads a static field, so no instance is needed.
        ProductModel::class.java.declaredFields
            .filter { it.type == DeviceModel::class.java && java.lang.reflect.Modifier.isStatic(it.modifiers) }
            .map { it.get(null) as DeviceModel }
    }

    /**
     * Keyed by pCode and built on first use. Any model whose pCode appears here counts as a main
     * device, including models not named in the list, such as HWG004WRF_SOCKET through HWG004WRF's
     * 502. GATEWAY brings 501, and the three consoles bring 503 to 505.
     */
    private val mainPCodes by lazy { pCodes(BATTERY_HUB, BATTERY_HUB_PLUS, BLE_HUB, BLE_HUB_1, BLE_HUB_2, BLE_HUB_3, BLE_MAIN_DEVICE, BLE_MAIN_DEVICE_1, BLE_MAIN_DEVICE_2, BLE_MAIN_DEVICE_3, BLE_MAIN_MODEL, COMBO_HUB, CONTROL_CENTER, DIRECT_GATEWAY, GATEWAY, GATEWAY_1, GATEWAY_2, GATEWAY_900, GATEWAY_FIXED_CHANNEL, GATEWAY_LITE, GATEWAY_MANUAL_TIMING, GATEWAY_RF_TIMING, GATEWAY_RF_TIMING_ALT, HIS019WRF_V3, HUB, HUB_GATEWAY, HUB_TIMER, HUB_WATER_TIMER_1, HUB_WATER_TIMER_2, HWG004WRF, HWG040WRF, HWS019WRF_V2, HWS388WRF, HWS388WRF_PRO, HWS388WRF_V7, LCD_HUB, LCD_HUB_ALT, LINK_GATEWAY, LINK_HUB, MAIN_DEVICE_MODEL, MAIN_FW_1_1_1016_FIRST, MAIN_FW_1_1_1016_SECOND, MAIN_FW_1_3_1018_FIRST, MAIN_FW_1_3_1018_SECOND, MULTI_ZONE_GATEWAY, MULTI_ZONE_HUB, OFFLINE_NOTICE_HUB, PLAN_EDIT_HUB, PORT_HUB, PORT_HUB_ALT, POWER_PLUG, POWER_PLUG_HUB, POWER_STATION, PUMP_HUB, RN_GATEWAY, SELF_TYPED_MAIN_1, SELF_TYPED_MAIN_2, SELF_TYPED_MAIN_3, TIMER_SOCKET, TIMER_SOCKET_PRO, V13_WEATHER_GATEWAY, V13_WEATHER_GATEWAY_PRO, V13_WEATHER_STATION, WEATHER_STATION, WEATHER_STATION_1, WEATHER_STATION_2, WEATHER_STATION_V2, WEATHER_STATION_V7, WIFI_SOCKET, ZONE_801_HUB, ZONE_HUB) }

    /**
     * Keyed by modelCode, so only the exact models listed count as Bluetooth. BLE_CONTROLLER adds
     * 641 from HTV124B; the rest add their own numbers, 12 to 30, plus 180 and 414.
     */
    private val bleModelCodes by lazy { modelCodes(BLE_CONTROLLER, BLE_CONTROLLER_1, BLE_CONTROLLER_2, BLE_CONTROLLER_V2, BLE_CONTROLLER_V3, BLE_HUB, BLE_HUB_1, BLE_HUB_2, BLE_HUB_3, BLE_MAIN_DEVICE, BLE_MAIN_DEVICE_1, BLE_MAIN_DEVICE_2, BLE_MAIN_DEVICE_3, BLE_MAIN_MODEL, BLE_PLAN_PANEL, BLE_PORT_PLAN_PANEL, BLE_SUB_DEVICE, BLE_SUB_MODEL, BLE_VALVE, BLE_VALVE_2, LINKABLE_SENSOR, UNSEARCHABLE_CHILD) }

    /**
     * Holds the six legacy modelCodes, 159 to 164.
     */
    private val legacyModelCodes by lazy { modelCodes(LEGACY_ALARM_MODULE, LEGACY_SUB_DEVICE_1, LEGACY_SUB_DEVICE_2, LEGACY_SUB_DEVICE_3, LEGACY_SUB_DEVICE_4, LEGACY_SUB_DEVICE_5) }

    /**
     * Keyed by modelCode. It holds 601 through GATEWAY and 104 through GATEWAY_900. SENSOR_GATEWAY
     * (360) is here but not in mainPCodes, so isGatewayModelCode(360) is true while
     * isMainDeviceModel(360) is false.
     */
    private val gatewayModelCodes by lazy { modelCodes(DIRECT_GATEWAY, GATEWAY, GATEWAY_1, GATEWAY_2, GATEWAY_900, GATEWAY_FIXED_CHANNEL, GATEWAY_LITE, GATEWAY_MANUAL_TIMING, GATEWAY_RF_TIMING, GATEWAY_RF_TIMING_ALT, HUB_GATEWAY, LINK_GATEWAY, MULTI_ZONE_GATEWAY, RN_GATEWAY, SENSOR_GATEWAY, V13_WEATHER_GATEWAY, V13_WEATHER_GATEWAY_PRO) }

    /**
     * Holds six modelCodes: 601 (GATEWAY), 102, 103, 106, 360 and 361. usesDefaultSensorNum and
     * its five other names answer from this set alone.
     */
    private val defaultSensorNumModelCodes by lazy { modelCodes(GATEWAY, GATEWAY_1, GATEWAY_2, GATEWAY_LITE, SENSOR_GATEWAY, SENSOR_HUB) }

    /**
     * Keyed by pCode, so membership spreads to every model sharing a listed pCode: SENSOR_666 puts
     * 528 here, which makes HCS0528ARF short status too. The aliases bring catalogue pCodes 523,
     * 524, 525, 526, 528, 529 and 530; the other entries use their own numbers.
     */
    private val shortStatusPCodes by lazy { pCodes(AIR_PRESSURE_SENSOR, AIR_PRESSURE_SENSOR_2, CO2_SENSOR, DP_SENSOR, FLOW_METER, FREEZE_SENSOR, FREEZE_SENSOR_2, FREEZE_SENSOR_3, FREEZE_SENSOR_V2, FREEZE_SENSOR_V3, HIDDEN_MODEL_SENSOR, HYGRO_SENSOR, INDOOR_SENSOR, LEAK_DETECTOR, LIMITED_RANGE_SENSOR, LINK_TYPE_01_SENSOR, LINK_TYPE_02_SENSOR, LINK_TYPE_02_SENSOR_2, LINK_TYPE_02_SENSOR_3, LINK_TYPE_03_SENSOR, LINK_TYPE_03_SENSOR_2, LINK_TYPE_04_SENSOR, LINK_TYPE_05_SENSOR, LINK_TYPE_06_SENSOR, LINK_TYPE_07_SENSOR, LINKABLE_SENSOR, NO_CORRECTION_SENSOR_1, NO_CORRECTION_SENSOR_2, OUTDOOR_SENSOR, OUTDOOR_SENSOR_2, OUTDOOR_SENSOR_3, POOL_SENSOR, PRIMARY_SENSOR, RAIN_GAUGE, SECOND_SOIL_SENSOR, SENSOR_005, SENSOR_008, SENSOR_012, SENSOR_021, SENSOR_666, SENSOR_666_ALT, SENSOR_666_V2, SENSOR_999, SENSOR_999_ALT, SENSOR_999_V2, SENSOR_CHILD, SENSOR_NODE, SENSOR_PROBE, SENSOR_STATION, SENSOR_UNIT, SOIL_MOISTURE_SENSOR_1, SOIL_MOISTURE_SENSOR_2, SOIL_SENSOR, SOIL_TEMP_SENSOR, SOIL_TYPE_SENSOR_BY_FIRMWARE, SOIL_TYPE_SENSOR_FIRST, SOIL_TYPE_SENSOR_SECOND, TEMP_HUMIDITY_PROBE, TEMP_HUMIDITY_SENSOR, TEMP_HUMIDITY_SENSOR_2, TEMP_HUMIDITY_SENSOR_3, TEMP_HUMIDITY_SENSOR_4, TEMP_HUMIDITY_SENSOR_5, TEMP_HUMIDITY_SENSOR_6, THERMO_HYGRO_SENSOR, V7_WEATHER_SENSOR, V7_WEATHER_SENSOR_EXTENDED, WEATHER_SENSOR, WEATHER_STATION_SENSOR, WIDE_RANGE_PROBE, WIDE_RANGE_SENSOR) }

    /** A gateway, hub or stand-alone Wi-Fi device, which is added on its own, or a Wi-Fi device's own part (its sub device 1). */
    @JvmStatic
    fun isMainDeviceModel(pCode: Int?): Boolean = pCode in mainPCodes

    /** Its signal value is the third status field, reported while the device is on. */
    @JvmStatic
    fun isTakeOnRssiModel(pCode: Int?): Boolean = isMainDeviceModel(pCode)

    /** A device reached over Bluetooth. */
    @JvmStatic
    fun isBleModel(modelCode: Int?): Boolean = modelCode in bleModelCodes

    /**
     * null gives false. Otherwise, any constant with that pCode, aliases included, makes it known:
     * isKnownPCode(510) is true through the three valve timers, and isKnownPCode(500) is false. It
     * consults only this object, not the catalogue.
     */
    @JvmStatic
    fun isKnownPCode(pCode: Int?): Boolean = pCode != null && allModels.any { it.pCode == pCode }

    /**
     * Gives the same answer as isKnownPCode under another name, as do isPCodeSupported and
     * isModuleSupported below.
     */
    @JvmStatic
    fun isSupportedPCode(pCode: Int?): Boolean = isKnownPCode(pCode)

    @JvmStatic
    fun isPCodeSupported(pCode: Int?): Boolean = isKnownPCode(pCode)

    @JvmStatic
    fun isModuleSupported(pCode: Int?): Boolean = isKnownPCode(pCode)

    /** A product added under a main device. */
    @JvmStatic
    fun isDeviceProduct(pCode: Int?): Boolean = isKnownPCode(pCode) && !isMainDeviceModel(pCode)

    /** A model this app knows, from its own list or from the catalogue. */
    @JvmStatic
    fun isSupportedModel(modelCode: Int?): Boolean =
        modelCode != null && (allModels.any { it.modelCode == modelCode } || GlobalModelUtils.isKnownModel(modelCode))

    /**
     * Same as isSupportedModel. Unlike isKnownModel below, which only asks the catalogue, it also
     * accepts any modelCode of a constant here, so TIMER_2's 486 is supported whatever the
     * catalogue holds.
     */
    @JvmStatic
    fun isSupportedModelCode(modelCode: Int?): Boolean = isSupportedModel(modelCode)

    /**
     * null gives false without calling GlobalModelUtils; otherwise the answer comes from the
     * catalogue alone.
     */
    @JvmStatic
    fun isKnownModel(modelCode: Int?): Boolean = modelCode != null && GlobalModelUtils.isKnownModel(modelCode)

    /**
     * null gives false; otherwise GlobalModelUtils decides, and this object keeps no set for it.
     */
    @JvmStatic
    fun isHubModel(modelCode: Int?): Boolean = modelCode != null && GlobalModelUtils.isHubModel(modelCode)

    /**
     * null, or any code outside gatewayModelCodes, gives false.
     */
    @JvmStatic
    fun isGatewayModelCode(modelCode: Int?): Boolean = modelCode in gatewayModelCodes

    /**
     * True only for modelCodes 159 to 164.
     */
    @JvmStatic
    fun isLegacyModel(modelCode: Int?): Boolean = modelCode in legacyModelCodes

    /** Gateways whose function string carries no sensor count: they take 9 sensors. */
    @JvmStatic
    fun usesDefaultSensorNum(modelCode: Int?): Boolean = modelCode in defaultSensorNumModelCodes

    /**
     * usesDefaultSensorCount, O(modelCode), hasFixedSensorNum, hasFixedControllerCount and
     * hasNoExternalLimits all return usesDefaultSensorNum, so they agree for every input: true for
     * 601 and false for null.
     */
    @JvmStatic
    fun usesDefaultSensorCount(modelCode: Int?): Boolean = usesDefaultSensorNum(modelCode)

    /**
     * This O takes a modelCode and overloads O(), which returns the model constant O; the
     * parameter list alone picks which one is called.
     */
    @JvmStatic
    fun O(modelCode: Int?): Boolean = usesDefaultSensorNum(modelCode)

    @JvmStatic
    fun hasFixedSensorNum(modelCode: Int?): Boolean = usesDefaultSensorNum(modelCode)

    @JvmStatic
    fun hasFixedControllerCount(modelCode: Int?): Boolean = usesDefaultSensorNum(modelCode)

    @JvmStatic
    fun hasNoExternalLimits(modelCode: Int?): Boolean = usesDefaultSensorNum(modelCode)

    /** Sensors whose status is one short field list. */
    @JvmStatic
    fun isShortStatusModel(pCode: Int?): Boolean = pCode in shortStatusPCodes

    /** Sensors that report the battery in the second status field. */
    @JvmStatic
    fun isBatteryAtSecondField(pCode: Int?): Boolean = isShortStatusModel(pCode)

    /** True when the current home has a 900 gateway, whose sub devices report power as battery. */
    @JvmStatic
    fun isGatewayModel900(): Boolean = Business.deviceList.any { it.modelCode == GATEWAY_900.modelCode }
}
