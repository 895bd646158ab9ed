/*
 * Keeps an Ali IoT MQTT link open for the signed-in account and turns the frames it pushes into
 * EventBus messages for the rest of the app. On creation it starts LinkKit with the user's product
 * key, device name and secret, or first fetches those from the server. Once init succeeds,
 * initListener registers a push listener. Its connect-state callback drives ReconnectThread, and
 * its notify callback feeds dealMQTTMsg. The service's own run loop, on refreshThread, re-posts
 * the device status subscription whenever the server-given expiry has passed. Two pieces of state
 * are shared across threads: propVerList, guarded by its own monitor, and Business.initIot.status,
 * guarded by that object's monitor.
 */
package com.lorrotor.homgar.service.aliLinkkit

import android.annotation.SuppressLint
import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import com.aliyun.alink.dm.api.DeviceInfo
import com.aliyun.alink.linkkit.api.ILinkKitConnectListener
import com.aliyun.alink.linkkit.api.IoTMqttClientConfig
import com.aliyun.alink.linkkit.api.LinkKit
import com.aliyun.alink.linkkit.api.LinkKitInitParams
import com.aliyun.alink.linksdk.channel.core.persistent.PersistentNet
import com.aliyun.alink.linksdk.channel.core.persistent.mqtt.MqttConfigure
import com.aliyun.alink.linksdk.cmp.core.base.AMessage
import com.aliyun.alink.linksdk.cmp.core.base.ConnectState
import com.aliyun.alink.linksdk.cmp.core.listener.IConnectNotifyListener
import com.aliyun.alink.linksdk.tools.AError
import com.lorrotor.homgar.HomgarApp
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.ServiceGenerator
import com.lorrotor.homgar.api.http.configuration
import com.lorrotor.homgar.api.http.request.SubUserInfo
import com.lorrotor.homgar.api.http.request.SubscribeDevice
import com.lorrotor.homgar.api.http.request.SubscribeRequest
import com.lorrotor.homgar.api.http.response.AppIotResponse
import com.lorrotor.homgar.api.http.response.StatusBean
import com.lorrotor.homgar.api.http.response.SubscribeResponse
import com.lorrotor.homgar.api.http.response.base.Optional
import com.lorrotor.homgar.bean.AddWiredDeviceResult
import com.lorrotor.homgar.bean.RecDeviceStatus
import com.lorrotor.homgar.bean.SubDevice
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.utils.GlobalModelUtils
import com.lorrotor.homgar.utils.network.NetWorkMonitor
import com.lorrotor.homgar.utils.network.NetWorkMonitorManager
import com.lorrotor.homgar.utils.network.NetWorkState
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import app.text.TextManager
import app.text.Logger
import util.TextKey
import java.math.BigDecimal
import java.util.ArrayList
import java.util.Locale
import kotlin.math.abs
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import org.eclipse.paho.client.mqttv3.MqttException
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import app.data.store.LocalDataStore
import app.util.Defaults

/**
 * Implements Runnable so that the same instance is the body of every refreshThread; see run for
 * the loop it performs.
 */
class AliMqttService : Service(), Runnable {
    val TAG = "AliMqttService"

    /**
     * Created and cleared only under mLock, so reconnect and stopReconnect never leave two
     * reconnect threads referenced at once.
     */
    private var reconnectThread: ReconnectThread? = null
    private var linkKitConnectListener: ILinkKitConnectListener? = null
    private var refreshThread: Thread? = null

    /**
     * Counts reconnect attempts since the last CONNECTED state; while it is 0 the next attempt
     * runs at once instead of after the 3 s wait.
     */
    private var reconnectTimes = 0
    /**
     * Set on DISCONNECTED or CONNECTFAIL and cleared on CONNECTED; ReconnectThread keeps looping
     * only while it is true.
     */
    private var isDisconnect = false
    /**
     * Expiry of the current server subscription, compared with the server-corrected clock in ms;
     * setting it to 0 makes the next refresh-loop pass subscribe again.
     */
    private var nextExpire = 0L
    private val mLock = Any()

    /**
     * On CONNECTED, a value of 2 is treated as the first connection and only starts a refresh
     * thread if none is running; any other value forces an immediate resubscription.
     */
    private var mDisconnected = 2 //1表示mqtt连接状态是已连接；2表示未连接，默认，3表示系统原因断开连接
    /**
     * The lists sent by subscribeStatus; lastUnsubscribe is emptied after a successful
     * subscription, so each unsubscribe set is sent only once.
     */
    private var lastSubscribe = arrayOf<SubscribeDevice>()
    private var lastUnsubscribe = arrayOf<SubscribeDevice>()
    /**
     * Created by initListener and unregistered again by deinitIot.
     */
    private var onPushListener: IConnectNotifyListener ?= null

    /**
     * 15 * 2000 = 30000 ms, the sleep between two passes of the refresh loop in run.
     */
    var CHECK_CYCLE = 15*2000L
    /**
     * mIotInit gates the nextExpire reset on foreground; mIotInitTimes caps LinkKit init retries
     * at 3 and is reset to 0 on success.
     */
    var mIotInit = false
    var mIotInitTimes = 0
    /**
     * While true, the refresh loop exits and connection drops do not start a reconnect.
     */
    private var appBackground : Boolean = false

    /**
     * One StatusBean per subscribed mid, holding the last status version seen, or "" until one
     * arrives; rebuilt by setLastSubscribe and emptied on home refresh or network reconnect.
     */
    private val propVerList: MutableList<StatusBean> = ArrayList()

    /**
     * Sticky delivery means the latest EventMsg posted as sticky reaches this method as soon as
     * onCreate registers the service. "single" messages are acted on only when their target is
     * TAG.
     */
    @Subscribe(sticky = true)
    fun dealEvent(msg: EventMsg) {
        if (msg.mode == "single") {
            if (msg.target == TAG) {
                if (msg.action == Action.SUBSCRIBE_DEVICE_STATUS) {
                    Logger.logError(TAG, "SUBSCRIBE_DEVICE_STATUS")
                    // propVerList is reconciled with the new list before any subscription is sent,
                    // so the version comparisons afterwards match the new device set.
                    setLastSubscribe(msg.data1 as Array<SubscribeDevice>)
                    lastUnsubscribe = msg.data2 as Array<SubscribeDevice>
                    // Forces the next refresh-loop pass to subscribe at once instead of waiting
                    // for the old expiry.
                    nextExpire = 0
                    Logger.logError(TAG, "SUBSCRIBE_DEVICE_STATUS initIot:" + Business.initIot)
                    // Status 2 (init done) restarts the refresh loop; 0 and 3 start LinkKit init,
                    // which maps them to 1 and 4. The in-progress values 1 and 4 do nothing here,
                    // and the new lists are picked up when the CONNECTED callback starts the
                    // refresh thread.
                    synchronized(Business.initIot) {
                        if (Business.initIot.status == 2) {
                            resetThread()
                        } else if (Business.initIot.status == 0) {
                            initAliIot()
                        } else if (Business.initIot.status == 3) {
                            initAliIot()
                        }

                    }
                    return
                } else if (msg.action == Action.UPDATE_STATUS_VERSION) {//version通知上报的时候使用
                    // data1 is the device mid and data2 the new version string; every propVerList
                    // entry with that mid takes the version.
                    val mid = msg.data1 as String
                    val ver = msg.data2 as String

                    for (index in 0 until propVerList.size) {
                        if (propVerList[index].mid == mid) {
                            propVerList[index].statusVersion = ver
                        }
                    }
                }
            }
        } else if ((msg.mode == "multi")) {
            if (msg.action == Action.BROADCAST_PUSH_INIT) {
                // Fetches the IoT credentials only when at least one of the three is missing or
                // the user is null; otherwise the broadcast is ignored.
                if (Business.mUser?.productKey.isNullOrEmpty() || Business.mUser?.deviceName.isNullOrEmpty() || Business.mUser?.deviceSecret.isNullOrEmpty()) {
                    getIotInfo()
                } else {
                    return
                }
            } else if (msg.action == Action.HOME_INFO_REFRESH) {
                // With propVerList empty, pushes of types 129 and 130 match no entry and are
                // dropped until setLastSubscribe fills it again.
                synchronized(propVerList) { propVerList.clear() }
            } else if (msg.action == Action.APP_FOREGROUND) {
                // On foreground the reconnect loop is restarted if the link is down, and the
                // "system disconnect" mark is turned back into a plain state.
                appBackground = false

                Logger.logError(TAG, "mDisconnected: $mDisconnected,isDisconnect:$isDisconnect")
                if (isDisconnect) {
                    reconnect()
                }
                // For example, a link that dropped in the background (3) and came back before
                // foreground becomes 1. One still down becomes 2, so its later CONNECTED is
                // handled like a first connection.
                if (mDisconnected == 3) {
                    if (!isDisconnect) {
                        mDisconnected = 1
                    } else {
                        mDisconnected = 2
                    }
                    // Only after a successful init: the refresh thread started below then
                    // resubscribes on its first pass.
                    if (mIotInit){
                        nextExpire = 0
                    }
                }
                // The refresh loop ends itself in the background, so it is restarted on every
                // foreground.
                resetThread()
                Logger.logError(TAG, "resetThread")
            } else if (msg.action == Action.APP_BACKGROUND) {
                appBackground = true
                // Interrupting ends the thread's 30 s sleep at once; without it, run would only
                // notice appBackground after waking.
                if (refreshThread != null && refreshThread!!.isAlive) {
                    refreshThread!!.interrupt()
                    refreshThread = null
                }
            } else if (msg.action == Action.NETWORK_CONNECTED) {
                // Versions tracked before the network dropped are discarded; the next subscription
                // reply then no longer matches propVerList's size and requests a full status
                // reload.
                synchronized(propVerList) { propVerList.clear() }
            } else if (msg.action == Action.APP_LOGOUT) {
                Logger.logError(TAG, "APP_LOGOUT")
                // deinitIot does not touch the init status, so it is reset here to 0; this lets a
                // later login start LinkKit init from scratch.
                deinitIot()
                synchronized(Business.initIot) {
                    Business.initIot.status = 0
                }
            }
        }
    }

    /**
     * Decides after a network change whether to restart the reconnect loop. On Wi-Fi, an SSID
     * beginning "HomGar_" or "HG_" with one underscore is compared with the last two BSSID octets.
     * For example, "HG_a1b2" with a BSSID ending "A1:B2" gives "a1b2" == "a1b2", so isChangePhone
     * is false and nothing reconnects.
     */
    private fun checkResult() {
        var isChangePhone = true

        if (Business.networkState == NetWorkState.WIFI.name) {
            val ssid = Defaults.getSsid(HomgarApp.context)
            if (ssid.startsWith("HomGar_") || ssid.startsWith("HG_")) {
                val mode = Defaults.getBssid(HomgarApp.context)
                val temp = ssid.split("_")
                val macTemp = mode.split(":")
                if (temp.size == 2 && macTemp.size == 6) {
                    val ssidMac = temp[1].lowercase(Locale.ENGLISH)
                    val realMac = macTemp[4].lowercase(Locale.ENGLISH) + macTemp[5].lowercase(Locale.ENGLISH)
                    isChangePhone = ssidMac != realMac
                }
            }
            // Reconnects only while the link is down and the app is in the foreground; a state of
            // NONE or any other falls through with no action.
            if (isChangePhone && isDisconnect) {
                if (!appBackground) {
                    reconnect()
                }
            }
        } else if (Business.networkState == NetWorkState.GPRS.name || Business.networkState == NetWorkState.ETHERNET.name) {
            if (isDisconnect) {
                if (!appBackground) {
                    reconnect()
                }
            }
        }
    }

    /**
     * Registering on EventBus can at once deliver a sticky EventMsg to dealEvent, before the
     * credential check below. With no user set, nothing starts here; init waits for
     * BROADCAST_PUSH_INIT or SUBSCRIBE_DEVICE_STATUS.
     */
    override fun onCreate() {
        super.onCreate()
        Logger.logError(TAG, "#############################onCreate#############################")
        EventBus.getDefault().register(this)
        NetWorkMonitorManager.getInstance().register(this)
        if (Business.mUser != null) {
            if (Business.mUser!!.productKey.isNotEmpty() && Business.mUser!!.deviceName.isNotEmpty() && Business.mUser!!.deviceSecret.isNotEmpty()) {
                initAliIot()
            } else {
                getIotInfo()
            }
        }
    }

    /**
     * Stops listeners, LinkKit, the refresh loop and the reconnect loop, then resets the init
     * status to 0 so a new instance can initialise again.
     */
    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        NetWorkMonitorManager.getInstance().unregister(this)
        deinitIot()
        if (refreshThread != null && refreshThread!!.isAlive) {
            refreshThread!!.interrupt()
            refreshThread = null
        }
        stopReconnect()
        synchronized(Business.initIot) {
            Business.initIot.status = 0
        }
        Logger.logError(TAG, "onDestroy")
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder {
        // MqttBinder declares no members, so binding gives a client no handle on this service.
        return MqttBinder()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The system recreates the service after killing it; the intent, which may then be null,
        // is not read.
        return START_STICKY
    }

    /**
     * 开启一个线程三秒重连一次
     */
    private fun reconnect() {
        // Interrupts any running reconnect thread first, so at most one runs. Because that clears
        // the field, the check below normally passes, and a new thread starts whenever the user is
        // logged in.
        stopReconnect()
        synchronized(mLock) {
            Logger.logError(TAG, "reconnect")
            if (reconnectThread == null || !reconnectThread!!.isAlive) {
                if (Business.isLogin) {
                    Logger.logError(TAG, "reconnect1")
                    reconnectThread = ReconnectThread()
                    reconnectThread!!.start()
                }
            }
        }
    }

    /**
     * 停止重连线程
     */
    private fun stopReconnect() {
        synchronized(mLock) {
            Logger.logError(TAG, "stopReconnect")
            // interrupt also sets ReconnectThread's own flag, so its loop stops even when the
            // interrupt lands outside sleep.
            if (reconnectThread != null) {
                reconnectThread!!.interrupt()
                reconnectThread = null
            }
        }
    }

    /**
     * Each call replaces the refresh thread. The old one's sleep is interrupted and its loop
     * breaks. The new thread checks the expiry at once, with no initial wait.
     */
    private fun resetThread() {
        if (refreshThread != null && refreshThread!!.isAlive) {
            refreshThread!!.interrupt()
            refreshThread = null
        }
        refreshThread = Thread(this)
        refreshThread!!.start()
    }

    /**
     * Each pass returns on logout or background. It skips work while there is no current home or
     * no network, and subscribes once the corrected clock reaches nextExpire. It then sleeps
     * CHECK_CYCLE; an interrupt during the sleep breaks the loop.
     */
    override fun run() {
        while (true) {
            if (!Business.isLogin) {
                return
            }
            if (Business.mHome != null && Business.networkState != NetWorkState.NONE.name) {
                if (appBackground) {
                    return
                }
                Business.mUser?.apply {
                    val cTime = System.currentTimeMillis()
                    Logger.logError(TAG, "time: ${abs(cTime + Business.apiTimeDiff * 1000)>= nextExpire},productKey:${productKey.isNotEmpty()},devicename:${deviceName.isNotEmpty()},appBackground:${appBackground}")
                    // apiTimeDiff is scaled by 1000 before being added to the ms clock. For
                    // example, a clock of 1,000,000 ms and apiTimeDiff 5 gives 1,005,000, which is
                    // then compared with nextExpire; a nextExpire of 0 always passes.
                    if (abs(cTime + Business.apiTimeDiff * 1000) >= nextExpire) {
                        if (productKey.isNotEmpty() && deviceName.isNotEmpty() && !appBackground) {
                            Logger.logError(TAG, "subscribeStatus")
                            subscribeStatus(lastSubscribe, lastUnsubscribe)
                        }
                    }
                }
            }
            try {
                Thread.sleep(CHECK_CYCLE)
            } catch (e: InterruptedException) {
                break
            }
        }
        Logger.logError(TAG, "InterruptedException")
    }

    /**
     * Parses a frame made of "#P", a 12-digit home key, a 10-digit uid, a 2-hex-digit type, the
     * body, and a closing "#". DATA_LEN 27 is that overhead (2 + 12 + 10 + 2 + 1), so the body has
     * at least one character. Frames with a non-numeric key, another uid or a bad type are
     * dropped.
     */
    private fun dealMQTTMsg(param: String) {
        if (param.length <= DATA_LEN) {
            return
        }
        val head = "#P"
        val foot = "#"
        if (param.startsWith(head) && param.endsWith(foot)) {
            // The home key is only checked for being numeric; its value is not used afterwards.
            val homKey = param.substring(2, 14)
            try {
                homKey.toLong()
            } catch (e: NumberFormatException) {
                return
            }
            val uidKey = param.substring(14, 24)
            // Compared as numbers, so leading zeros do not matter: "0000000042" matches a UID of
            // "42".
            if (uidKey.toLongOrNull() != Business.UID.toLong()) {
                return
            }
            val type = param.substring(24, 26)
            val msgType: Int
            try {
                // For example, "81" is type 129 and "84" is type 132.
                msgType = type.toInt(16)
            } catch (e: NumberFormatException) {
                return;
            }

            // Drops the trailing "#", so the body lies between the type and the frame end.
            val msgBody = param.substring(26, param.length - 1)
            when (msgType) {
                0 -> { // 这里是普通通知
                    Logger.logError("MPS:AgooMessageReceiver", "普通通知")
                    if (msgBody == Business.UID) {
                    }
                }
                1 -> { // 强制下线
                    // Body is "uid|group". A group that does not parse as an Int is logged and
                    // sent as 0.
                    val msgArray = msgBody.split("|")
                    if (msgArray.size < 2) {
                        return
                    }
                    if (msgArray[0] != Business.UID) {
                        return
                    }
                    var group = 0
                    try {
                        group = msgArray[1].toInt()
                    } catch (e: NumberFormatException) {
                        Logger.logError(TAG, e.toString())
                    }
                    val msg = EventMsg()
                    msg.mode = "multi"
                    msg.action = Action.FORCED_OFFLINE
                    msg.data1 = group
                    EventBus.getDefault().post(msg)
                }
                2 -> { // 接收邀请提醒
                    // Body is "userId|account|familyName". A userId that is not an Int makes the
                    // catch skip both the refresh event and the notification. The family name is
                    // formatted into the notification text.
                    val msgArray = msgBody.split("|")
                    if (msgArray.size < 3) {
                        return
                    }
                    try {
                        val userId = msgArray[0].toInt()
                        val targetAccount = msgArray[1]
                        val familyName = msgArray[2]
                        val msg = EventMsg()
                        msg.target = "HomeFragment"
                        msg.action = Action.SYNC_INVITE_NOTICE
                        EventBus.getDefault().post(msg)//提醒首页刷新邀请
                        val notificationTitle = TextManager.TextLookup.getText(TextKey.HOME_INVITATION)
                        val notificationContent = String.format(TextManager.TextLookup.getText(TextKey.HOME_INVITATION_CONTENT), familyName)
                        Defaults.showNotification(applicationContext, notificationTitle, notificationContent)
                    } catch (e: Exception) {
                        Logger.logError("MPS:AgooMessageReceiver", e.toString())
                    }
                }
                3 -> {
                    val msgArray = msgBody.split("|")
                    if (msgArray.size < 1) {
                        return
                    }
                }
                4 -> { //用户家庭变更推送
                    // Body is "userName|targetId|familyVersion". A version that is not a Long is
                    // caught and nothing is posted.
                    val msgArray = msgBody.split("|")
                    if (msgArray.size < 3) {
                        return
                    }
                    try {
                        val userName = msgArray[0]
                        val targetId = msgArray[1]
                        val familyVersion = msgArray[2].toLong()
                        val msg = EventMsg()
                        msg.mode = "multi"
                        msg.action = Action.HOME_CHANGE_PUSH
                        msg.data1 = targetId
                        msg.data2 = userName
                        msg.data3 = familyVersion
                        EventBus.getDefault().post(msg)
                    } catch (e: Exception) {
                        Logger.logError(TAG, e.toString())
                    }

                }
                5 -> { //用户删除推送
                    // Body is "userName|userId", both passed on as strings.
                    val msgArray = msgBody.split("|")
                    if (msgArray.size < 2) {
                        return
                    }
                    try {
                        val userName = msgArray[0]
                        val userId = msgArray[1]
                        val msg = EventMsg()
                        msg.mode = "multi"
                        msg.action = Action.HOME_DELETE_PUSH
                        msg.data1 = userName
                        msg.data2 = userId
                        EventBus.getDefault().post(msg)
                    } catch (e: Exception) {
                        Logger.logError(TAG, e.toString())
                    }
                }
                6 -> { //刷新家庭信息
                    val msg = EventMsg()
                    msg.mode = "multi"
                    msg.action = Action.UPDATE_MEMBER
                    // The whole body is passed on unparsed.
                    msg.data1 = msgBody
                    EventBus.getDefault().post(msg)

                }
                8 -> { // 意见反馈新消息提醒
                    Logger.debug(TAG, "意见反馈新消息提醒==$msgBody")
                    // Body is "fid|uid", both of which must parse as Long.
                    val msgArray = msgBody.split("|")
                    if (msgArray.size < 2) {
                        return
                    }
                    try {
                        val fid = msgArray[0].toLong()
                        val uid = msgArray[1].toLong()
                        val msg = EventMsg()
                        msg.mode = "multi"
                        msg.action = Action.SYNC_UNREAD_FEEDBACK
                        msg.data1 = fid
                        msg.data2 = uid
                        EventBus.getDefault().post(msg)
                    } catch (e: Exception) {
                        Logger.logError(TAG, e.toString())
                    }
                }
                128 -> { // 子设备变更通知
                    // Fields are mid, did, name, modelCode, modelID, portNumber, then per-port
                    // names, parentId and version. A device Business.isNormalDpDevice accepts has
                    // a single name field, so it reads fields 6, 7 and 8.
                    val msgArray = msgBody.split("|")
                    if (msgArray.size < 9) {
                        return
                    }
                    var device: SubDevice
                    var version: Long
                    var parentId: String = ""
                    try {
                        val modelCode = msgArray[3].toInt()
                        val pCode = GlobalModelUtils.getPCodeByModelCode(modelCode)
                        // Model codes unknown to GlobalModelUtils drop the notice before anything
                        // is built.
                        if (pCode == -1) return
                        val currentProduction = GlobalModelUtils.findModelByModelCode(modelCode)
                            ?: return

                        val isDirectConnect =
                            Business.isNormalDpDevice(pCode, modelCode)

                        val portNumber = msgArray[5].toInt()
                        if (portNumber < 0) {
                            return
                        }
                        // A gateway-attached device needs 8 + portNumber fields. For example,
                        // portNumber 2 needs 10 fields: names at 6 and 7, parentId at 8 and
                        // version at 9.
                        if (!isDirectConnect && msgArray.size - 8 < portNumber) {
                            return
                        }
                        val deviceID = msgArray[0]
                        val did = msgArray[1].toInt()
                        val name = msgArray[2]
                        val modelID = msgArray[4]
                        var attributeName = ""
                        if (!isDirectConnect) {
                            for (i in 0 until portNumber) {
                                attributeName += msgArray[6 + i]
                                if (i != portNumber - 1) attributeName += "|"
                            }
                            parentId = msgArray[6 + portNumber]
                            // A version that is not a Long throws NumberFormatException, which the
                            // catch below turns into dropping the notice.
                            version = msgArray[7 + portNumber].toLong()
                        } else {
                            attributeName = msgArray[6]
                            parentId = msgArray[7]
                            version = msgArray[8].toLong()
                        }
                        // The notice names the sub-device by its address on the gateway (did), its
                        // model and its ports' attribute names ("a|b"), the gateway's module
                        // (parentId) and the model id; the cached sub-device keeps what its
                        // class holds: address, model, port count and port names.
                        Logger.logError(TAG, "sub-device $did of $deviceID added: model $modelID, parent $parentId")
                        device = SubDevice(
                            mid = deviceID,
                            addr = did,
                            did = did.toString(),
                            pcode = pCode,
                            modelCode = modelCode,
                            name = name,
                            model = currentProduction.model,
                            softVer = null,
                            portDescribe = attributeName,
                            param = "",
                            function = null,
                            portNumber = portNumber,
                            mac = null,
                            enabled = 1
                        )
                    } catch (e: NumberFormatException) {
                        e.printStackTrace()
                        return
                    }

                    // The sub-device is applied locally only when the notice's version is exactly
                    // homeVersion + 1 and the main device is known. For example, homeVersion 7 and
                    // version 8 appends the sub-device and stores 8; version 9 asks HomeFragment
                    // to reload the home instead.
                    val mHome = Business.mHome
                    if (mHome != null) {
                        val version1 = mHome.homeVersion
                        if (version1 != null && version == version1 + 1) {
                            val currentDevice = Business.getMainDevice(device.mid ?: "")
                            if (currentDevice != null) {
                                if (currentDevice.subDevices == null || currentDevice.subDevices!!.isEmpty()) {
                                    currentDevice.subDevices = arrayListOf(device)
                                    Business.updateMainDevice(currentDevice)
                                    LocalDataStore.saveDevice(currentDevice)
                                } else {
                                    currentDevice.subDevices?.add(device)
                                    Business.updateMainDevice(currentDevice)
                                    LocalDataStore.saveDevice(currentDevice)
                                }
                                mHome.homeVersion = version
                            } else {
                                //同步版本号和数据
                                val msg = EventMsg()
                                msg.target = "HomeFragment"
                                msg.mode = "single"
                                msg.action = Action.UPDATE_HOME
                                EventBus.getDefault().post(msg)
                            }
                        } else {
                            //同步版本号和数据
                            val msg = EventMsg()
                            msg.target = "HomeFragment"
                            msg.mode = "single"
                            msg.action = Action.UPDATE_HOME
                            EventBus.getDefault().post(msg)
                        }
                    }
                    // Posted whenever parsing succeeded, whichever branch ran above, and even with
                    // no current home; no mode is set.
                    val msg = EventMsg()
                    msg.action = Action.UPDATE_ADD_DEVICE
                    msg.data1 = device
                    EventBus.getDefault().post(msg)
                }
                129 -> { //设备状态变更通知
                    // Body is "mid|{json}|timestamp|propVer". The JSON is cut out with its braces
                    // and replaced by a placeholder before splitting. For example,
                    // "m1|{"a":1}|5000|6" becomes ["m1", "homgar", "5000", "6"]. The limit of 4
                    // keeps any later "|" inside the version field.
                    val jsonText = msgBody.substring(msgBody.indexOf("|{") + 1, msgBody.indexOf("}|") + 1)
                    val status = msgBody.replace(jsonText, "homgar").split("|", ignoreCase = true, limit = 4)

                    if (status.size < 4) {
                        return
                    }

                    if (status[0].isNotEmpty() && jsonText.isNotEmpty() && status[2].isNotEmpty() && status[3].isNotEmpty()) {
                        val ins: RecDeviceStatus
                        try {
                            ins = Gson().fromJson(jsonText, object : TypeToken<RecDeviceStatus>() {}.type)
                        } catch (e: Exception) {
                            return
                        }
                        ins.mid = status[0]
                        try {
                            // Seconds between the message timestamp and the local clock, rounded
                            // half up. For example, a timestamp 1,500 ms ahead gives 1.5, which
                            // becomes 2.
                            val timestamp = status[2].toLong()
                            val cTime = System.currentTimeMillis()
                            val timeDiff =
                                BigDecimal((timestamp - cTime) / 1000.0).setScale(0, BigDecimal.ROUND_HALF_UP)
                            ins.timeDiff = timeDiff.toLong()
                        } catch (e: NumberFormatException) {
                            return
                        }

                        ins.propVer = status[3]
                        var statusChange = true
                        // Only mids already in propVerList are handled. A version exactly one
                        // above the stored one counts as no gap; anything else, including a stored
                        // "" that fails toLong, also requests a full status reload. For example,
                        // stored "5" and incoming "6" posts only UPDATE_STATUS_CHANGE, while "8"
                        // also posts UPDATE_STATUS.
                        synchronized(propVerList) {
                        for (i in 0 until propVerList.size) {
                            if (propVerList[i].mid == ins.mid) {
                                val statusId = propVerList[i].statusVersion
                                val statusVer = ins.propVer
                                Logger.logError(TAG, "propVer: $statusId, statusVer: $statusVer")
                                statusChange = try {
                                    statusId.toLong() + 1 != statusVer.toLong()
                                } catch (e: NumberFormatException) {
                                    true
                                }
                                propVerList[i].statusVersion = ins.propVer
                                Business.updateStatusList(ins)

                                val msg = EventMsg()
                                msg.mode = "multi"
                                msg.action = Action.UPDATE_STATUS_CHANGE
                                EventBus.getDefault().post(msg)

                                if (statusChange) { //several versions
                                    val msg1 = EventMsg()
                                    msg1.target = "HomeFragment"
                                    msg1.mode = "single"
                                    msg1.action = Action.UPDATE_STATUS
                                    EventBus.getDefault().post(msg1)
                                }
                            }
                        }
                        }

                    }
                }
                130 -> { //设备状态变更通知
                    // Body is "did|mid|timestamp|propVer". Here the first field is the key looked
                    // up among propVerList's mids.
                    val msgArray = msgBody.split("|")
                    if (msgArray.size < 4) {
                        return
                    }
                    if (msgArray[0].isNotEmpty() && msgArray[1].isNotEmpty() && msgArray[2].isNotEmpty() && msgArray[3].isNotEmpty()) {
                        val did = msgArray[0]
                        val mid = msgArray[1]
                        val timestamp = msgArray[2].toLong()
                        val propVer = msgArray[3]
                        var statusChange = true
                        synchronized(propVerList) {
                        for (i in 0 until propVerList.size) {
                            if (propVerList[i].mid == did) {
                                val statusId = propVerList[i].statusVersion
                                Logger.logError(TAG, "propVer: $statusId, statusVer: $propVer")
                                statusChange = try {
                                    statusId.toLong() + 1 != propVer.toLong()
                                } catch (e: NumberFormatException) {
                                    true
                                }
                                propVerList[i].statusVersion = propVer
                                // A false result from Business.updateMainDeviceStatus also
                                // requests the full status reload, even when the versions were in
                                // sequence.
                                if (!Business.updateMainDeviceStatus(did, mid, timestamp)) {
                                    statusChange = true
                                }

                                val msg = EventMsg()
                                msg.mode = "multi"
                                msg.action = Action.UPDATE_STATUS_CHANGE
                                EventBus.getDefault().post(msg)

                                if (statusChange) { //several versions
                                    val msg1 = EventMsg()
                                    msg1.target = "HomeFragment"
                                    msg1.mode = "single"
                                    msg1.action = Action.UPDATE_STATUS
                                    EventBus.getDefault().post(msg1)
                                }
                            }
                        }
                        }

                    }
                }
                131 -> { //设备位置更正触发
                    // Body is "mid|port|did", with an optional fourth Int passed as data4; an Int
                    // parse failure is logged and nothing is posted.
                    val msgArray = msgBody.split("|")
                    if (msgArray.size < 3) {
                        return
                    }
                    if (msgArray[0].isNotEmpty() && msgArray[1].isNotEmpty() && msgArray[2].isNotEmpty()) {
                        try {
                            val mid = msgArray[0]
                            val port = msgArray[1].toInt()
                            val did = msgArray[2]
                            val msg = EventMsg()
                            msg.action = Action.DISPLACEMENT_SUB_DEVICE
                            msg.data1 = mid
                            msg.data2 = port
                            msg.data3 = did
                            if (msgArray.size >= 4){
                                msg.data4 = msgArray[3].toInt()
                            }
                            EventBus.getDefault().post(msg)
                        } catch (e: NumberFormatException) {
                            Logger.logError(TAG, e.toString())
                        }
                    }
                }
                132 -> { //扫码添加线型设备 发现新设备
                    // Body is "result|mid|port". Result 0 asks HomeFragment to reload the home,
                    // and result 1 stores the port as an Int. Any other result stores a null port,
                    // and a later notice for the same mid overwrites the map entry.
                    val msgArray = msgBody.split("|")
                    if (msgArray.size < 3) {
                        return
                    }
                    val result = msgArray[0].toInt()
                    val mid = msgArray[1]
                    val port = msgArray[2]
                    if (result == 0) {
                        val msg = EventMsg()
                        msg.action = Action.UPDATE_HOME
                        msg.target = "HomeFragment"
                        EventBus.getDefault().post(msg)
                    }
                    var addWireDeviceResult: AddWiredDeviceResult
                    if (result == 1) {
                        addWireDeviceResult = AddWiredDeviceResult(result,port.toInt())
                    } else {
                        addWireDeviceResult = AddWiredDeviceResult(result, null)
                    }
                    Business.addWiredDeviceMap[mid] = addWireDeviceResult
                    val msg = EventMsg()
                    msg.mode = "multi"
                    msg.action = Action.UPDATE_ADD_SCAN_DEVICE
                    msg.data1 = result
                    msg.data2 = mid
                    msg.data3 = port
                    EventBus.getDefault().post(msg)
                }
            }
        }
    }

    /**
     * Runs on its own thread, so callers return at once. The init status is left for the caller to
     * reset.
     */
    fun deinitIot() {
        Logger.logError(TAG, "##############deinitIot#################")
        Thread(Runnable {
            LinkKit.getInstance().unRegisterOnPushListener(onPushListener)
            LinkKit.getInstance().deinit()
        }).start()
    }

    class MqttBinder : Binder()

    /**
     * Keeps its own interrupt flag as well as the thread's, so stopReconnect ends the loop whether
     * or not the thread is sleeping.
     */
    inner class ReconnectThread : Thread() {
        private var mInterrupt = false
        override fun interrupt() {
            super.interrupt()
            mInterrupt = true
        }

        override fun run() {
            super.run()
            // The loop ends when the CONNECTED callback clears isDisconnect, on interrupt, or on
            // logout. A failed reconnect that throws MqttException is logged and tried again on
            // the next pass.
            while (isDisconnect && !mInterrupt && Business.isLogin) {
                try {
                    // For example, right after CONNECTED has reset the count, the first attempt is
                    // immediate; later attempts come every 3 s.
                    if (reconnectTimes != 0) {
                        sleep(3000)
                    }
                    Logger.logError(TAG, "reconnect")
                    PersistentNet.getInstance().reconnect()
                    reconnectTimes++
                } catch (e: InterruptedException) {
                    mInterrupt = true
                    e.printStackTrace()
                } catch (e: MqttException) {
                    Logger.logError(TAG, "reconnect MqttException  e:$e")
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Asynchronous; success goes to onIotInfoReceived, and failure is only logged.
     */
    @SuppressLint("CheckResult")
    private fun getIotInfo() {
        val apiService = ServiceGenerator.createHomgarService(Business.mToken)
        apiService.getDeviceSecret()
            .configuration()
            .subscribe({ result -> onIotInfoReceived(result) }, { throwable -> onIotInfoError(throwable) })
    }

    /** The account's IoT identity arrived: it is stored on the user and the Ali IoT link is set up with it. */
    fun onIotInfoReceived(result: Optional<AppIotResponse>) {
                val data = result.get()
                // With no current user, nothing is stored and init is not started.
                Business.mUser?.apply {
                    iotId = data.iotId
                    productKey = data.productKey
                    deviceName = data.deviceName
                    deviceSecret = data.deviceSecret
                    LocalDataStore.saveUser(this)
                    Logger.logError(TAG, result.toString())
                    // Proceeds only while the init status is 0 or 3; see initAliIot.
                    initAliIot()
                }
    }

    /**
     * There is no retry; a later BROADCAST_PUSH_INIT with missing credentials fetches again.
     */
    fun onIotInfoError(throwable: Throwable) {
                Logger.logError(TAG, throwable.toString())
    }

    @Synchronized
    @SuppressLint("CheckResult")
    private fun subscribeStatus(subscribeDevices: Array<SubscribeDevice>, unsubscribeDevices: Array<SubscribeDevice>) {
        val result = ArrayList<SubscribeDevice>()
        val unSubscribeResult = ArrayList<SubscribeDevice>()
        val homes = ArrayList<String>()
        // Every known home id is sent along with the current home id.
        for (index in 0 until Business.homeList.size) {
            homes.add(Business.homeList[index].hid)
        }
        val apiService = ServiceGenerator.createHomgarService(Business.mToken)

        // With no current home, or a null deviceName, notice or productKey, the method returns
        // without sending anything.
        val hid = Business.mHome?.hid ?: return
        result.addAll(subscribeDevices)
        unSubscribeResult.addAll(unsubscribeDevices)
        val subUserInfo = SubUserInfo(
            Business.mUser?.deviceName ?: return,
            1,
            Business.mUser?.notice ?: return,
            Business.mUser?.productKey ?: return,
            Business.pushId
        )
        val subscribeRequest =
            SubscribeRequest(hid, homes, result, unSubscribeResult, subUserInfo)

        val json = Gson().toJson(subscribeRequest).toString()
        Logger.logError(TAG, "json: $json")
        val body = RequestBody.create(
            "application/json; charset=utf-8".toMediaTypeOrNull(),
            Gson().toJson(subscribeRequest)
        )
        apiService
            .subscribeStatus(body)
            .configuration()
            .subscribe({ result -> onSubscribeStatusReceived(result) }, { throwable ->
                Logger.logError(TAG, throwable.toString())
            })
    }

    /** The server took the status subscription: the home is redrawn, and its statuses reloaded when their versions differ. */
    fun onSubscribeStatusReceived(result: Optional<SubscribeResponse>) {
                val subscribeResponse = result.get()
                // The refresh loop will not resubscribe until the corrected clock reaches this
                // expiry.
                nextExpire = subscribeResponse.expire
                // The unsubscribe list has been delivered, so later refreshes send only
                // subscriptions.
                lastUnsubscribe = arrayOf()

                val msg = EventMsg()
                msg.mode = "multi"
                msg.action = Action.UPDATE_HOME_FRAGMENT
                EventBus.getDefault().post(msg)

                val versions = subscribeResponse.statusVersions
                // A missing version list, or one whose count differs from propVerList, requests a
                // full reload. For example, 3 tracked devices and 2 returned versions posts
                // UPDATE_STATUS.
                if (versions == null || versions.isEmpty() || subscribeResponse.statusVersions?.size != propVerList.size) {
                    val msg1 = EventMsg()
                    msg1.target = "HomeFragment"
                    msg1.mode = "single"
                    msg1.action = Action.UPDATE_STATUS
                    EventBus.getDefault().post(msg1)
                    return
                }

                var isDiff = false
                // Compares versions mid by mid; any mismatch, such as a stored "" against a
                // returned "4", requests a reload. The returned versions are only compared here
                // and are not written into propVerList.
                if (subscribeResponse.statusVersions != null) for (index in 0 until subscribeResponse.statusVersions!!.size) {
                    Logger.logError(TAG,"mid:${subscribeResponse.statusVersions!![index].mid}")
                    for (sIndex in 0 until propVerList.size) {
                        if (subscribeResponse.statusVersions!![index].mid == propVerList[sIndex].mid) {
                            if (subscribeResponse.statusVersions!![index].statusVersion != propVerList[sIndex].statusVersion) {
                                isDiff = true
                            }
                        }
                    }
                }

                Logger.logError(TAG, "isDiff: $isDiff")
                if (isDiff) {
                    val msg = EventMsg()
                    msg.target = "HomeFragment"
                    msg.mode = "single"
                    msg.action = Action.UPDATE_STATUS
                    EventBus.getDefault().post(msg)
                }
    }

    /**
     * 设置最后一次订阅列表
     */
    private fun setLastSubscribe(array: Array<SubscribeDevice>?) {
        synchronized(propVerList) {
        if (array == null || array.isEmpty()) {
            propVerList.clear()
        } else {
            var index = 0
            // The index advances only when an entry is kept, because removeAt shifts the following
            // entries down.
            while (index < propVerList.size) {
                var isExist = false
                for (sIndex in array.indices) {
                    if (propVerList[index].mid == array[sIndex].mid) {
                        isExist = true
                    }
                }
                if (!isExist) {
                    propVerList.removeAt(index)
                } else {
                    ++index
                }
            }

            // A mid listed twice in the array is added once, since the second pass finds it
            // already present.
            for (i in array.indices) {
                var isExist = false
                for (index in 0 until propVerList.size) {
                    if (propVerList[index].mid == array[i].mid) {
                        isExist = true
                    }
                }
                if (!isExist) {
                    propVerList.add(StatusBean(array[i].mid, ""))
                }
            }
        }
        }
        lastSubscribe = array!!
    }

    /**
     * Moves status 0 to 1 and 3 to 4 under the lock; any other status returns, so only one init
     * starts from each idle or retryable state. The rest runs on a new thread and hands off to
     * LinkKit.
     */
    fun initAliIot() {
        synchronized(Business.initIot) {
            if (Business.initIot.status == 3) {
                Business.initIot.status = 4
            } else if (Business.initIot.status == 0) {
                Business.initIot.status = 1
            } else {
                return
            }
        }
        Thread {
            Business.mUser?.apply {
                val deviceInfo = DeviceInfo()
                deviceInfo.productKey = productKey
                deviceInfo.deviceName = deviceName
                deviceInfo.deviceSecret = deviceSecret
                Logger.logError(
                    TAG, "######initAliIot#######" +
                            "  productKey:$productKey, deviceName:$deviceName"
                )
                val mqttConfig = IoTMqttClientConfig(productKey, deviceName, deviceSecret)
                // A loginIso of "CN" selects the Shanghai region host; every other value selects
                // the US West one.
                if (Business.loginIso != "CN") {
                    mqttConfig.channelHost =
                        "$productKey.iot-as-mqtt.us-west-1.aliyuncs.com:1883"
                } else {
                    mqttConfig.channelHost =
                        "$productKey.iot-as-mqtt.cn-shanghai.aliyuncs.com:1883"
                }

                val params = LinkKitInitParams()
                params.deviceInfo = deviceInfo
                params.propertyValues = emptyMap()
                params.mqttClientConfig = mqttConfig
                MqttConfigure.setKeepAliveInterval(30)
                // LinkKit's own reconnection is off; ReconnectThread, started from
                // onConnectStateChange, does the reconnecting.
                MqttConfigure.automaticReconnect = false
                // Built once and reused by every init, so repeated inits report through the same
                // callbacks.
                if (linkKitConnectListener == null) {
                    linkKitConnectListener = object : ILinkKitConnectListener {
                        override fun onError(p0: AError) {
                            Logger.logError(TAG, "initAliIot code:" + p0.code + ", msg:" + p0.msg)
                            // Codes 0 and 1101020 are handled exactly like onInitDone. Code
                            // 1101101 sets status 3 and retries after 500 ms. Other codes set
                            // status 0, and only 32109 retries at once.
                            if (p0.code == 0 || p0.code == 1101020) {
                                mIotInit = true
                                mIotInitTimes = 0
                                synchronized(Business.initIot) {
                                    Business.initIot.status = 2
                                }
                                val msg = EventMsg()
                                msg.mode = "multi"
                                msg.action = Action.IOT_PUSH_INIT
                                EventBus.getDefault().post(msg)
                                initListener()
                            } else if (p0.code == 1101101) {
                                synchronized(Business.initIot) {
                                    Business.initIot.status = 3
                                }
                                // Up to 3 retries. After the third failure the status stays 3, so
                                // a later SUBSCRIBE_DEVICE_STATUS or foreground flow can start
                                // init again.
                                if (mIotInitTimes < 3) {
                                    mIotInitTimes++
                                    Thread.sleep(500)
                                    initAliIot()
                                }
                            } else {
                                mIotInit = false
                                synchronized(Business.initIot) {
                                    Business.initIot.status = 0
                                }
                                if (p0.code == 32109) { //MQTTClient not init
                                    if (mIotInitTimes < 3) {
                                        mIotInitTimes++
                                        initAliIot()
                                    }
                                }
                            }
                        }

                        // Marks init done and announces IOT_PUSH_INIT. It then registers the push
                        // listener, whose CONNECTED callback starts the refresh loop.
                        override fun onInitDone(p0: Any?) {
                            Logger.logError(TAG, "initAliIot  onInitDone")
                            mIotInit = true
                            mIotInitTimes = 0
                            synchronized(Business.initIot) {
                                Business.initIot.status = 2
                            }
                            val msg = EventMsg()
                            msg.mode = "multi"
                            msg.action = Action.IOT_PUSH_INIT
                            EventBus.getDefault().post(msg)
                            initListener()
                        }
                    }
                }
                LinkKit.getInstance().init(applicationContext, params, linkKitConnectListener)
            }
        }.start()
    }

    fun initListener() {
        // A new listener is created on each call and registered with LinkKit; deinitIot
        // unregisters the one last stored here.
        onPushListener = object : IConnectNotifyListener {
            override fun onNotify(p0: String?, p1: String?, p2: AMessage?) {
                // The message payload is JSON whose params.param carries the "#P…#" frame; frames
                // are dropped after logout.
                val result = String(p2?.data as ByteArray)
                val msg = Gson().fromJson<AliMqttMsg>(result, object : TypeToken<AliMqttMsg>() {}.type)
                Logger.logError(TAG,"onNotify: param = " + msg.params.param)
                if (Business.isLogin) {
                    dealMQTTMsg(msg.params.param)
                }
            }

            // Accepts every topic, so every push reaches onNotify.
            override fun shouldHandle(p0: String?, p1: String?): Boolean {
                return true
            }

            override fun onConnectStateChange(p0: String?, p1: ConnectState) {
                Logger.logError(TAG,"onConnectStateChange:p0 = " + p0 + ", p1 =  " + p1.name)
                // On a drop, the state is marked 3 and the reconnect loop starts unless the app is
                // in the background.
                if (p1 == ConnectState.DISCONNECTED || p1 == ConnectState.CONNECTFAIL) {
                    mDisconnected = 3
                    isDisconnect = true
                    if (!appBackground){
                        reconnect()
                    }
                }
                if (p1 == ConnectState.CONNECTED) {
                    isDisconnect = false
                    reconnectTimes = 0
                    stopReconnect()
                    // On the first connection the refresh thread starts only if none is alive.
                    // After any drop, nextExpire is cleared and the thread restarted, so the
                    // subscription is resent at once.
                    if (mDisconnected == 2) {
                        if (refreshThread != null) {
                            if (!refreshThread!!.isAlive) {
                                resetThread()
                            }
                        } else {
                            resetThread()
                        }
                    } else {
                        nextExpire = 0
                        resetThread()
                    }
                    mDisconnected = 1
                }
            }
        }
        LinkKit.getInstance().registerOnPushListener(onPushListener)
    }

    companion object {
        /**
         * Frame overhead: 2 for "#P", 12 for the home key, 10 for the uid, 2 for the type and 1
         * for "#", 27 in all.
         */
        const val DATA_LEN = 27
    }

    /**
     * onCreate registers this object with NetWorkMonitorManager. The state name is stored before
     * checkResult because checkResult reads Business.networkState.
     */
    @NetWorkMonitor
    fun onNetWorkStateChange(netWorkState: NetWorkState) {
        Logger.logError("onNetWorkStateChange", "${netWorkState.name}")
        Business.networkState = netWorkState.name
        Logger.logError(TAG, "onNetWorkStateChange")
        checkResult()
    }
}
