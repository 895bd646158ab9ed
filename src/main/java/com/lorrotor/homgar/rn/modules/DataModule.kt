/*
 * Bridges the app's in-memory session, home, device, product-model and localized-text data to
 * React Native, and takes device and status edits back from the JavaScript side. Each read method
 * pulls from shared singletons such as Business, GlobalModelUtils and TextManager, converts the
 * result into Writable maps, arrays or JSON strings, and hands it to the JS Callback. The write
 * methods change the objects Business holds, persist the main device through LocalDataStore, and
 * post an EventMsg so the native home screen redraws. getSpecsLang walks model spec trees
 * recursively and writes resolved text into them in place, and getDevicesDpList serializes the
 * trees after that step. The module keeps no state of its own apart from the React context it uses
 * to find the current activity for uploads.
 */
package com.lorrotor.homgar.rn.modules

import app.helpers.TransformUtils
import app.ui.adapter.ViewUtilsKt
import app.ui.adapter.UtilityHelper
import app.util.ExceptionUtil
import app.data.store.LocalDataStore
import app.text.AliUploadHandler
import app.text.DeviceModelCache
import app.text.FileUtils
import app.text.Logger
import app.text.OssUploadHelper
import app.text.SmartWeatherHolder
import app.text.TextManager
import app.text.ThrowableCallbackWrapper
import navigation.DeviceNavigator
import com.lorrotor.homgar.HomgarApp
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.bean.ReceiveRoom
import com.lorrotor.homgar.bean.SmartWeatherBean
import com.lorrotor.homgar.bean.WarningTextBean
import com.lorrotor.homgar.constant.ProductModel
import com.lorrotor.homgar.model.ShareStatusModel
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.base.BaseRnActivity
import com.lorrotor.homgar.utils.GlobalModelUtils
import com.lorrotor.homgar.utils.GlobalSoilTypeUtils
import com.lorrotor.homgar.utils.LocalWeatherUtils
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.bridge.WritableNativeArray
import com.facebook.react.bridge.WritableNativeMap
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider
import java.lang.reflect.Type
import java.math.BigDecimal
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import android.content.res.Resources
import android.net.Uri
import androidx.lifecycle.Lifecycle

class DataModule(private val reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    private val TAG = "DataModule"

    private fun getSmartLangField(langStr:String?): String {
        if (langStr.isNullOrEmpty()){
            return ""
        }else{
            return TextManager.getTextByKey(langStr.substring(1))
        }
    }

    /**
     * Rewrites obj in place. It writes a resolved "lang" field, replaces each enum's "lang" with
     * its text, then repeats the same work for every object in the nested "bit", "child", "input",
     * "output" and "item" arrays. Recursion depth follows the nesting of the input JSON.
     */
    private fun getSpecsLang(obj: JSONObject, dpCode: Int, dpType: Int, isRoot: Boolean = false) {

        var lang = ""
        // "lang" is written even when langField is missing, null or lacks the "@" prefix. In those
        // cases it is "", so each processed node carries the key.
        if (!obj.isNull("langField")) {
            val langFiled = obj.getString("langField")
            if (langFiled.isNotEmpty() && langFiled.startsWith("@")) {
                lang = TextManager.getTextByKey(langFiled.substring(1))
            }
        }
        obj.put("lang", lang)

        if (!obj.isNull("enums")) {
            val enums = obj.getJSONArray("enums")
            if (enums.length() > 0) {
                for (j in 0 until enums.length()) {
                    val enumObj = enums.getJSONObject(j)
                    // An enum entry with no "lang" key, or a null one, is left untouched. A
                    // present value without the "@" prefix is blanked to "".
                    if (!enumObj.isNull("lang")) {
                        val enumLangFiled = enumObj.getString("lang")
                        if (enumLangFiled.isNotEmpty() && enumLangFiled.startsWith("@")) {
                            enumObj.put("lang", TextManager.getTextByKey(enumLangFiled.substring(1)))
                        } else {
                            enumObj.put("lang", "")
                        }
                    }
                }
            }
        }

        // Nested nodes are handled by the same routine, so a "bit" element that has its own
        // "enums" or "child" arrays gets fully localized as well.
        if (!obj.isNull("bit")) {
            val bitArray = obj.getJSONArray("bit")
            if (bitArray.length() > 0) {
                for (k in 0 until bitArray.length()) {
                    val mObj = bitArray.getJSONObject(k)
                    this.getSpecsLang(mObj, dpCode, dpType, false)
                }
            }
        }
        if (!obj.isNull("child")) {
            val childArray = obj.getJSONArray("child")
            if (childArray.length() > 0) {
                for (l in 0 until childArray.length()) {
                    val childObj = childArray.getJSONObject(l)
                    this.getSpecsLang(childObj, dpCode, dpType, false)
                }
            }
        }
        if (!obj.isNull("input")) {
            val inputArray = obj.getJSONArray("input")
            if (inputArray.length() > 0) {
                for (m in 0 until inputArray.length()) {
                    val inputObj = inputArray.getJSONObject(m)
                    this.getSpecsLang(inputObj, dpCode, dpType, false)
                }
            }
        }
        if (!obj.isNull("output")) {
            val outputArray = obj.getJSONArray("output")
            if (outputArray.length() > 0) {
                for (n in 0 until outputArray.length()) {
                    val outputObj = outputArray.getJSONObject(n)
                    this.getSpecsLang(outputObj, dpCode, dpType, false)
                }
            }
        }
        if (!obj.isNull("item")) {
            val itemArray = obj.getJSONArray("item")
            if (itemArray.length() > 0) {
                for (i1 in 0 until itemArray.length()) {
                    val itnArr = itemArray.getJSONObject(i1)
                    getSpecsLang(itnArr, dpCode, dpType, false)
                }
            }
        }
    }

    /**
     * Converts an "H:M" string to minutes after midnight. For example, "06:30" gives 6*60+30 =
     * 390. It returns -1 for an empty string, for any split that does not give exactly two parts
     * (such as "6:30:00"), and when a part is not an integer (NumberFormatException is caught).
     */
    private fun getTimeToMin(time: String): Int {
        if (time.isNotEmpty()) {
            try {
                val split = time.split(":")
                if (split.size == 2) {
                    return split[0].toInt() * 60 + split[1].toInt()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return -1
    }

    /**
     * Returns the raw session token to JS, and that value may be null or empty. Only the log line
     * masks it as "***".
     */
    @ReactMethod
    fun getAuth(callback: Callback) {
        Logger.logError(TAG, "getToken")
        val token = Business.mToken
        Logger.logError(TAG, "token: " + if (token.isNullOrEmpty()) "empty" else "***")
        callback.invoke(token)
    }

    /**
     * Builds the common request parameters for JS: scene and app codes, language, installed
     * versionName, server time offset, user id, account, and today's sunrise and sunset in
     * minutes.
     */
    @ReactMethod
    fun getBaseParam(callback: Callback) {
        Logger.logError(TAG, "getBaseParam")
        val writableMap = Arguments.createMap()
        writableMap.putInt("appSceneType", 1)
        writableMap.putString("appCode", "1")
        writableMap.putString("lang", Business.language)
        val context = HomgarApp.getContext()
        val packageInfo = context.getPackageManager()
            .getPackageInfo(context.getPackageName(), 0)
        val version = packageInfo.versionName
        writableMap.putString("version", version)
        // The bridge has no long type, so the time offset and user id are sent as doubles.
        writableMap.putDouble("serverTimeDiff", Business.apiTimeDiff.toDouble())
        writableMap.putDouble("userID", Business.UID.toDouble())
        writableMap.putString("userAccount", Business.displayAccount)

        // Without a current home, the weather cache is queried at coordinates 0,0.
        val lat = Business.mHome?.lat ?: 0
        val lon = Business.mHome?.lon ?: 0
        val weatherInfo = LocalWeatherUtils.getCachedCurDay(LocalWeatherUtils.getWeatherKey(lat, lon))

        // A value of -1 tells JS that no sunrise or sunset is known. That happens when no cached
        // weather exists, when the daily list is empty, or when getTimeToMin cannot parse the
        // time.
        var today_rise = -1
        var today_set = -1
        weatherInfo?.daily?.items?.let {
            if (it.size > 0){
                today_rise = getTimeToMin(it[0].sunrise)
                today_set = getTimeToMin(it[0].sunset)
            }
        }
        writableMap.putInt("sunset", today_set)
        writableMap.putInt("sunrise", today_rise)
        callback.invoke(writableMap)
    }

    @ReactMethod
    fun getBaseUrl(callback: Callback) {
        Logger.logError(TAG, "getBaseUrl")
        // Joins the scheme prefix, host and port into a single "prefixhost:port" string. No path
        // is added.
        val baseUrl = "${Business.API_TYPE}${Business.HOST_NAME}:${Business.HOST_PORT}"
        Logger.logError(TAG, "baseUrl: $baseUrl")
        callback.invoke(baseUrl)
    }

    /**
     * Lists the data points of a device's product model. addr 0 selects the main device with id
     * deviceId, and any other addr selects that device's sub-device at the address. A missing
     * device or model yields an empty array.
     */
    @ReactMethod
    fun getDeviceDpConfig(
        deviceId:Int,
        addr:Int,
        callback: Callback
    ) {
        val writableArray =  Arguments.createArray()
        // Set in exactly one branch below. Each branch returns early on null, so deviceModel is
        // non-null once both branches join.
        var deviceModel: ProductModel.DeviceModel?

        if (addr == 0) {
            val device = Business.getMainDevice(deviceId.toString())
            if (device == null){
                callback.invoke(writableArray)
                return
            }
            deviceModel = GlobalModelUtils.findModelByModelCode(device.modelCode)
            if (deviceModel == null){
                callback.invoke(writableArray)
                return
            }
        } else {
            val subDevice = Business.getSubDevice(deviceId.toString(), addr)
            if (subDevice == null){
                callback.invoke(writableArray)
                return
            }
            deviceModel = GlobalModelUtils.findModelByModelCode(subDevice.modelCode)
            if (deviceModel == null){
                callback.invoke(writableArray)
                return
            }
        }

        deviceModel.dpList?.forEach {
            val writableMap: WritableMap = WritableNativeMap()
            writableMap.putInt("dpId",it.dpId)
            writableMap.putInt("dpCode",it.dpCode)
            val dataTypeSub = it.specs.dataTypeSub
            // Finds the TransformUtils entry whose toIndex matches the spec's numeric dataTypeSub,
            // then sends that entry's name as dpDataType.
            val order = TransformUtils._values().indexOfFirst {
                TransformUtils.toIndex(it ) == dataTypeSub
            }
            if (order != -1) {
                writableMap.putString("dpDataType",TransformUtils.dataTypeName( TransformUtils._values()[order]))
            }else{
                // A dataTypeSub with no matching entry throws from inside forEach. The exception
                // leaves the method, so the callback below is not reached for that call.
                throw IllegalArgumentException("Invalid BleDpDataType value: $dataTypeSub")
            }

            writableMap.putInt("dpLen", it.specs.length)
            writableMap.putInt("dpType",it.dpType )
            writableMap.putInt("dpPort",it.dpPort)
            writableMap.putString("dpDef",it.specs.defaultValue)
            writableArray.pushMap(writableMap)
        }
        callback.invoke(writableArray)
    }

    /**
     * Picks one image URL from the model: 0 gives bigImage, 1 gives exImage, 2 gives realImage,
     * and any other number gives smallImage. An unknown modelCode sends null.
     */
    @ReactMethod
    fun getDeviceIconUrl(modelCode: Int,imageType: Int, callback: Callback) {
        Logger.logError(TAG, "getDeviceIconUrl")
        val deviceModel = GlobalModelUtils.findModelByModelCode(modelCode)
        if (deviceModel != null) {
            callback.invoke(when(imageType){
                0 ->    deviceModel.bigImage
                1 ->    deviceModel.exImage
                2 ->    deviceModel.realImage
                else -> deviceModel.smallImage
            })
        } else {
            callback.invoke(null)
        }
    }

    /**
     * Returns a map from model code, as a string, to that model serialized with Gson. For each
     * requested code, the models of its default sub-devices are added before the code's own model.
     */
    @ReactMethod
    fun getDeviceModels(modelCodeList: ReadableArray, callback:Callback) {
        Logger.logError(TAG, "getDeviceModels")

        val deviceModels: WritableNativeMap = WritableNativeMap()
        try {
            val gson = Gson()
            for (i in 0 until modelCodeList.size()) {
                val modelCode = modelCodeList.getInt(i)
                val deviceModel = GlobalModelUtils.findModelByModelCode(modelCode)
                // The same code can appear both as a requested code and as a default sub-device.
                // The later putString replaces the earlier one with identical JSON.
                if (!deviceModel?.defaultSubDevice.isNullOrEmpty()){
                    deviceModel!!.defaultSubDevice!!.forEach {
                        val subModel = GlobalModelUtils.findModelByModelCode(it.modelCode)
                        if (subModel != null) {
                            deviceModels.putString(it.modelCode.toString(), gson.toJson(subModel))
                        }
                    }
                }
                if (deviceModel != null) {
                    deviceModels.putString(modelCode.toString(), gson.toJson(deviceModel))
                }
            }
        } catch (e: Exception) {
            // If an error occurs midway, the entries built so far are still sent.
            e.printStackTrace()
        }
        callback.invoke(deviceModels)
    }

    /**
     * Sends six positional values to the callback: main status string, sub-status map, update-time
     * map, software version, recich and status timestamp. JS has to read them in this order.
     */
    @ReactMethod
    fun getDeviceStatus(
        deviceId: Double,
        callback: Callback
    ){
        Logger.logError(TAG, "getDeviceStatus")
        // JS numbers arrive as Double. A value such as 12345.0 becomes "12345" through toLong,
        // with any fraction cut off.
        val mid = deviceId.toLong().toString()
        var mainState: String? = Business.getMainStatusParam(mid)
        val subStatusMap = WritableNativeMap()

        val shareDid = hashMapOf<String,Long>()
        // Probes addresses 1 through 40 and builds keys with two digits, so address 7 gives "D07"
        // and address 12 gives "D12". Every key is written, and its value is null when no status
        // is known.
        for (i in 1..40) {
            var state: String? = Business.getSubDeviceStatusParam(mid, i)
            val key = if (i < 10){
                "D0$i"
            }else{
                "D$i"
            }

            // A heating-pad sub-device with no status of its own takes the shared status record
            // instead. The shared record's timestamp is remembered under the same key so it can
            // override the update time below.
            if (state==null || state.isEmpty()) {
                val subDevice = Business.getSubDevice(mid, i)
                if(subDevice != null && subDevice.pcode == ProductModel.HEATING_PAD_DID.pCode){
                    val shareDevice = ShareStatusModel.getShareStatus(subDevice.mid!!, subDevice.sid)
                    if (shareDevice.status.isNotEmpty()){
                        state = shareDevice.status
                        shareDid[key] = shareDevice.timestamp
                    }
                }
            }
            subStatusMap.putString(key, state)
        }
        var device = Business.getMainStatus(mid)
        // updateTime holds one timestamp per status key. A missing device status leaves an empty
        // map.
        val hashMap = device?.updateTime?: hashMapOf()
        val updateTime = WritableNativeMap()

        // For keys present in both maps, the shared timestamp wins. Removing the key from shareDid
        // leaves only the keys the next block still has to add.
        hashMap.keys.forEach {
            if(shareDid.containsKey(it)){
                updateTime.putDouble(
                    it,
                    BigDecimal.valueOf(shareDid[it]?:0L).setScale(1).toDouble()
                )
                shareDid.remove(it)
            }else{
                updateTime.putDouble(
                    it,
                    BigDecimal.valueOf(hashMap[it]?:0L).setScale(1).toDouble()
                )
            }

        }

        // shared-status timestamps whose keys were not in updateTime
        if (shareDid.isNotEmpty()){
            shareDid.keys.forEach {
                updateTime.putDouble(
                    it,
                    BigDecimal.valueOf(shareDid[it]?:0L).setScale(1).toDouble()
                )
            }
        }

        val mainDevice = Business.getMainDevice(mid)
        // The software version from the status record is preferred. When that value is null or
        // empty, the one stored on the main device is used instead.
        val softVer= if(device!=null && !device.softVer.isNullOrEmpty()){
            device.softVer
        }else{
            mainDevice?.softVer
        }

        // With no status record, recich defaults to 1 and the timestamp to 0.
        val recich= device?.recich ?: 1

        val timeStamp = BigDecimal.valueOf(device?.timeStamp ?: 0L).setScale(1).toDouble()

        Logger.logError(
            TAG,
            "state: $mainState, subStateMap: ${Gson().toJson(subStatusMap.toHashMap())}, updateTime: ${Gson().toJson(updateTime.toHashMap())}, softVer: $softVer, recich: $recich, timestamp: $timeStamp"
        )
        callback.invoke(
            mainState,
            subStatusMap,
            updateTime,
            softVer,
            recich,
            timeStamp
        )
    }

    /**
     * For each requested model code, returns the model's "dp" array from the cached models JSON as
     * a string, with the spec text localized. Codes that are not found, or models without "dp",
     * are left out.
     */
    @ReactMethod
    fun getDevicesDpList(modelCodeList: ReadableArray, callback: Callback) {
        Logger.logError(TAG, "getDevicesDpList")
        val map = WritableNativeMap()

        val dpConfig = DeviceModelCache.readCachedModels()
        // Without cached JSON, an empty string is parsed and the map stays empty, so the result is
        // an empty map.
        val devicesDpConfigMap = DeviceNavigator.jsonToMap(dpConfig ?: "")

        try {
            if (!devicesDpConfigMap.isEmpty()) {
                // The cached document is expected to have a top-level "models" JSONArray. If it
                // does not, the cast throws and the catch below returns what has been collected.
                val deviceModelsConfig: JSONArray = devicesDpConfigMap["models"] as JSONArray
                for (i in 0 until modelCodeList.size()) {
                    val modelCode = modelCodeList.getInt(i)
                    var device: JSONObject? = null
                    // Linear search, and the first model whose modelCode equals the requested code
                    // is used.
                    for (j in 0 until deviceModelsConfig.length()) {
                        val candidate = deviceModelsConfig.getJSONObject(j)
                        if (candidate.get("modelCode") == modelCode) {
                            device = candidate
                            break
                        }
                    }
                    if (device != null) {
                        if (device.has("dp")) {
                            val deviceDpConfig = device.getJSONArray("dp")

                            for (j1 in 0 until deviceDpConfig.length()) {
                                val dpObj = deviceDpConfig.getJSONObject(j1)
                                // Data points missing dpCode, dpType or specs are still
                                // serialized, only without localization.
                                if (!dpObj.isNull("dpCode") && !dpObj.isNull("dpType") && !dpObj.isNull(
                                        "specs"
                                    )
                                ) {
                                    val dpCode = dpObj.getInt("dpCode")
                                    val dpType = dpObj.getInt("dpType")
                                    val specs = dpObj.getJSONObject("specs")
                                    getSpecsLang(specs, dpCode, dpType, true)
                                }
                            }
                            // deviceDpConfig was changed in place by getSpecsLang, so the
                            // serialized string already holds the "lang" fields.
                            map.putString(modelCode.toString(), deviceDpConfig.toString())
                        }
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        callback.invoke(map)
    }

    /**
     * Returns the soil-type params and the smart-weather code and name pairs under "soilType" and
     * "smartWeather". If reading either one fails, the map is sent with whatever was filled in
     * before the failure.
     */
    @ReactMethod
    fun getDict(callback: Callback) {
        Logger.logError(TAG, "getDict")
        val map = WritableNativeMap()
        try {
            val soilTypeArray = WritableNativeArray()
            val types = GlobalSoilTypeUtils.getSoilTypes()
            types.forEach {soilType->
                val soilTypeMap = WritableNativeMap()
                soilTypeMap.putString("param", soilType.param)
                soilTypeArray.pushMap(soilTypeMap)
            }
            map.putArray("soilType", soilTypeArray)

            val smartWeatherArray = WritableNativeArray()
            //智能天气
            val type: Type = object : TypeToken<ArrayList<SmartWeatherBean?>?>() {}.type
            // The smart-weather list is stored as a JSON string under the holder's first property.
            // An empty string gives an empty list instead of a parse.
            val json = SmartWeatherHolder.smartWeatherPref.getValue(SmartWeatherHolder.properties[0]) as String
            val smartWeatherList: ArrayList<SmartWeatherBean> =
                if (json.isEmpty()) ArrayList() else SmartWeatherHolder.gson.fromJson(
                    json,
                    type
                )

            smartWeatherList.forEach {weatherBean->
                val weatherMap = WritableNativeMap()
                weatherMap.putInt("code", weatherBean.code)
                weatherMap.putString("name", weatherBean.name)
                smartWeatherArray.pushMap(weatherMap)
            }
            map.putArray("smartWeather", smartWeatherArray)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        callback.invoke(map)
    }

    /**
     * The text is fetched from TextManager and passed on as is, including null if TextManager
     * gives null.
     */
    @ReactMethod
    fun getErrCodeText(code: Int, callback: Callback) {
        Logger.logError(TAG, "getErrCodeText")
        val errCodeText = TextManager.getErrorCodeText(code)
        callback.invoke(errCodeText)
    }

    /**
     * Sends the current home as a map, or null when there is none.
     */
    @ReactMethod
    fun getHome(callback: Callback) {
        try {
            Logger.logError(TAG, "getHome")
            val home = Business.mHome
            if (home != null) {
                val writableMap = WritableNativeMap()
                writableMap.putDouble("hid", home.hid.toDouble())
                // Nullable numeric fields fall back to 0, so JS always gets a number for them.
                writableMap.putDouble("homeVersion", home.homeVersion?.toDouble()?:0.0)
                writableMap.putString("homeName", home.homeName)
                writableMap.putInt("owner", home.owner?:0)
                writableMap.putInt("rightCode", home.rightCode?:0)
                writableMap.putString("zoneName", home.zoneName)
                writableMap.putInt("zoneOffset", home.zoneOffset)
                writableMap.putString("zoneDst", home.zoneDst)
                writableMap.putInt("lat", home.lat?:0)
                writableMap.putInt("lon", home.lon?:0)
                writableMap.putString("address", home.address)
                writableMap.putString("unit", home.unit)
                writableMap.putInt("currency", home.currency)

                val rooms = WritableNativeArray()
                // Each room becomes a ReceiveRoom JSON string, not a nested map, so JS must parse
                // every "Rooms" element itself.
                home.rooms?.forEach {
                    val receiveRoomStr = Gson().toJson(
                        ReceiveRoom(
                            it.hid.toLong(),
                            it.rid.toLong(),
                            it.roomName,
                            it.devices
                        )
                    )
                    rooms.pushString(receiveRoomStr)
                }
                writableMap.putArray("Rooms", rooms)
                Logger.logError(TAG, "homeInfo: ${Gson().toJson(writableMap.toHashMap())}")
                callback.invoke(writableMap)
            }else{
                callback.invoke(null)
            }
        } catch (e: NumberFormatException) {
            e.printStackTrace()
        }
    }

    /**
     * Sends three positional values from the language settings: apm, space and pwdl.
     */
    @ReactMethod
    fun getLanguageConfig(callback: Callback) {
        Logger.logError(TAG, "getLanguageConfig")
        val languageBean = Business.languageBean
        callback.invoke(languageBean.apm,languageBean.space,languageBean.pwdl)
    }

    /**
     * Sends two values: a map for the main device and an array of its sub-devices. The sub-device
     * slot is null when the device has no sub-device list, and both values are null when the
     * device is not found or a number fails to parse.
     */
    @ReactMethod
    fun getMainDevice(deviceId: Double, callback: Callback) {
        try {
            Logger.logError(TAG, "getMainDevice")
            val mid = deviceId.toLong().toString()

            var device: MainDevice? = Business.getMainDevice(mid)
            if (device == null){
                callback.invoke(null,null)
            }else{
                val mainDeviceMap = WritableNativeMap()
                mainDeviceMap.putDouble("mid", deviceId)
                // String ids are sent as doubles, and an empty id becomes 0.0. A non-numeric id
                // throws NumberFormatException, which the catch at the bottom turns into (null,
                // null).
                mainDeviceMap.putDouble("did", device.did.takeIf { it.isNotEmpty() }?.toDouble()?:0.0)
                mainDeviceMap.putString("iotId", device.iotId)
                mainDeviceMap.putString("productKey", device.productKey)
                mainDeviceMap.putString("deviceName", device.deviceName)
                mainDeviceMap.putInt("pcode", device.pcode)
                mainDeviceMap.putString("model", device.model)
                mainDeviceMap.putString("name", device.name)
                mainDeviceMap.putString("mac", device.mac)
                mainDeviceMap.putString("param", device.param)
                mainDeviceMap.putInt("recich", device.recich)
                mainDeviceMap.putInt("enabled", device.enabled?:0)
                mainDeviceMap.putString("softVer", device.softVer)
                mainDeviceMap.putString("function", device.function)
                mainDeviceMap.putString("style", device.style)
                mainDeviceMap.putInt("modelCode", device.modelCode)
                mainDeviceMap.putString("displayModel", device.displayModel)

                val mainAlertsArray = WritableNativeArray()
                device.alerts.forEach {alert->
                    val mainAlertsMap = WritableNativeMap()
                    mainAlertsMap.putInt("code", alert.code)
                    mainAlertsMap.putInt("port", alert.textPort)
                    mainAlertsMap.putString("text", alert.text)
                    mainAlertsArray.pushMap(mainAlertsMap)
                }

                mainDeviceMap.putArray("alerts", mainAlertsArray)

                val mainAttrArray = WritableNativeArray()
                //扩展信息
                device.attributeKv?.forEach {att->
                    val attriMap = WritableNativeMap()
                    attriMap.putString("dp_id", att.dp_id)
                    attriMap.putString("value", att.value)
                    mainAttrArray.pushMap(attriMap)
                }

                mainDeviceMap.putArray("attributeKv", mainAttrArray)

                mainDeviceMap.putString("planJson", device.planJson)
                mainDeviceMap.putString("portDescribe", device.portDescribe)
                mainDeviceMap.putString("soft1Ver", device.soft1Ver)
                mainDeviceMap.putString("mac1", device.mac1)

                val subDevicesArray = WritableNativeArray()
                // The return inside run leaves the whole method, so the callback is not invoked
                // again at the end for a device without a sub-device list.
                var devices = device.subDevices?: run {
                    callback.invoke(mainDeviceMap,null)
                    return
                }

                devices.forEach { subDevice ->
                    val subDevicesMap = WritableNativeMap()
                    subDevicesMap.putInt("addr", subDevice.addr)
                    subDevicesMap.putDouble("sid", subDevice.sid.takeIf { it.isNotEmpty() }?.toDouble()?:0.0)
                    subDevicesMap.putDouble("did",  subDevice.did?.takeIf { it.isNotEmpty() }?.toDouble()?: 0.0)
                    subDevicesMap.putInt("pcode", subDevice.pcode)
                    subDevicesMap.putString("name", subDevice.name)
                    subDevicesMap.putString("mac", subDevice.mac?:"")
                    subDevicesMap.putString("model", subDevice.model)
                    subDevicesMap.putString("softVer", subDevice.softVer)
                    subDevicesMap.putInt("portNumber", subDevice.portNumber?:0)
                    subDevicesMap.putString("portDescribe", subDevice.portDescribe?:"")
                    subDevicesMap.putString("param", subDevice.param)

                    subDevicesMap.putString("style", subDevice.style?:"")
                    subDevicesMap.putString("function", subDevice.function?:"")
                    subDevicesMap.putInt("modelCode", subDevice.modelCode)
                    subDevicesMap.putString("displayModel", subDevice.displayModel)
                    // A null enabled value is sent as 1 here, while the main device above sends 0
                    // for the same case.
                    subDevicesMap.putInt("enabled", subDevice.enabled?:1 )

                    val alertsArray = WritableNativeArray()
                    subDevice.alerts.forEach {alert->
                        val amap = WritableNativeMap()
                        amap.putInt("code", alert.code)
                        amap.putInt("port", alert.textPort)
                        amap.putString("text", alert.text)
                        alertsArray.pushMap(amap)
                    }
                    subDevicesMap.putArray("alerts", alertsArray)

                    val subAttrArray = WritableNativeArray()
                    subDevice.attributeKv?.forEach {attr->
                        val attrMap = WritableNativeMap()
                        attrMap.putString("dp_id", attr.dp_id)
                        attrMap.putString("value", attr.value)
                        subAttrArray.pushMap(attrMap)
                    }
                    subDevicesMap.putArray("attributeKv", subAttrArray)
                    subDevicesMap.putString("planJson", subDevice.planJson)
                    subDevicesArray.pushMap(subDevicesMap)
                }

                Logger.logError(TAG,"mainDeviceMap: ${Gson().toJson(mainDeviceMap.toHashMap())}")
                Logger.logError(TAG,"subDevices: ${Gson().toJson(subDevicesArray.toArrayList())}")
                callback.invoke(mainDeviceMap,subDevicesArray)
            }
        } catch (e: NumberFormatException) {
            e.printStackTrace()
            Logger.logError(TAG, ExceptionUtil.getMessage(e))
            callback.invoke(null,null)
        }
    }

    /**
     * Lists main devices for the smart-scene screens. Each entry carries its sub-devices, the
     * model's realImage and its supportSmart value.
     */
    @ReactMethod
    fun getSmartDeviceList(callback: Callback) {
        Logger.logError(TAG, "getSmartDeviceList")
        val devicesList: WritableArray = Arguments.createArray()
        Business.getDeviceList().forEach {
            // Only devices with a non-zero modelCode and enabled exactly equal to 1 are listed. A
            // null enabled value fails this test, so the "enable" default below never applies.
            if(it.modelCode!=0 && it.enabled == 1){
                val deviceMap: WritableMap = WritableNativeMap()
                deviceMap.putString("mid", it.mid)
                deviceMap.putInt("addr", 0)
                deviceMap.putString("did", it.did)
                deviceMap.putString("productKey", it.productKey)
                deviceMap.putString("deviceName", it.deviceName)
                deviceMap.putString("name", it.name)
                deviceMap.putInt("pcode", it.pcode)
                deviceMap.putInt("modelCode", it.modelCode)
                deviceMap.putString("model", it.model)
                deviceMap.putString("mac", it.mac)
                deviceMap.putString("param", it.param)
                deviceMap.putInt("recich", it.recich)
                deviceMap.putInt("enable", it.enabled ?: 1)

                deviceMap.putString("softVer", it.softVer)
                deviceMap.putString("function", it.function)
                deviceMap.putString("style", it.style)
                deviceMap.putString("displayModel", it.displayModel)

                // "attributeKv" is left out of the map entirely when the device has none, which is
                // unlike getMainDevice, where an empty array is sent.
                if (it.attributeKv != null) {
                    //扩展信息
                    val attributeKvArray = WritableNativeArray()
                    for (attribute in it.attributeKv!!) {
                        val info = WritableNativeMap()
                        info.putString("dp_id", attribute.dp_id!!)
                        info.putString("value", attribute.value)
                        attributeKvArray.pushMap(info)
                    }
                    deviceMap.putArray("attributeKv", attributeKvArray)
                }

                deviceMap.putString("planJson", it.planJson)
                deviceMap.putString("portDescribe", it.portDescribe)
                //设备icon
                val deviceModel = GlobalModelUtils.findModelByModelCode(it.modelCode)
                deviceMap.putString("realImage", deviceModel?.realImage ?: "")
                // supportSmart falls back to 7 when the model is unknown, and the sub-device
                // entries below use the same fallback.
                deviceMap.putInt("supportSmart", deviceModel?.supportSmart ?: 7)

                val subArray = WritableNativeArray()
                it.subDevices?.forEach { subDevice ->
                    val subDeviceMap: WritableMap = WritableNativeMap()
                    subDeviceMap.putString("mid", subDevice.mid)
                    subDeviceMap.putInt("addr", subDevice.addr)
                    subDeviceMap.putString("sid", subDevice.sid)
                    subDeviceMap.putString("did", subDevice.did)
                    subDeviceMap.putInt("pcode", subDevice.pcode)
                    subDeviceMap.putString("name", subDevice.name)
                    subDeviceMap.putString("model", subDevice.model)
                    subDeviceMap.putString("softVer", subDevice.softVer)
                    subDeviceMap.putInt("portNumber", subDevice.portNumber?:0)
                    subDeviceMap.putString("portDescribe", subDevice.portDescribe?:"")
                    subDeviceMap.putString("param", subDevice.param)
                    subDeviceMap.putString("style", subDevice.style?:"")
                    subDeviceMap.putString("function", subDevice.function?:"")
                    subDeviceMap.putInt("modelCode", subDevice.modelCode)
                    subDeviceMap.putString("displayModel", subDevice.displayModel)
                    val alersArray = WritableNativeArray()
                    for (alert in subDevice.alerts) {
                        val warnInfo = WritableNativeMap()
                        warnInfo.putInt("code", alert.code)
                        warnInfo.putInt("port", alert.textPort)
                        warnInfo.putString("text", alert.text)
                        alersArray.pushMap(warnInfo)
                    }
                    subDeviceMap.putArray("alerts", alersArray)

                    if (subDevice.attributeKv != null) {
                        //扩展信息
                        val attributeKvArray = WritableNativeArray()
                        for (attribute in subDevice.attributeKv!!) {
                            val info = WritableNativeMap()
                            info.putString("dp_id", attribute.dp_id!!)
                            info.putString("value", attribute.value)
                            attributeKvArray.pushMap(info)
                        }
                        subDeviceMap.putArray("attributeKv", attributeKvArray)
                    }

                    val subModel = GlobalModelUtils.findModelByModelCode(subDevice.modelCode)
                    // "accessoryFlag" is only written, as true, for accessories. For other
                    // sub-devices the key is absent and is not sent as false.
                    if (subModel != null && subModel.accessoryFlag) {
                        // accessories show the main device's image
                        subDeviceMap.putString("realImage", deviceModel?.realImage ?: "")
                        subDeviceMap.putBoolean("accessoryFlag", true)

                    } else {
                        subDeviceMap.putString("realImage", subModel?.realImage ?: "")

                    }
                    subDeviceMap.putInt("supportSmart", subModel?.supportSmart?: 7)
                    subArray.pushMap(subDeviceMap)
                }
                deviceMap.putArray("subDevices", subArray)
                devicesList.pushMap(deviceMap)
            }
        }
        callback.invoke(devicesList)
    }

    /**
     * Wraps the plan types and their subtypes under the "config" key. Each langField is turned
     * into display text by getSmartLangField, and a null plan list gives an empty array.
     */
    @ReactMethod
    fun getSmartPlanConfig(callback: Callback) {
        val bodyData: WritableArray = Arguments.createArray()
        val returnMap = WritableNativeMap()
        Logger.debug("getSmartPlanConfig==",Gson().toJson(Business.getPlanTypeList()))
        Business.getPlanTypeList()?.forEach{
           val map = WritableNativeMap()
            map.putInt("learnMoreFlag",it.learnMoreFlag)
            map.putInt("id",it.id)
            map.putString("imagePath",it.imagePath)
            map.putString("langField",getSmartLangField(it.langField))
            map.putInt("sort",it.sort)
            val subArray = WritableNativeArray()
            it.subType?.forEach {type->
                val typeMap = WritableNativeMap()
                typeMap.putInt("id",type.id)
                typeMap.putString("imagePath",type.imagePath)
                typeMap.putString("langField",getSmartLangField(type.langField))
                typeMap.putInt("sort",type.sort)
                typeMap.putInt("defaultFlag",type.defaultFlag)
                subArray.pushMap(typeMap)
            }
            map.putArray("subType",subArray)
            bodyData.pushMap(map)
        }
        returnMap.putArray("config",bodyData)

        callback.invoke(returnMap)
    }

    /**
     * Resolves each requested key to display text and returns a map from key to text. A key with
     * no match anywhere maps to "".
     */
    @ReactMethod
    fun getUIText(keys: ReadableArray, callback: Callback) {
        Logger.logError(TAG, "getUIText")
        val result = WritableNativeMap()
        // Copies the bridge array into a Kotlin list. A null element fails at the !! below and
        // aborts the call.
        var temp = ArrayList<String>()
        for (i in 0 until keys.size()) {
            temp.add("")
        }

        for (i in 0 until keys.size()) {
            val key = keys.getString(i)
            temp[i] = key!!
        }

        val tempMap = mutableMapOf<String, String>()
        for(key in temp){
            var text = ""

            // The lookup order is: localized private text, then localized global text, then
            // English private text, then English global text, then an Android string resource.
            // Each step runs only while the text is still empty.
            val globalPrivateText = TextManager.globalPrivateText
            if (globalPrivateText!=null){
                text = try {
                    globalPrivateText.getString(key)
                } catch (e: JSONException) {
                    ""
                }
            }

            if (text.isEmpty()) {
                val globalText = TextManager.globalText
                if (globalText != null) {
                    try {
                        text = globalText.getString(key)
                    } catch (_: JSONException) {
                    }
                }
            }

            // The English fallbacks are skipped when the language is already "en", because those
            // tables would repeat the lookups above.
            if (text.isEmpty() && Business.language!="en") {
                val englishPrivateText = TextManager.englishPrivateText
                if (englishPrivateText != null) {
                    try {
                        text = englishPrivateText.getString(key)
                    } catch (_: JSONException) {
                    }
                }
            }

            if (text.isEmpty() && Business.language!="en") {
                val englishText = TextManager.englishText
                if (englishText != null) {
                    try {
                        text = englishText.getString(key)
                    } catch (_: JSONException) {
                        Logger.logError("getEnglishText", "no such key:$key")
                    }
                } else {
                    Logger.logError("getEnglishText", "englishTextJson is empty")
                }
            }

            if(text.isEmpty()){
                text = try {
                    // getIdentifier returns 0 for an unknown name, and getString(0) then throws
                    // Resources.NotFoundException, which yields "".
                    val identifier = TextManager.TextLookup.getContext().resources.getIdentifier(
                        key,
                        "string",
                        TextManager.TextLookup.getContext().packageName
                    )
                    TextManager.TextLookup.getContext().getString(identifier)
                } catch (ex: Resources.NotFoundException) {
                    ""
                }
            }

            // Duplicate keys collapse into one entry, so the result can have fewer entries than
            // keys were requested.
            tempMap[key] = text
        }

        for (key in tempMap.keys) {
            result.putString(key, tempMap[key])
        }

        callback.invoke(result)
    }

    /**
     * The warning text is sent unchanged, like in getErrCodeText.
     */
    @ReactMethod
    fun getWarningCodeText(code: Int, callback: Callback) {
        Logger.logError(TAG, "getWarningCodeText")
        val warningCodeText = TextManager.getWarningCodeText(code)
        callback.invoke(warningCodeText)
    }

    /**
     * Redraws the home screen only when the given home id matches the current home. Only hid is
     * read here.
     */
    @ReactMethod
    fun notifyDeleteDevice(
        sid: Double,
        did: Double,
        pcode: Double,
        addr: Int,
        hid: Double
    ) {
        val local_mid = hid.toLong().toString()
        if (local_mid == Business.mHome?.hid) {
            val msg = UtilityHelper.createEventMsg("HomeFragment")
            ViewUtilsKt.setActionAndPost(msg, Action.UPDATE_HOME, msg)
        }
    }

    /**
     * Posts UPDATE_STATUS instead of UPDATE_HOME, and only for the current home.
     */
    @ReactMethod
    fun notifyUpdateDeviceStatus(hid: Double) {
        val local_mid = hid.toLong().toString()
        if (local_mid == Business.mHome?.hid) {
            val msg = UtilityHelper.createEventMsg("HomeFragment")
            ViewUtilsKt.setActionAndPost(msg, Action.UPDATE_STATUS, msg)
        }
    }

    /**
     * The version argument is not used in the comparison, which is made on hid alone.
     */
    @ReactMethod
    fun notifyUpdateHomeInfo(hid: Double, version: Double) {
        val local_mid = hid.toLong().toString()
        if (local_mid == Business.mHome?.hid) {
            val msg = UtilityHelper.createEventMsg("HomeFragment")
            ViewUtilsKt.setActionAndPost(msg, Action.UPDATE_HOME, msg)
        }
    }

    /**
     * Stores a status pushed from JS. addr 0 means the main device, and any other addr means the
     * sub-device at that address, which must also match sid. An update older than the stored
     * timestamp is dropped.
     */
    @ReactMethod
    fun updateDeviceStatus(
        deviceId: Double,
        sid: Double,
        addr: Int,
       status: String,
        timestamp: Double
    ) {
        Logger.logError(TAG, "updateDeviceStatus")
        val local_mid = deviceId.toLong().toString()
        if (addr == 0) {
            val device = Business.getMainDevice(local_mid)
            if (device == null) {
                return
            }
            Logger.logError("updateDeviceStatus", "status: $status")

            val oldTimestamp = Business.getMainStatusTimestamp(device.mid!!)
            Logger.logError(
                "updateSubDeviceInfo",
                "oldTimestamp: $oldTimestamp, timestamp:$timestamp"
            )
            // If both timestamps are equal, the update is still applied. Only a strictly older
            // timestamp is ignored.
            if (oldTimestamp > timestamp) {
                return
            }

            val mainDeviceStatus = Business.getMainStatus(device.mid!!)
            // Nothing is stored when the main device has no status record yet. Only an existing
            // record's state is replaced and put back.
            if (mainDeviceStatus != null) {
                mainDeviceStatus.state = status
                Business.addMainDeviceStatus(mainDeviceStatus)
            }
        } else {
            val subDevice = Business.getSubDevice(local_mid, addr)
            // This also returns when the sub-device is missing, because a null sid never equals
            // the string. After this check subDevice is known to be non-null.
            if (subDevice?.sid != sid.toLong().toString()) {
                return
            }
            Logger.logError("updateDeviceStatus", "status: $status")
            val oldTimestamp = Business.getSubDeviceStatusTimestamp(
                subDevice.mid!!,
                subDevice.addr
            )
            Logger.logError(
                "updateDeviceStatus",
                "oldTimestamp: $oldTimestamp, timestamp:$timestamp"
            )
            if (oldTimestamp > timestamp) {
                return
            }

            // Converts the millisecond timestamp to a signed offset in whole seconds from now, cut
            // toward zero. A timestamp 5,000 ms ahead gives 5, and one 1,500 ms behind gives -1.
            val timeOffset =
                (timestamp.toLong() - System.currentTimeMillis()) / 1000
            Business.setSubDeviceStatus(
                subDevice.mid!!,
                subDevice.addr,
                status,
                timeOffset
            )
        }
    }

    /**
     * Copies edits from JS onto the cached main device, saves it, and asks the home fragment to
     * refresh. An unknown device id does nothing.
     */
    @ReactMethod
    fun updateMainDeviceInfo(deviceId: Double, mainDevice: ReadableMap) {
        Logger.logError(TAG, "updateMainDeviceInfo")
        val local_mid = deviceId.toLong().toString()
        var device = Business.getMainDevice(local_mid)
        if (device != null) {
            device.name = mainDevice.getString("name") ?: device.name
            device.param = mainDevice.getString("param") ?: device.param
            // recich is only replaced by a positive value, so 0 or a negative value keeps the
            // current one.
            device.recich = if (mainDevice.getInt("recich") > 0) mainDevice.getInt("recich") else device.recich
            device.enabled = mainDevice.getInt("enabled")
            device.softVer = mainDevice.getString("softVer")
            device.function = mainDevice.getString("function")
            device.style = mainDevice.getString("style") ?: ""
            device.portDescribe = mainDevice.getString("portDescribe") ?: ""

            device.planJson = mainDevice.getString("planJson") ?: ""

            // The alert list is replaced completely, and a missing "alerts" array clears it. A
            // missing "port" is stored as 0, and a missing "text" as "".
            val alersArray = mainDevice.getArray("alerts")
            val newAlerts = ArrayList<WarningTextBean>()
            if (alersArray!=null){
                for (i in 0 until alersArray.size()){
                    val alm = alersArray.getMap(i)
                    val warnBean = WarningTextBean()
                    warnBean.code = alm.getInt("code")
                    warnBean.textPort = if (alm.isNull("port")) 0 else alm.getInt("port")
                    warnBean.text = alm.getString("text") ?: ""
                    newAlerts.add(warnBean)
                }
                device.alerts = newAlerts
            }else{
                device.alerts = ArrayList()
            }

            // The save happens before the event is posted, so listeners that reload from the store
            // see the new values.
            LocalDataStore.saveDevice(device)
            val msg = EventMsg()
            msg.mode = "multi"
            ViewUtilsKt.setActionAndPost(msg, Action.UPDATE_HOME_FRAGMENT, msg)
        }
    }

    /**
     * Updates a sub-device's fields from JS when the id, addr and sid all match. Persistence goes
     * through saving the owning main device, not the sub-device itself.
     */
    @ReactMethod
    fun updateSubDeviceInfo(
        deviceId: Double,
        sid: Double,
        addr: Int,
        subDevice: ReadableMap
    ) {
        Logger.logError(TAG, "updateSubDeviceInfo")
        val local_mid = deviceId.toLong().toString()
        var device: MainDevice? = null
        val myDevice = Business.getSubDevice(local_mid, addr)
        if (myDevice?.sid != sid.toLong().toString()) {
            return
        }
        Logger.logError("updateSubDeviceInfo", "subDevice: ${Gson().toJson(subDevice.toHashMap())}")

        // For these fields a null value keeps the current one, while the alerts below are always
        // replaced.
        myDevice.name = subDevice.getString("name") ?: myDevice.name
        myDevice.portDescribe = subDevice.getString("portDescribe") ?: myDevice.portDescribe
        myDevice.param = subDevice.getString("param") ?: myDevice.param
        myDevice.style = subDevice.getString("style") ?: myDevice.style
        myDevice.function = subDevice.getString("function") ?: myDevice.function

        myDevice.param = subDevice.getString("param") ?: myDevice.param

        myDevice.planJson = subDevice.getString("planJson") ?: myDevice.planJson

        val alersArray = subDevice.getArray("alerts")
        val newAlerts = ArrayList<WarningTextBean>()
        if (alersArray!=null){
            for (i in 0 until alersArray.size()){
                val alm = alersArray.getMap(i)
                val warnBean = WarningTextBean()
                warnBean.code = alm.getInt("code")
                warnBean.textPort = if (alm.isNull("port")) 0 else alm.getInt("port")
                warnBean.text = alm.getString("text") ?: ""
                newAlerts.add(warnBean)
            }
            myDevice.alerts = newAlerts

        }else{
            myDevice.alerts = ArrayList()
        }

        // Without a main device record nothing is saved or posted, even though the sub-device
        // object was already changed above.
        device = Business.getMainDevice(local_mid)
        if (device != null) {
            LocalDataStore.saveDevice(device)
            val msg = EventMsg()
            msg.mode = "multi"
            ViewUtilsKt.setActionAndPost(msg, Action.UPDATE_HOME_FRAGMENT, msg)
        }
    }

    /**
     * JS reaches this module through NativeModules under this name, so renaming it breaks every
     * caller.
     */
    override fun getName() = "DataModule"

    /**
     * Uploads the file at the given URI. On success, successCallback gets the resulting URL, and
     * on any failure failCallback is called with no arguments.
     */
    @ReactMethod
    fun uploadOssFile(
        businessCode: String,
        ext: String,
        path: String,
        successCallback: Callback,
        failCallback: Callback
    ) {
        val currentActivity = reactContext.currentActivity
        // Without a current activity the method returns silently, and neither callback is invoked.
        if (currentActivity != null) {
            currentActivity.runOnUiThread {
                // The activity is read again inside the UI block: either React Native screen
                // (RnActivity or SmartRnActivity, which this module also serves).
                val appCompatActivity = reactContext.currentActivity as BaseRnActivity
                // Both the upload handler and the error wrapper share onFail, so either failure
                // path reaches failCallback.
                val onSuccess: (String) -> Unit = { url -> successCallback.invoke(url) }
                val onFail: (Throwable) -> Unit = { failCallback.invoke() }
                val uri = Uri.parse(path)
                // The content URI is resolved to a file path before the upload request.
                val pathFromUri = FileUtils.getPathFromUri(appCompatActivity, uri)
                Logger.logError(
                    OssUploadHelper.tag,
                    "uri:" + uri.path + ", filePath:" + pathFromUri
                )
                val gson = Gson()
                // First a storage file name is requested. The request is tied to the activity's
                // lifecycle, so it is disposed on ON_DESTROY. AliUploadHandler then receives the
                // name and uploads pathFromUri.
                OssUploadHelper.requestOssFileName(
                    DeviceNavigator.autoDispose<Any>(
                        AndroidLifecycleScopeProvider.from(appCompatActivity, Lifecycle.Event.ON_DESTROY)
                    ),
                    ext,
                    businessCode,
                    AliUploadHandler(gson, pathFromUri, onSuccess, onFail, appCompatActivity),
                    ThrowableCallbackWrapper(onFail)
                )
            }
        }
    }
}
