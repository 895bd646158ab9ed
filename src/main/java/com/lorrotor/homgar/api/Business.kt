package com.lorrotor.homgar.api

import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings
import com.google.gson.Gson
import com.lorrotor.homgar.api.http.request.DeleteRelation
import com.lorrotor.homgar.api.http.request.DeleteSubDeviceInfo
import com.lorrotor.homgar.api.http.request.DeleteSubRequest
import com.lorrotor.homgar.api.http.request.SubscribeDevice
import com.lorrotor.homgar.api.http.response.SmartIrrPlanTypeResponse
import com.lorrotor.homgar.api.http.response.SmartSceneQueryResponse
import com.lorrotor.homgar.bean.AddWiredDeviceResult
import com.lorrotor.homgar.bean.Country
import com.lorrotor.homgar.bean.DevicePanel
import com.lorrotor.homgar.bean.DeviceStatus
import com.lorrotor.homgar.bean.Home
import com.lorrotor.homgar.bean.InviteHomeBean
import com.lorrotor.homgar.bean.IotInitStatus
import com.lorrotor.homgar.bean.LanguageBean
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.bean.RecDeviceStatus
import com.lorrotor.homgar.bean.ModuleBean
import com.lorrotor.homgar.bean.Room
import com.lorrotor.homgar.bean.SubDevice
import com.lorrotor.homgar.bean.UnreadFeedbackBean
import com.lorrotor.homgar.bean.UrlData
import com.lorrotor.homgar.bean.User
import com.lorrotor.homgar.constant.ProductModel
import com.lorrotor.homgar.utils.GlobalModelUtils
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.utils.SensorDirectConnUtils
import app.devicedata.SubDeviceInfo
import java.net.URLEncoder
import org.greenrobot.eventbus.EventBus
import java.security.MessageDigest

/**
 * The app-wide session and settings: token, user, current home and its devices and status, the
 * language and region choices, and the server and web-page addresses. Values that outlive a run
 * are kept in the app's default SharedPreferences file under the keys named here.
 */
object Business {

    private const val PREF_TOKEN = "token"
    private const val PREF_REFRESH_TOKEN = "refresh_token"
    private const val PREF_EXPIRES = "expires"
    private const val PREF_UID = "uid"
    private const val PREF_LANGUAGE = "language"
    private const val PREF_LANGUAGE_BEAN = "language_bean"
    private const val PREF_LAST_ACCOUNT = "last_account"
    private const val PREF_LAST_AREA_CODE = "last_area_code"
    private const val PREF_LOGIN_ISO = "login_iso"
    private const val PREF_ISO_CODE = "iso_code"
    private const val PREF_COUNTRY = "country"
    private const val PREF_PLATFORM = "platform"
    private const val PREF_FIRST_TIME_OPEN = "first_time_open"
    private const val PREF_PUSH_ID = "push_id"
    private const val PREF_DEVICE_ID = "device_id"
    private const val PREF_LOGIN = "is_login"

    /** Platform choices offered by the app configuration screen. */
    const val PLATFORM_FORMAL = 0
    const val PLATFORM_TEST = 1
    const val PLATFORM_DEV = 2

    /** Minimum seconds between two operations of one device, and between two signal queries. */
    private const val OPERATE_INTERVAL_SECONDS = 3L
    private const val RSSI_INTERVAL_SECONDS = 30L

    private var preferences: SharedPreferences? = null
    private val gson = Gson()

    // ---- server ------------------------------------------------------------------------------

    /** Scheme of the cloud API, setting `homgar.api.type`. */
    val API_TYPE: String
        get() = System.getProperty("homgar.api.type", "https://")!!

    /** Host of the cloud API, setting `homgar.host.name`. */
    val HOST_NAME: String
        get() = System.getProperty("homgar.host.name", "127.0.0.1")!!

    /** Port of the cloud API, setting `homgar.host.port`. */
    val HOST_PORT: String
        get() = System.getProperty("homgar.host.port", if (API_TYPE.startsWith("https")) "443" else "80")!!

    /** Base address of the API; Retrofit paths are appended to it. */
    val baseUrl: String
        get() = "$API_TYPE$HOST_NAME:$HOST_PORT/"

    /** Images named by relative path (backgrounds, module styles) are served under this address. */
    val IMAGE_URL: String
        get() = baseUrl

    /** Web pages (agreement, privacy, guides, feedback) are served under this address. */
    val commonUrl: String
        get() = "${baseUrl}h5/"

    /** Prefix of the preferences that belong to one server area ("cn" or "oversea"). */
    val SHARE_AREA: String
        get() = if (loginIso == "CN") "cn" else "oversea"

    /** Prefix of the preferences that belong to one platform and area. */
    val SHARE_TARGET: String
        get() = when (platform) {
            PLATFORM_TEST -> "${SHARE_AREA}_test"
            PLATFORM_DEV -> "${SHARE_AREA}_dev"
            else -> SHARE_AREA
        }

    /** Area code sent to the server: "1" for the Chinese mainland servers, "3" for the others. */
    val areaUrlCode: String
        get() = if (loginIso == "CN") "1" else "3"

    private fun pageUrl(page: String, vararg params: Pair<String, String>): String {
        val query = StringBuilder("lang=").append(encode(language))
            .append("&area=").append(areaUrlCode)
        for ((key, value) in params) {
            query.append('&').append(key).append('=').append(encode(value))
        }
        return "$commonUrl$page?$query"
    }

    private fun encode(value: String): String = URLEncoder.encode(value, "UTF-8")

    fun getPrivacyUrl(): String = pageUrl("privacy")

    fun getAgreementUrl(): String = pageUrl("agreement")

    fun getQuickGuide(): String = pageUrl("quickGuide")

    fun getProductUrl(): String = pageUrl("product")

    fun getSmartSpeakerGuide(articleId: String?): String =
        if (articleId.isNullOrEmpty()) "" else pageUrl("article", "id" to articleId)

    val faqUrl: String
        get() = pageUrl("faq")

    val feedBackUrl: String
        get() = pageUrl("feedback", "token" to mToken)

    val createFeedBackUrl: String
        get() = pageUrl("feedback/create", "token" to mToken)

    val articleWifiSet: String
        get() = pageUrl("article/wifiSet")

    /** Chart page of one device record series. */
    fun getRecordUrl(
        type: String, mid: String?, addr: Int, port: Int, echartType: String, recordParams: String?
    ): String {
        if (mid.isNullOrEmpty()) return ""
        return pageUrl(
            "record",
            "type" to type.toString(), "mid" to mid, "addr" to addr.toString(),
            "port" to port.toString(), "echartType" to echartType.toString(),
            "params" to (recordParams ?: ""), "token" to mToken,
            "hid" to (mHome?.hid ?: ""), "timeDiff" to apiTimeDiff.toString()
        )
    }

    /** Chart page of several series, each described by one UrlData. */
    fun getNewRecordUrl(urlDataList: List<UrlData>?): String {
        if (urlDataList.isNullOrEmpty()) return ""
        return pageUrl(
            "newRecord", "data" to gson.toJson(urlDataList), "token" to mToken,
            "hid" to (mHome?.hid ?: ""), "timeDiff" to apiTimeDiff.toString()
        )
    }

    /** Signature of a weather query: SHA-1 over the sorted token, timestamp and nonce. */
    fun getWeatherSignature(timestamp: String, nonce: String): String {
        val parts = listOf(mToken, timestamp, nonce).sorted()
        val digest = MessageDigest.getInstance("SHA-1").digest(parts.joinToString("").toByteArray())
        return digest.joinToString("") { "%02x".format(it) }
    }

    // ---- session -----------------------------------------------------------------------------

    var mToken: String = ""
        set(value) {
            field = value
            save(PREF_TOKEN, value)
        }

    var mRefreshToken: String = ""
        set(value) {
            field = value
            save(PREF_REFRESH_TOKEN, value)
        }

    /** Server time, in seconds, at which mToken expires. */
    var mExpires: Long = 0
        set(value) {
            field = value
            save(PREF_EXPIRES, value)
        }

    fun getToken(): String = mToken

    var mUser: User? = null

    @get:JvmName("uidValue")
    @set:JvmName("uidValue")
    var UID: String = ""
        set(value) {
            field = value
            save(PREF_UID, value)
        }

    fun getUID(): String = UID

    val uid: String
        get() = UID

    fun getAccountId(): String = UID

    @get:JvmName("isLoginValue")
    @set:JvmName("isLoginValue")
    var isLogin: Boolean = false
        set(value) {
            field = value
            save(PREF_LOGIN, value)
        }

    fun isLogin(): Boolean = isLogin

    fun setLogin(login: Boolean) {
        isLogin = login
    }

    var lastAccount: String = ""
        set(value) {
            field = value
            save(PREF_LAST_ACCOUNT, value)
        }

    @get:JvmName("displayAccountValue")
    val displayAccount: String
        get() {
            val user = mUser
            val email = user?.email
            if (!email.isNullOrEmpty()) return email
            val phone = user?.phone
            if (!phone.isNullOrEmpty()) return phone
            return lastAccount
        }

    fun getDisplayAccount(): String = displayAccount

    var pushId: String = ""
        private set

    fun setPushId(id: String?) {
        pushId = id ?: ""
        save(PREF_PUSH_ID, pushId)
    }

    /** An id of this installation, sent with login and register. */
    var deviceId: String = ""
        private set

    @get:JvmName("platformValue")
    @set:JvmName("platformValue")
    var platform: Int = PLATFORM_FORMAL
        set(value) {
            field = value
            save(PREF_PLATFORM, value)
        }

    fun getPlatform(): Int = platform

    fun setPlatform(value: Int) {
        platform = value
    }

    @get:JvmName("firstTimeOpenValue")
    @set:JvmName("firstTimeOpenValue")
    var firstTimeOpen: Boolean = true
        set(value) {
            field = value
            save(PREF_FIRST_TIME_OPEN, value)
        }

    fun setFirstTimeOpen(value: Boolean) {
        firstTimeOpen = value
    }

    var hasUpgrade: Boolean = false
    var createOnlyHome: Boolean = false
    var isMaintenanceDialog: Boolean = false
    var isShowLogOutDialog: Boolean = false
    var noticeMsg: EventMsg? = null

    @get:JvmName("isApModeValue")
    @set:JvmName("isApModeValue")
    var isApMode: Boolean = false

    fun isApMode(): Boolean = isApMode

    fun setApMode(value: Boolean) {
        isApMode = value
    }

    /** Connectivity as a NetWorkState name ("WIFI", "GPRS", "NONE"). */
    @get:JvmName("networkStateValue")
    @set:JvmName("networkStateValue")
    var networkState: String = "NONE"

    fun getNetworkState(): String = networkState

    fun setNetworkState(state: String) {
        networkState = state
    }

    /** Server time minus local time, in seconds; assigning a server timestamp stores the difference. */
    @get:JvmName("apiTimeDiffValue")
    @set:JvmName("apiTimeDiffValue")
    var apiTimeDiff: Long = 0
        set(value) {
            field = value - System.currentTimeMillis() / 1000
        }

    fun getApiTimeDiff(): Long = apiTimeDiff

    /** Last server timestamp, in seconds, that a response carried. */
    var localTimeErr: Long = 0

    /** Width of the window, in pixels, read when the app starts. */
    var layoutWidth: Int = 0

    /** Append position of the log upload in progress. */
    var nextPosition: Long = 0

    /** The log upload continues from files named at or after this one. */
    @get:JvmName("fileNameValue")
    @set:JvmName("fileNameValue")
    var fileName: String = ""

    fun getFileName(): String = fileName

    fun setFileName(name: String) {
        fileName = name
    }

    var initIot: IotInitStatus = IotInitStatus()

    val sensorDirectConnUtils = SensorDirectConnUtils()

    // ---- language and region ----------------------------------------------------------------

    @get:JvmName("languageValue")
    @set:JvmName("languageValue")
    var language: String = ""
        set(value) {
            field = value
            save(PREF_LANGUAGE, value)
        }

    fun getLanguage(): String = language

    @get:JvmName("languageBeanValue")
    @set:JvmName("languageBeanValue")
    var languageBean: LanguageBean = LanguageBean()
        set(value) {
            field = value
            language = value.code
            save(PREF_LANGUAGE_BEAN, gson.toJson(value))
        }

    fun getLanguageBean(): LanguageBean = languageBean

    @get:JvmName("lastAreaCodeValue")
    @set:JvmName("lastAreaCodeValue")
    var lastAreaCode: String = ""
        set(value) {
            field = value
            save(PREF_LAST_AREA_CODE, value)
        }

    fun getLastAreaCode(): String = lastAreaCode

    fun setLastAreaCode(code: String?) {
        lastAreaCode = code ?: ""
    }

    @get:JvmName("loginIsoValue")
    @set:JvmName("loginIsoValue")
    var loginIso: String = ""
        set(value) {
            field = value
            save(PREF_LOGIN_ISO, value)
        }

    fun getLoginIso(): String = loginIso

    fun setLoginIso(iso: String?) {
        loginIso = iso ?: ""
    }

    @get:JvmName("isoCodeValue")
    @set:JvmName("isoCodeValue")
    var isoCode: String = ""
        set(value) {
            field = value
            save(PREF_ISO_CODE, value)
        }

    fun getIsoCode(): String = isoCode

    @get:JvmName("countryValue")
    @set:JvmName("countryValue")
    var country: Country = Country()
        set(value) {
            field = value
            save(PREF_COUNTRY, gson.toJson(value))
        }

    fun getCountry(): Country = country

    fun setCountry(value: Country?) {
        if (value != null) country = value
    }

    // ---- homes -------------------------------------------------------------------------------

    /** The home shown on the main screens. */
    @get:JvmName("mHomeValue")
    @set:JvmName("mHomeValue")
    var mHome: Home? = null

    fun getMHome(): Home? = mHome

    fun setMHome(home: Home?) {
        mHome = home
    }

    /** The home being edited on the settings screens. */
    var mSettingHome: Home? = null

    /** Devices of mSettingHome while it is edited. */
    var mSettingsDevices: ArrayList<MainDevice> = ArrayList()

    var homeList: ArrayList<Home> = ArrayList()
    var inviteHomeList: ArrayList<InviteHomeBean> = ArrayList()
    var unReadFeedbackList: ArrayList<UnreadFeedbackBean> = ArrayList()
    var sceneList: ArrayList<SmartSceneQueryResponse> = ArrayList()
    @get:JvmName("planTypeListValue")
    @set:JvmName("planTypeListValue")
    var planTypeList: ArrayList<SmartIrrPlanTypeResponse> = ArrayList()

    fun getPlanTypeList(): ArrayList<SmartIrrPlanTypeResponse> = planTypeList

    @get:JvmName("homeIdValue")
    val homeId: String
        get() = mHome?.hid ?: ""

    @get:JvmName("homeIdAlias")
    val HomeId: String
        get() = homeId

    fun getHomeId(): String = homeId

    /** The current home, which the callers need to exist. */
    val currentHome: Home
        get() = mHome ?: throw IllegalStateException("no current home")

    /**
     * The home with this id from homeList; a home the list does not hold yet (one just joined) comes
     * with version -1, so that the caller loads it from the server; no id gives the current home.
     */
    fun getCurrentHome(hid: String?): Home =
        homeList.firstOrNull { it.hid == hid } ?: if (hid.isNullOrEmpty()) currentHome else Home().apply { this.hid = hid; homeVersion = -1L }

    fun getHome(hid: String?): Home? = homeList.firstOrNull { it.hid == hid }

    /** Replaces the entry of homeList with the same id by this home, or adds it. */
    fun updateHomeList(home: Home) {
        val index = homeList.indexOfFirst { it.hid == home.hid }
        if (index >= 0) homeList[index] = home else homeList.add(home)
    }

    fun deleteHome(hid: String?) {
        homeList.removeAll { it.hid == hid }
        if (mHome?.hid == hid) {
            mHome = homeList.firstOrNull()
            deviceList = ArrayList()
            synchronized(statusList) { statusList.clear() }
        }
    }

    /** A home changed by a push message: its name and version are taken over. */
    fun updateHomeByPush(hid: String?, name: String?, version: Long) {
        for (home in homeList) {
            if (home.hid == hid) {
                if (name != null) home.homeName = name
                home.homeVersion = version
            }
        }
        val current = mHome
        if (current != null && current.hid == hid) {
            if (name != null) current.homeName = name
            current.homeVersion = version
        }
    }

    fun updateCurrentHomeParamVer(homeVersion: Long?) {
        val home = mHome ?: return
        home.homeVersion = homeVersion
        homeList.firstOrNull { it.hid == home.hid }?.homeVersion = homeVersion
    }

    private fun homeRights(): Home? = mHome

    fun getHomeOwner(): Int = homeRights()?.owner ?: 0
    fun getOwnerFlag(): Int = homeRights()?.owner ?: 0
    fun isAdmin(): Int = homeRights()?.owner ?: 0
    fun getPermission(): Int = homeRights()?.owner ?: 0
    fun getRightCode(): Int = homeRights()?.rightCode ?: 0
    fun getAdminFlag(): Int = homeRights()?.rightCode ?: 0
    fun isManager(): Int = homeRights()?.rightCode ?: 0
    fun getShareLevel(): Int = homeRights()?.rightCode ?: 0

    // ---- devices -----------------------------------------------------------------------------

    /** Main devices of the current home, each with its sub devices. */
    @get:JvmName("deviceListValue")
    @set:JvmName("deviceListValue")
    var deviceList: ArrayList<MainDevice> = ArrayList()

    fun getDeviceList(): ArrayList<MainDevice> = deviceList

    fun setDeviceList(list: ArrayList<MainDevice>) {
        deviceList = list
    }

    /** Status of each main device of the current home. */
    val statusList: ArrayList<DeviceStatus> = ArrayList()

    /** Wired devices found while adding, by device id. */
    val addWiredDeviceMap: HashMap<String, AddWiredDeviceResult> = HashMap()

    val enabledMainDeviceList: ArrayList<MainDevice>
        get() = ArrayList(deviceList.filter { it.enabled != 0 })

    fun getMainDevice(mid: String?): MainDevice? = deviceList.firstOrNull { it.mid == mid }

    fun getMainDeviceBean(list: List<MainDevice>?, mid: String?): MainDevice? =
        list?.firstOrNull { it.mid == mid }

    fun getMainDeviceByDid(did: String?): MainDevice? = deviceList.firstOrNull { it.did == did }

    fun getMainDeviceByIotId(iotId: String?): MainDevice? = deviceList.firstOrNull { it.iotId == iotId }

    fun getSubDevice(mid: String?, addr: Int?): SubDevice? =
        getMainDevice(mid)?.subDevices?.firstOrNull { it.addr == addr }

    /** The same lookup with the address as text (the React Native modules pass it so). */
    fun getSubDevice(mid: String?, addr: String?): SubDevice? = getSubDevice(mid, addr?.trim()?.toIntOrNull())

    fun getSubDeviceByDID(mid: String?, did: String?): SubDevice? =
        getMainDevice(mid)?.subDevices?.firstOrNull { it.did == did }

    fun getSubDeviceDID(mid: String?, addr: Int): String = getSubDevice(mid, addr)?.did ?: ""

    /** A sub device found by its own did in any main device. */
    fun getBleSubDevice(did: String?): SubDevice? {
        for (main in deviceList) {
            main.subDevices?.firstOrNull { it.did == did }?.let { return it }
        }
        return null
    }

    fun updateMainDevice(device: MainDevice) {
        val index = deviceList.indexOfFirst { it.mid == device.mid }
        if (index >= 0) deviceList[index] = device else deviceList.add(device)
    }

    fun deleteMainDevice(mid: String?) {
        deviceList.removeAll { it.mid == mid }
    }

    fun isBleDevice(pcode: Int?, modelCode: Int?): Boolean =
        ProductModel.isBleModel(modelCode ?: 0) || pcode == ProductModel.BLE_CONTROLLER.pCode

    fun isBleSensor(pcode: Int?, modelCode: Int?): Boolean =
        ProductModel.isBleModel(modelCode ?: 0) && pcode != ProductModel.BLE_CONTROLLER.pCode

    fun isTiDevice(modelCode: Int?): Boolean =
        modelCode == ProductModel.DP_CONTROLLER.modelCode || modelCode == ProductModel.DP_CONTROLLER_2.modelCode ||
            modelCode == ProductModel.DP_CONTROLLER_PRO.modelCode

    /** A device whose status comes as dp entries, told by its model having a dp list. */
    fun isNormalDpDevice(pcode: Int?, modelCode: Int?): Boolean {
        val model = com.lorrotor.homgar.utils.GlobalModelUtils.findModelByModelCode(modelCode ?: return false) ?: return false
        return model.pCode == pcode && !model.dpList.isNullOrEmpty()
    }

    fun getFlowMeter(mainDevice: MainDevice): ArrayList<SubDevice> =
        ArrayList(mainDevice.subDevices?.filter { it.pcode == ProductModel.FLOW_METER.pCode } ?: emptyList())

    /** Sensors of a main device that may be bound as soil sensors; with includeNone the caller lists a "none" entry. */
    fun getWeatherSensor(mainDevice: MainDevice, includeNone: Int): ArrayList<SubDevice> =
        ArrayList(mainDevice.subDevices?.filter { isSoilSensor(it) } ?: emptyList())

    /** Soil sensors not bound to another controller port than the one at addr. */
    fun getUnbindByOtherSensors(mainDevice: MainDevice, addr: Int?, includeNone: Int): ArrayList<SubDevice> {
        val bound = HashSet<Int>()
        for (sub in mainDevice.subDevices ?: emptyList<SubDevice>()) {
            if (sub.addr == addr) continue
            val soil = com.lorrotor.homgar.bean.PumpParam.getPumpParam(sub.param)?.soilDevice ?: 0
            if (soil != 0) bound.add(soil)
        }
        return ArrayList(getWeatherSensor(mainDevice, includeNone).filter { it.addr !in bound })
    }

    fun getControllerBoundSoilSensor(mainDevice: MainDevice, includeNone: Int): ArrayList<SubDevice> =
        getWeatherSensor(mainDevice, includeNone)

    /** The controllers of a main device whose parameter links the sensor at addr. */
    fun getControllerByLinked(mainDevice: MainDevice?, addr: Int?): ArrayList<SubDevice> {
        val controllers = ArrayList<SubDevice>()
        for (sub in mainDevice?.subDevices ?: return controllers) {
            if (sub.addr == addr) continue
            val soil = com.lorrotor.homgar.bean.PumpParam.getPumpParam(sub.param)?.soilDevice ?: 0
            if (soil != 0 && soil == addr) controllers.add(sub)
        }
        return controllers
    }

    private fun isSoilSensor(sub: SubDevice): Boolean =
        sub.pcode == ProductModel.SOIL_SENSOR.pCode || sub.pcode == ProductModel.SECOND_SOIL_SENSOR.pCode

    private fun weatherModules(mid: String?, pCodes: Set<Int>): ArrayList<ModuleBean> {
        val list = ArrayList<ModuleBean>()
        for (sub in getMainDevice(mid)?.subDevices ?: return list) {
            if (sub.pcode in pCodes) {
                list.add(ModuleBean(MID = mid ?: "", addr = sub.addr, pCode = sub.pcode, param = sub.param,
                    panel = subPanel(getMainDevice(mid)!!, sub, 1)))
            }
        }
        return list
    }

    private val sensorPCodes: Set<Int>
        get() = setOf(
            ProductModel.OUTDOOR_SENSOR.pCode, ProductModel.INDOOR_SENSOR.pCode,
            ProductModel.SOIL_SENSOR.pCode, ProductModel.RAIN_GAUGE.pCode,
            ProductModel.WEATHER_SENSOR.pCode, ProductModel.TEMP_HUMIDITY_SENSOR.pCode,
            ProductModel.FLOW_METER.pCode
        )

    fun getWeatherModules(mid: String?): ArrayList<ModuleBean> = weatherModules(mid, sensorPCodes)
    fun getV2WeatherModules(mid: String?): ArrayList<ModuleBean> = weatherModules(mid, sensorPCodes)
    fun getV13WeatherModules(mid: String?): ArrayList<ModuleBean> = weatherModules(mid, sensorPCodes)

    fun getV2WeatherControllers(mid: String?): ArrayList<ModuleBean> {
        val list = ArrayList<ModuleBean>()
        val main = getMainDevice(mid) ?: return list
        for (sub in main.subDevices ?: return list) {
            if (sub.pcode !in sensorPCodes) {
                list.add(ModuleBean(MID = mid ?: "", addr = sub.addr, pCode = sub.pcode, param = sub.param,
                    panel = subPanel(main, sub, 1)))
            }
        }
        return list
    }

    /**
     * The delete request of a sub device: the sub devices whose parameter links its address get
     * that link cleared, and are listed in updateList.
     */
    fun getSubDeviceDeleteSubRequest(hid: String?, mid: String, sid: String?, addr: Int, deleteType: Int): DeleteSubDeviceInfo? {
        val main = getMainDevice(mid) ?: return null
        val target = main.subDevices?.firstOrNull { it.sid == sid || it.addr == addr } ?: return null
        val relations = ArrayList<DeleteRelation>()
        val changed = ArrayList<SubDevice>()
        for (sub in main.subDevices ?: emptyList<SubDevice>()) {
            if (sub === target) continue
            val pumpParam = com.lorrotor.homgar.bean.PumpParam.getPumpParam(sub.param) ?: continue
            if (pumpParam.soilDevice == target.addr) {
                pumpParam.soilDevice = 0
                sub.param = pumpParam.getParam()
                relations.add(DeleteRelation(sub.param, sub.sid, sub.style ?: ""))
                changed.add(sub)
            }
        }
        return DeleteSubDeviceInfo(DeleteSubRequest(mid, target.sid, if (deleteType == 0) relations else null), changed)
    }

    // ---- panels ------------------------------------------------------------------------------

    private fun mainPanel(device: MainDevice): DevicePanel = DevicePanel(
        device.mid, device.name, device.portDescribe, 0, 0, device.modelCode, device.model,
        device.pcode, device.softVer ?: "", getMainStatusParam(device.mid), getMainStatusTimestamp(device.mid)
    )

    // The id is MID_addr, and MID_addr_port for a sub device of more than one port, as the panels split it.
    private fun subPanel(main: MainDevice, sub: SubDevice, port: Int): DevicePanel = DevicePanel(
        "${main.mid}_${sub.addr}" + if ((sub.portNumber ?: 1) > 1) "_$port" else "", sub.name ?: "", sub.portDescribe, sub.addr, port, sub.modelCode, sub.model,
        sub.pcode, sub.softVer ?: "", getSubDevicePortStatusParam(main.mid, sub.addr, port),
        getSubDeviceStatusTimestamp(main.mid, sub.addr)
    )

    /** Panels of a main device: one for itself and one for each port of each sub device. */
    private fun panelsOf(device: MainDevice, withMain: Boolean): ArrayList<DevicePanel> {
        val panels = ArrayList<DevicePanel>()
        if (withMain) panels.add(mainPanel(device))
        for (sub in device.subDevices ?: emptyList<SubDevice>()) {
            val ports = sub.portNumber ?: 1
            for (port in 1..maxOf(1, ports)) panels.add(subPanel(device, sub, port))
        }
        return panels
    }

    fun getMainDevicePanel(list: List<MainDevice>?, mid: String?): DevicePanel? =
        list?.firstOrNull { it.mid == mid }?.let { mainPanel(it) }

    fun getMainDevicePanel(list: List<MainDevice>?, mid: String?, type: Int): DevicePanel? =
        getMainDevicePanel(list, mid)

    fun getSubDevicePanel(list: List<MainDevice>?, mid: String?, addr: Int?, port: Int?, type: Int): DevicePanel? {
        val main = list?.firstOrNull { it.mid == mid } ?: return null
        val sub = main.subDevices?.firstOrNull { it.addr == addr } ?: return null
        return subPanel(main, sub, port ?: 1)
    }

    fun getSubDevicePanelsByMID(mid: String?): ArrayList<DevicePanel> {
        val main = getMainDevice(mid) ?: return ArrayList()
        return panelsOf(main, false)
    }

    /**
     * Panels of all devices: type 0 lists every port panel, 1 one panel per device; withMain adds
     * the main devices; onlyEnabled leaves out disabled main devices. A Wi-Fi main device's own
     * part (its model's defaultSubDevice) is shown by the main device's card, not by one of its own.
     */
    fun getAllDevicePanels(
        list: List<MainDevice>?, type: Int, withMain: Boolean, onlyEnabled: Boolean = false
    ): ArrayList<DevicePanel> {
        val panels = ArrayList<DevicePanel>()
        for (device in list ?: emptyList()) {
            if (onlyEnabled && device.enabled == 0) continue
            val ownParts = GlobalModelUtils.findModelByModelCode(device.modelCode)?.defaultSubDevice?.map { it.addr } ?: emptyList()
            if (type == 0) {
                panels.addAll(panelsOf(device, withMain).filter { it.addr !in ownParts })
            } else {
                if (withMain) panels.add(mainPanel(device))
                for (sub in device.subDevices ?: emptyList<SubDevice>()) if (sub.addr !in ownParts) panels.add(subPanel(device, sub, 1))
            }
        }
        return panels
    }

    val allInfoPanels: ArrayList<DevicePanel>
        get() = getAllDevicePanels(deviceList, 0, true)

    /** The room of the home whose device list holds this panel id. */
    fun getPanelRoom(panelId: String?, rooms: List<Room>?): Room? =
        rooms?.firstOrNull { room -> room.getDeviceIds().any { idOf(it) == panelId } }

    private fun idOf(bean: Room.IDBean): String = when (bean.type) {
        Room.IDBean.TYPE_MAIN_DEVICE -> bean.MID
        Room.IDBean.TYPE_SUB_PORT -> "${bean.MID}#${bean.sid}#${bean.port}"
        else -> "${bean.MID}#${bean.sid}"
    }

    fun getRoomDevicePanels(list: List<MainDevice>?, room: Room, type: Int): ArrayList<DevicePanel> {
        val ids = room.getDeviceIds().map { idOf(it) }.toSet()
        return ArrayList(getAllDevicePanels(list, type, true).filter { it.newId in ids })
    }

    fun getUnassignedDevicePanels(list: List<MainDevice>?, rooms: List<Room>?, type: Int): ArrayList<DevicePanel> {
        val ids = HashSet<String>()
        for (room in rooms ?: emptyList()) room.getDeviceIds().forEach { ids.add(idOf(it)) }
        return ArrayList(getAllDevicePanels(list, type, true).filter { it.newId !in ids })
    }

    private fun deviceBeans(panels: List<DevicePanel>): ArrayList<SubDeviceInfo> {
        val beans = ArrayList<SubDeviceInfo>()
        for (panel in panels) {
            beans.add(
                SubDeviceInfo(
                    panel.ID.split("_")[0], panel.addr, panel.addr.toString(), panel.pCode, panel.model, panel.modelCode,
                    panel.name, panel.desc ?: "", panel.newId, panel.statusParam, arrayListOf(panel)
                )
            )
        }
        return beans
    }

    @get:JvmName("allDeviceBeansValue")
    val allDeviceBeans: ArrayList<SubDeviceInfo>
        get() = deviceBeans(getAllDevicePanels(deviceList, 1, true))

    fun getAllDeviceBeans(): ArrayList<SubDeviceInfo> = allDeviceBeans

    /** Device beans of the sub device panels of one main device. */
    fun getAllSubDeviceBeansByMid(mid: String?): ArrayList<SubDeviceInfo> {
        val main = getMainDevice(mid) ?: return ArrayList()
        return deviceBeans(panelsOf(main, false))
    }

    fun getRoomDeviceBeans(room: Room): ArrayList<SubDeviceInfo> =
        deviceBeans(getRoomDevicePanels(deviceList, room, 1))

    fun getUnassignedDeviceBeans(rooms: List<Room>?): ArrayList<SubDeviceInfo> =
        deviceBeans(getUnassignedDevicePanels(deviceList, rooms, 1))

    fun getLinkedControllerPanel(mainDevice: MainDevice, type: Int): ArrayList<DevicePanel> =
        ArrayList(panelsOf(mainDevice, false).filter { it.pCode !in sensorPCodes })

    fun getLinkedSensorPanel(mainDevice: MainDevice, type: Int): ArrayList<DevicePanel> =
        ArrayList(panelsOf(mainDevice, false).filter { it.pCode in sensorPCodes })

    // ---- status ------------------------------------------------------------------------------

    fun getMainStatus(mid: String?): DeviceStatus? = synchronized(statusList) {
        statusList.firstOrNull { it.MID == mid }
    }

    fun addMainDeviceStatus(status: DeviceStatus) = synchronized(statusList) {
        val index = statusList.indexOfFirst { it.MID == status.MID }
        if (index >= 0) statusList[index] = status else statusList.add(status)
    }

    /** Merges a status report from the IoT link into the stored status of its main device. */
    fun updateStatusList(report: RecDeviceStatus) {
        val status = getMainStatus(report.mid) ?: return
        status.timeDiff = report.timeDiff
        status.updateValue(report)
    }

    fun deleteStatus(mid: String?) = synchronized(statusList) {
        statusList.removeAll { it.MID == mid }
    }

    /** Takes a newer status timestamp of a main device; false when nothing is stored for it. */
    fun updateMainDeviceStatus(did: String?, mid: String?, timestamp: Long): Boolean {
        val status = getMainStatus(mid) ?: getMainDeviceByDid(did)?.let { getMainStatus(it.mid) } ?: return false
        if (status.timeStamp < timestamp) status.timeStamp = timestamp
        return true
    }

    fun getMainStatusParam(mid: String?): String = getMainStatus(mid)?.state ?: ""

    fun getMainStatusTimestamp(mid: String?): Long = getMainStatus(mid)?.timeStamp ?: 0L

    fun getMainConnectedState(mid: String?): String = getMainStatus(mid)?.connected ?: ""

    fun getSubDeviceStatusParam(mid: String?, addr: Int): String = getMainStatus(mid)?.getParam(addr) ?: ""

    fun getSubDeviceStatusTimestamp(mid: String?, addr: Int): Long = getMainStatus(mid)?.getParamTime(addr) ?: 0L

    fun getSubDeviceStatusTimeDiff(mid: String?, addr: Int): Long = getMainStatus(mid)?.getParamTimeDiff(addr) ?: 0L

    /** Status of one port: the "|"-separated part of the sub device's status, or all of it for port 1 of one. */
    fun getSubDevicePortStatusParam(mid: String?, addr: Int, port: Int): String {
        val param = getSubDeviceStatusParam(mid, addr)
        val ports = param.split("|")
        return if (ports.size >= port && port > 0) ports[port - 1] else param
    }

    fun setSubDeviceStatus(mid: String, addr: Int, status: String?, timeDiff: Long) {
        statusFor(mid).setSubDeviceStatus(addr, status ?: "", timeDiff)
    }

    fun setSubDevicePortStatus(mid: String, addr: Int, port: Int, status: String?, timestamp: Long, timeDiff: Long) {
        val deviceStatus = statusFor(mid)
        if (timestamp > deviceStatus.timeStamp) deviceStatus.timeStamp = timestamp
        deviceStatus.setParamByAddrPort(addr, port, status ?: "", timeDiff)
    }

    private fun statusFor(mid: String): DeviceStatus = synchronized(statusList) {
        statusList.firstOrNull { it.MID == mid } ?: DeviceStatus().also {
            it.MID = mid
            statusList.add(it)
        }
    }

    /** The devices whose status AliMqttService was last told to subscribe. */
    private var subscribedDevices = arrayOf<SubscribeDevice>()

    /**
     * Gives each sub device its main device's mid, and hands the current home's enabled main
     * devices to AliMqttService's status subscription (SUBSCRIBE_DEVICE_STATUS, sticky, as the
     * service may start later), with the devices no longer listed to unsubscribe.
     */
    fun setSubInfo() {
        for (main in deviceList) {
            for (sub in main.subDevices ?: continue) {
                if (sub.mid.isNullOrEmpty()) sub.mid = main.mid
            }
        }
        val subscribe = enabledMainDeviceList.map { SubscribeDevice(it.deviceName, it.mid, it.productKey) }.toTypedArray()
        val msg = EventMsg()
        msg.mode = "single"
        msg.target = "AliMqttService"
        msg.action = Action.SUBSCRIBE_DEVICE_STATUS
        msg.data1 = subscribe
        msg.data2 = subscribedDevices.filter { old -> subscribe.none { it.mid == old.mid } }.toTypedArray()
        subscribedDevices = subscribe
        EventBus.getDefault().postSticky(msg)
    }

    // ---- operation throttling ----------------------------------------------------------------

    private val lastOperateTime = HashMap<String, Long>()

    private fun operateKey(mid: String, sid: String?) = "$mid-${sid ?: ""}"

    fun setLastOperateTime(mid: String, sid: String?) {
        lastOperateTime[operateKey(mid, sid)] = System.currentTimeMillis() / 1000
    }

    fun clearLastOperateTime(mid: String, sid: String?) {
        lastOperateTime.remove(operateKey(mid, sid))
    }

    fun canOperateDevice(mid: String, sid: String?): Boolean {
        val last = lastOperateTime[operateKey(mid, sid)] ?: return true
        return System.currentTimeMillis() / 1000 - last >= OPERATE_INTERVAL_SECONDS
    }

    /** A signal query may run again once RSSI_INTERVAL_SECONDS have passed since lastTime (seconds). */
    fun canOperateRssi(lastTime: Long): Boolean =
        System.currentTimeMillis() / 1000 - lastTime >= RSSI_INTERVAL_SECONDS

    // ---- start and exit ----------------------------------------------------------------------

    /** Reads what the last run kept. */
    fun init(context: Context) {
        val prefs = context.getSharedPreferences(context.packageName + "_preferences", Context.MODE_PRIVATE)
        preferences = null
        mToken = prefs.getString(PREF_TOKEN, "") ?: ""
        mRefreshToken = prefs.getString(PREF_REFRESH_TOKEN, "") ?: ""
        mExpires = prefs.getLong(PREF_EXPIRES, 0L)
        UID = prefs.getString(PREF_UID, "") ?: ""
        isLogin = prefs.getBoolean(PREF_LOGIN, false)
        language = prefs.getString(PREF_LANGUAGE, language) ?: language
        prefs.getString(PREF_LANGUAGE_BEAN, null)?.let { json ->
            gson.fromJson<LanguageBean>(json, LanguageBeanType().type)?.let { languageBean = it }
        }
        lastAccount = prefs.getString(PREF_LAST_ACCOUNT, "") ?: ""
        lastAreaCode = prefs.getString(PREF_LAST_AREA_CODE, "") ?: ""
        loginIso = prefs.getString(PREF_LOGIN_ISO, "") ?: ""
        isoCode = prefs.getString(PREF_ISO_CODE, "") ?: ""
        platform = prefs.getInt(PREF_PLATFORM, PLATFORM_FORMAL)
        firstTimeOpen = prefs.getBoolean(PREF_FIRST_TIME_OPEN, true)
        pushId = prefs.getString(PREF_PUSH_ID, "") ?: ""
        prefs.getString(PREF_COUNTRY, null)?.let { json ->
            try {
                gson.fromJson(json, Country::class.java)?.let { country = it }
            } catch (e: RuntimeException) {
                // A stored country that no longer parses keeps the default.
            }
        }
        var id = prefs.getString(PREF_DEVICE_ID, null)
        if (id.isNullOrEmpty()) {
            id = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
                ?: java.util.UUID.randomUUID().toString()
            prefs.edit().putString(PREF_DEVICE_ID, id).apply()
        }
        deviceId = id
        layoutWidth = context.resources.displayMetrics.widthPixels
        preferences = prefs
    }

    /** Logs out: the session and the home data are dropped; keepAccount keeps the last account. */
    fun exit(keepAccount: Boolean) {
        mToken = ""
        mRefreshToken = ""
        mExpires = 0
        isLogin = false
        mUser = null
        if (!keepAccount) UID = ""
        mHome = null
        mSettingHome = null
        homeList = ArrayList()
        deviceList = ArrayList()
        mSettingsDevices = ArrayList()
        inviteHomeList.clear()
        unReadFeedbackList.clear()
        sceneList.clear()
        synchronized(statusList) { statusList.clear() }
        lastOperateTime.clear()
        noticeMsg = null
    }

    private fun save(key: String, value: Any) {
        val prefs = preferences ?: return
        val editor = prefs.edit()
        when (value) {
            is String -> editor.putString(key, value)
            is Long -> editor.putLong(key, value)
            is Int -> editor.putInt(key, value)
            is Boolean -> editor.putBoolean(key, value)
        }
        editor.apply()
    }
}
