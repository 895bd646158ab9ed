package com.lorrotor.homgar.service

import android.Manifest
import android.annotation.SuppressLint
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.content.ContextCompat
import app.data.store.BleDeviceEventInsert
import app.data.store.BleDeviceEventQuery
import app.device.callback.DeviceHomeDispatcher
import app.helpers.RadixUtils
import app.text.DpCodec
import app.text.Logger
import ble2.BleHelper
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.ServiceGenerator
import com.lorrotor.homgar.api.http.configuration
import com.lorrotor.homgar.api.http.response.base.Optional
import com.lorrotor.homgar.bean.BleDevice
import com.lorrotor.homgar.bean.BleDeviceEventBean
import com.lorrotor.homgar.bean.BleDeviceInfo
import com.lorrotor.homgar.db.HomGarDBHelper
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import io.reactivex.schedulers.Schedulers
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import timer.TimeoutCallback
import kotlin.reflect.KProperty
import listeners.EventMsgListener
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * The app's link to its Bluetooth LE sub-devices, bound by ServiceStarter. Screens talk to it
 * through EventBus: a message with target "BleService" asks it to scan, connect, disconnect,
 * delete or send; it answers with BLE_RECEIVER_* messages (the found device as data1, or the did).
 * The GATT link itself goes through BleHelper.
 */
class BleService : Service() {
    val tag: String = BleService::class.java.simpleName
    val logTag: String = tag

    /** The local store of devices and homes, under the names its result handlers use. */
    @JvmField
    val model = DeviceHomeDispatcher(7)

    @JvmField
    val deviceModel = model

    @JvmField
    val coroutineContext = model

    val bluetoothManager: BleHelper = BleHelper.Companion.getInstance()

    /** The devices seen by the scans since the service started. */
    val deviceInfos = ArrayList<BleDeviceInfo>()

    /** The devices with an open link. */
    val connectedDevices2 = ArrayList<BleDeviceInfo>()

    val bleMonitor = ConnectionMonitor()
    private val queues = HashMap<String, DeviceMsgQueue>()
    private val handler = Handler(Looper.getMainLooper())
    private var scanMode: ScanMode? = null
    private val binder = LocalBinder()
    private val eventSubmitter = EventSubmitter(this)

    enum class ScanMode {
        /** Scans for one known device to connect to it. */
        ConnectScan,

        /** Scans for the devices of the current home. */
        HomeScan,

        /** Scans for devices not yet paired, to add them. */
        Unpaired
    }

    /** The scan modes under the name the add-device screens use. */
    object ScanType {
        @JvmField
        val Unpaired = ScanMode.Unpaired
    }

    /** The scan modes under the name the controller screens use. */
    object ConnectType {
        @JvmField
        val ConnectScan = ScanMode.ConnectScan
    }

    /** Which device's connection is being started, shared with ConnectionStateHandler. */
    class ConnectionMonitor {
        val tag: String = "BleConnectionMonitor"
        val lock = Any()
        var connStarted = false
        var did: String = ""
    }

    /**
     * Messages waiting for one device's answer, each with the request it came in; the first is the
     * one sent. A message that gets no answer in time is dropped (FormationTimeoutTask, which tells
     * the request's listener) so the next can go.
     */
    inner class DeviceMsgQueue(val device: BleDeviceInfo) {
        private val messages = ArrayList<Pair<ByteArray, EventMsg?>>()
        private var timeout: Runnable? = null

        fun addMsg(data: ByteArray, request: EventMsg?) {
            messages.add(data to request)
            if (messages.size == 1) sendFirst()
        }

        private fun sendFirst() {
            val (data, request) = messages.firstOrNull() ?: return
            writeBytes(device, data)
            val listener = request?.listener as? EventMsgListener
            val task = FormationTimeoutTask(this@BleService, this, listener?.let { TimeoutCallback { it.onTimeout() } })
            timeout = Runnable { task.invoke() }
            handler.postDelayed(timeout!!, MSG_TIMEOUT_MS)
        }

        /** The device answered the first message: its sender hears the answer (hex) and the event it carried is reported. */
        fun onAnswer(answer: ByteArray) {
            val request = messages.firstOrNull()?.second
            (request?.listener as? EventMsgListener)?.onSuccess(RadixUtils.toHex(answer), true)
            (request?.data4 as? BleDeviceEventBean)?.let { reportEvent(it) }
            removeMsg()
        }

        /** The first message is done (answered or timed out); the next one goes. */
        fun removeMsg() {
            timeout?.let { handler.removeCallbacks(it) }
            timeout = null
            if (messages.isNotEmpty()) messages.removeAt(0)
            sendFirst()
        }
    }

    /**
     * Reports the BLE devices' events kept in the local store (BleDeviceEvent) to the server, one
     * a call, each removed from the store once reported; a failed report is tried twice more
     * after a second's pause.
     */
    inner class EventSubmitter(val context: Context) {
        val tag: String = "BleEventSubmitter"
        var retryCount = RETRIES
        var running = false
        private val pending = ArrayList<BleDeviceEventBean>()

        fun add(events: List<BleDeviceEventBean>) {
            val start = synchronized(pending) {
                pending.addAll(events.filter { e -> pending.none { it.eid == e.eid } })
                if (running) false else { running = true; true }
            }
            if (start) {
                retryCount = RETRIES
                submitEvents()
            }
        }

        fun submitEvents() {
            val event = synchronized(pending) { pending.firstOrNull().also { if (it == null) running = false } }
            if (event == null) {
                return
            }
            // The report carries the event under the names the event list answers with.
            val report = JSONObject().put("mid", event.mid).put("did", event.did).put("sid", event.sid)
                .put("addr", event.address).put("port", event.port).put("code", event.eventCode)
                .put("time", event.time).put("param", event.param)
            val body = report.toString().toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull())
            ServiceGenerator.createHomgarService(Business.mToken).submitSubDeviceEvent(body).configuration()
                .observeOn(Schedulers.io())
                .subscribe({ _: Optional<Any> ->
                    synchronized(pending) { pending.remove(event) }
                    HomGarDBHelper.provider.getInstance(context).deleteBleDeviceEvents(arrayListOf(event))
                    retryCount = RETRIES
                    submitEvents()
                }, { throwable ->
                    Logger.logError(tag, "submitEvents: $throwable")
                    Thread.sleep(1000L)
                    if (--retryCount > 0) submitEvents() else synchronized(pending) { running = false }
                })
        }
    }

    inner class LocalBinder : Binder() {
        fun getService(): BleService = this@BleService
    }

    private val bluetoothStateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)
            if (state == BluetoothAdapter.STATE_ON || state == BluetoothAdapter.STATE_OFF) {
                postBluetoothState()
                if (state == BluetoothAdapter.STATE_OFF) {
                    synchronized(connectedDevices2) { connectedDevices2.toList() }.forEach { onDisconnected(it) }
                }
            }
        }
    }

    private val connectionListener = BleHelper.BleConnectionListener { state, device ->
        val info = device?.let { findByAddress(it.bluetoothDevice.address) } ?: return@BleConnectionListener
        when (state) {
            BleHelper.BleState.STATE_BT_CONNECTING -> info.connectState = BleDeviceInfo.BleDeviceConnState.CONNECTING
            BleHelper.BleState.STATE_BT_CHARACTERISTIC_INIT_SUC -> onConnected(info)
            BleHelper.BleState.STATE_BT_CONNECT_FAIL -> {
                info.connectState = BleDeviceInfo.BleDeviceConnState.WAIT
                postToBus(EventMsg().apply {
                    target = info.did
                    action = Action.BLE_RECEIVER_CONNECT_DEVICE_FAIL
                    data1 = info
                })
            }
            BleHelper.BleState.STATE_BT_DISCONNECT -> onDisconnected(info)
            else -> Unit
        }
    }

    private val dataListener = BleHelper.BleDataListener { data, device ->
        val info = findByAddress(device.bluetoothDevice.address) ?: return@BleDataListener
        // An answer ends the wait for the message it answers.
        handler.post { queues[info.did]?.onAnswer(data) }
        postToBus(EventMsg().apply {
            target = info.did
            action = Action.BLE_RECEIVER_RECEIVE_DATA
            data1 = info
            data2 = data
        })
    }

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) = onFound(result)

        override fun onBatchScanResults(results: MutableList<ScanResult>) = results.forEach { onFound(it) }
    }

    override fun onCreate() {
        super.onCreate()
        EventBus.getDefault().register(this)
        bluetoothManager.addConnectionListener(connectionListener)
        bluetoothManager.addDataListener(dataListener)
        registerReceiver(bluetoothStateReceiver, IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED))
    }

    override fun onBind(intent: Intent?): IBinder = binder

    override fun onDestroy() {
        stopScan()
        synchronized(connectedDevices2) { connectedDevices2.toList() }.forEach { bluetoothManager.disconnect(it.bleDevice) }
        handler.removeCallbacksAndMessages(null)
        unregisterReceiver(bluetoothStateReceiver)
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun dealEventMsg(msg: EventMsg) {
        if (msg.target != "BleService") return
        when (msg.action) {
            Action.BLE_EVENT_START_SCAN -> startScan(msg.data3 as? ScanMode ?: ScanMode.HomeScan, msg)
            Action.BLE_EVENT_STOP_SCAN -> stopScan()
            Action.BLE_EVENT_CONNECT_DEVICE -> connect(msg.data1 as? String, msg)
            Action.BLE_EVENT_DISCONNECT_DEVICE -> disconnect(msg.data1 as? String)
            Action.BLE_EVENT_DELETE_DEVICE, Action.BLE_EVENT_REPLACE_DEVICE -> delete(msg.data1 as? String)
            Action.BLE_EVENT_BLUETOOTH_STATE -> postBluetoothState()
            Action.BLE_EVENT_INIT_DEVICE -> {
                val info = find(msg.data1 as? String) ?: return
                (msg.data2 as? BleDeviceInfo.BleDeviceConnState)?.let { info.connectState = it }
            }
            Action.BLE_EVENT_SEND_MSG, Action.BLE_EVENT_SEND_CONTROL, Action.BLE_EVENT_SEND_CONTROL_RN,
            Action.BLE_EVENT_SEND_PARAM, Action.BLE_EVENT_UPGRADE_DEVICE, Action.BLE_EVENT_READ_HISTORY -> {
                val info = find(msg.data1 as? String)
                // Bytes, or the hex text the React Native modules and the history reader send.
                val data = msg.data2 as? ByteArray ?: (msg.data2 as? String)?.let { RadixUtils.bssidToBytes(it) }
                if (info == null || info.connectState != BleDeviceInfo.BleDeviceConnState.SUC) {
                    postToBus(EventMsg().apply {
                        target = msg.data1 as? String
                        action = Action.BLE_RECEIVER_NOT_CONNECTED
                    })
                    (msg.listener as? EventMsgListener)?.onError(DpCodec.OrderCode.NO_CONNECTED, 0)
                    // A parameter send (BleDeviceConnector.sendParam) is told through its callback.
                    (msg.data3 as? app.ble.BleParamCallback)?.onFailure(Action.BLE_RECEIVER_NOT_CONNECTED)
                } else if (data != null) {
                    queueFor(info).addMsg(data, msg)
                }
            }
            else -> Unit
        }
    }

    private fun queueFor(info: BleDeviceInfo): DeviceMsgQueue =
        queues.getOrPut(info.did ?: "") { DeviceMsgQueue(info) }

    private fun find(did: String?): BleDeviceInfo? =
        if (did == null) null else synchronized(deviceInfos) { deviceInfos.firstOrNull { it.did == did } }

    private fun findByAddress(address: String?): BleDeviceInfo? =
        synchronized(deviceInfos) { deviceInfos.firstOrNull { it.mac == address } }

    private fun adapter(): BluetoothAdapter? =
        (getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter

    private fun hasPermission(): Boolean {
        val needed = if (Build.VERSION.SDK_INT >= 31) {
            arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        } else {
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }
        return needed.all { ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED }
    }

    /**
     * Checks Bluetooth can scan; tells the screens what is missing when it cannot, with the request
     * (data1) that the activities' Bluetooth dialog sends again once it is closed.
     */
    private fun ready(request: EventMsg?): Boolean {
        if (!hasPermission()) {
            postToBus(EventMsg().apply { mode = EventMsg.Multi_MODE; action = Action.BLE_RECEIVER_NO_PERMISSION; data1 = request })
            return false
        }
        if (adapter()?.isEnabled != true) {
            postToBus(EventMsg().apply { mode = EventMsg.Multi_MODE; action = Action.BLE_RECEIVER_NO_OPEN; data1 = request })
            return false
        }
        return true
    }

    fun postBluetoothState() {
        postToBus(EventMsg().apply {
            mode = EventMsg.Multi_MODE
            action = Action.BLE_RECEIVER_BLUETOOTH_STATE
            data1 = adapter()?.isEnabled == true
        })
    }

    @SuppressLint("MissingPermission")
    fun startScan(mode: ScanMode, request: EventMsg? = null) {
        if (!ready(request)) return
        if (scanMode == null) {
            adapter()?.bluetoothLeScanner?.startScan(scanCallback)
        }
        scanMode = mode
        Logger.logError(logTag, "startScan $mode")
        postToBus(EventMsg().apply { this.mode = EventMsg.Multi_MODE; action = Action.BLE_RECEIVER_START_SCAN_SUC })
    }

    @SuppressLint("MissingPermission")
    fun stopScan() {
        if (scanMode == null) return
        scanMode = null
        if (hasPermission()) {
            adapter()?.bluetoothLeScanner?.stopScan(scanCallback)
        }
        postToBus(EventMsg().apply { mode = EventMsg.Multi_MODE; action = Action.BLE_RECEIVER_STOP_SCAN_SUC })
    }

    /**
     * A device seen by the scan; a device advertises its did as its name. Unpaired scans report
     * devices no home holds yet; the other scans report the devices of the current home.
     */
    @SuppressLint("MissingPermission")
    private fun onFound(result: ScanResult) {
        val mode = scanMode ?: return
        val name = result.scanRecord?.deviceName ?: return
        val address = result.device.address
        val known = Business.getBleSubDevice(name) != null || Business.getMainDeviceByDid(name) != null
        if ((mode == ScanMode.Unpaired) == known) return
        val info = synchronized(deviceInfos) {
            deviceInfos.firstOrNull { it.mac == address } ?: BleDeviceInfo(BleDevice(result.device)).also {
                it.mac = address
                it.did = name
                deviceInfos.add(it)
            }
        }
        info.name = name
        info.rssi = result.rssi
        postToBus(EventMsg().apply {
            this.mode = EventMsg.Multi_MODE
            action = Action.BLE_RECEIVER_FOUND_DEVICE
            data1 = info
        })
        if (mode == ScanMode.ConnectScan && info.did == bleMonitor.did) {
            postConnectScanEvent(this, name)
        }
    }

    fun connect(did: String?, request: EventMsg? = null) {
        did ?: return
        val info = find(did)
        if (info == null) {
            // Not seen yet: scan for it and connect once it shows.
            synchronized(bleMonitor.lock) {
                bleMonitor.did = did
                bleMonitor.connStarted = false
            }
            // The request goes with it, for the Bluetooth dialog to send again once Bluetooth is on.
            startScan(ScanMode.ConnectScan, request)
            return
        }
        if (info.connectState != BleDeviceInfo.BleDeviceConnState.WAIT) return
        info.connectState = BleDeviceInfo.BleDeviceConnState.CONNECTING
        bluetoothManager.connect(info.bleDevice)
        // A link that is not set up in time is dropped.
        handler.postDelayed({
            if (info.connectState != BleDeviceInfo.BleDeviceConnState.SUC) InitFailDisconnectTask(info, this).invoke()
        }, INIT_TIMEOUT_MS)
    }

    fun disconnect(did: String?) {
        val info = find(did) ?: return
        bluetoothManager.disconnect(info.bleDevice)
        onDisconnected(info)
    }

    private fun delete(did: String?) {
        val info = find(did) ?: return
        disconnect(did)
        synchronized(deviceInfos) { deviceInfos.remove(info) }
        postToBus(EventMsg().apply {
            target = did
            action = Action.BLE_RECEIVER_DELETE_DEVICE
            data1 = did
        })
    }

    private fun onConnected(info: BleDeviceInfo) {
        info.isConnected = true
        info.connectState = BleDeviceInfo.BleDeviceConnState.SUC
        synchronized(connectedDevices2) { if (!connectedDevices2.contains(info)) connectedDevices2.add(info) }
        // The add screens and the device link read it addressed to the device's did.
        postToBus(EventMsg().apply {
            target = info.did
            action = Action.BLE_RECEIVER_DEVICE_CONNECT
            data1 = info
        })
        AttributeSuccessPublisher(info, this).invoke()
        ConnectionStateHandler(this).invoke(true)
        // A link nobody uses for a while is closed again.
        handler.postDelayed({
            if (queues[info.did] == null) WaitTimeoutDisconnectTask(info, this).invoke()
        }, IDLE_TIMEOUT_MS)
    }

    private fun onDisconnected(info: BleDeviceInfo) {
        info.isConnected = false
        info.connectState = BleDeviceInfo.BleDeviceConnState.WAIT
        synchronized(connectedDevices2) { connectedDevices2.remove(info) }
        queues.remove(info.did)
        postToBus(EventMsg().apply {
            mode = EventMsg.Multi_MODE
            action = Action.BLE_RECEIVER_DISCONNECTED_DEVICE_SUC
            data1 = info.did ?: ""
        })
        ConnectionStateHandler(this).invoke(false)
    }

    /**
     * An event a command carried (OperateModule's timer event), stamped with the home's time: kept
     * in the local store, then the store's events are reported.
     */
    private fun reportEvent(event: BleDeviceEventBean) {
        event.time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
            .apply { timeZone = TimeZone.getTimeZone(Business.mHome?.timeZone ?: "") }.format(Date())
        Schedulers.io().scheduleDirect {
            val store = HomGarDBHelper.provider.getInstance(this).helper
            store.use { BleDeviceEventInsert(event).invoke(this) }
            val stored = ArrayList<BleDeviceEventBean>()
            store.use { BleDeviceEventQuery(stored).invoke(this) }
            eventSubmitter.add(stored)
        }
    }

    /** Writes bytes to a connected device. */
    fun writeBytes(info: BleDeviceInfo, data: ByteArray) {
        if (ConnectedStateCheck(info).invoke()) {
            bluetoothManager.sendData(data, info.bleDevice)
        } else {
            Logger.logError(logTag, "writeBytes: ${info.did} is not connected")
        }
    }

    companion object {
        private const val MSG_TIMEOUT_MS = 5000L
        private const val INIT_TIMEOUT_MS = 15000L
        private const val IDLE_TIMEOUT_MS = 60000L
        private const val RETRIES = 3

        @JvmField
        val delegatedProperties: Array<KProperty<Any>> = arrayOf()

        @JvmStatic
        fun postToBus(msg: EventMsg) {
            EventBus.getDefault().post(msg)
        }

        /** Asks the service (through the bus) to connect to a device the scan just found. */
        @JvmStatic
        fun postConnectScanEvent(service: BleService, did: String?) {
            Logger.logError(service.logTag, "postConnectScanEvent did=$did")
            postToBus(EventMsg().apply {
                target = "BleService"
                action = Action.BLE_EVENT_CONNECT_DEVICE
                data1 = did
                data3 = ScanMode.ConnectScan
            })
        }

        /** Asks the device (through the bus) to take its control state again. */
        @JvmStatic
        fun sendDpControl(info: BleDeviceInfo) {
            postToBus(EventMsg().apply {
                target = "BleService"
                action = Action.BLE_EVENT_SEND_CONTROL
                data1 = info.did
            })
        }
    }
}

/** Posts a message on the bus for the service's helpers. */
internal fun BleService.postToBus(msg: EventMsg) = BleService.postToBus(msg)
