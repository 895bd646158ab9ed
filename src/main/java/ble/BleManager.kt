/*
 * Tracks BLE peripherals that advertise the name in bleName, decides which ones to connect, keeps
 * the connected ones and routes their packets to a callback. Three lists keyed by MAC address,
 * guarded by lock, carry a device through its life. A scan result or connect() puts it in
 * connectingDevices, BT_CONNECTED moves it to bleDevices, and a MODE_DEV_TO_PHONE packet copies it
 * into foundDevices. The state field (scan, pause or release) decides how each BleHelper event is
 * handled. connect() registers stateListener and dataListener with the shared BleHelper,
 * WatchdogThread polls every 500 ms to switch scanning on or off, and release() tears everything
 * down.
 */
package ble

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanRecord
import android.content.pm.PackageManager
import android.os.Build
import ble2.BleHelper
import com.lorrotor.homgar.HomgarApp
import com.lorrotor.homgar.bean.AddScanDevBean
import com.lorrotor.homgar.bean.BleDevice
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import dispatch.InitDeviceTask
import app.helpers.TransformUtils
import link.SendFailDataTask
import com.lorrotor.homgar.smartPlus.bean.DeviceBean
import app.text.Logger

import androidx.core.content.ContextCompat
import org.greenrobot.eventbus.EventBus
/**
 * datumCode is read only by stateListener, which passes it to each InitDeviceTask started on
 * characteristic init.
 */
class BleManager(datumCode: BleDatumCode) {

    @JvmField
    val tag: String = BleManager::class.java.simpleName
    /**
     * Matched against ScanRecord.deviceName in scanListener and passed to startScan by the
     * watchdog; results with any other name are only logged.
     */
    val bleName = "homgar_ble"

    /**
     * 状态
     */
    private var state = STATE_SCAN

    /**
     * Monitor for the three device lists; the listener branches that change them take it, and
     * release() takes it for the final clear.
     */
    val lock: Any = Any()

    /**
     * Devices whose link is up or being re-established, matched by MAC address throughout;
     * sendBytes writes only to devices found here.
     */
    @JvmField
    val bleDevices = ArrayList<BleDevice>()
    /**
     * Devices that have sent at least one MODE_DEV_TO_PHONE packet; an address here survives
     * SEARCH_BEGIN pruning and is reconnected on later scan results.
     */
    @JvmField
    val foundDevices = ArrayList<BleDevice>()
    /**
     * Devices for which connect was issued but BT_CONNECTED has not yet arrived; its size plus
     * that of bleDevices caps new connections at five.
     */
    val connectingDevices = ArrayList<BleDevice>()
    /**
     * Runtime permissions checked from API 31 on; until all three are granted the watchdog only
     * sleeps.
     */
    val permissions = arrayOf(
        Manifest.permission.BLUETOOTH_SCAN,
        Manifest.permission.BLUETOOTH_CONNECT,
        Manifest.permission.BLUETOOTH_ADVERTISE
    )
    /**
     * Shared BleHelper singleton; release() detaches only this manager's own listener objects from
     * it.
     */
    @JvmField
    val bleManager = BleHelper.getInstance()
    /**
     * Receives parsed beans, Wi-Fi init devices and SSIDs; while it is null, MODE_DEV_TO_PHONE
     * packets end in a disconnect.
     */
    var callback: BleCallback? = null

    /**
     * Set from outside; release() interrupts it and clears the reference.
     */
    @JvmField
    var thread: WatchdogThread? = null

    /**
     * Hooks called from dataListener, one per packet kind that reaches the app.
     */
    interface BleCallback {
        fun onDevice(device: BleDevice)
        fun onBean(bean: DeviceBean)
        fun onSsid(ssid: String)
    }

    /**
     * Polling loop that keeps scanning in step with the helper's isConnected flag while state is
     * STATE_SCAN, checking every 500 ms until stopped.
     */
    inner class WatchdogThread : Thread() {

        /**
         * Loop exit flag, also checked between helper calls so a pending stop skips further scan
         * calls.
         */
        var stopped = false

        /**
         * Sets the flag as well as interrupting, so a thread that is not sleeping still leaves at
         * the next check.
         */
        override fun interrupt() {
            super.interrupt()
            stopped = true
        }

        override fun run() {
            super.run()
            try {
                while (!stopped) {
                    // Below API 31 the check is skipped; on 31 and above every entry in
                    // permissions must be granted, otherwise this pass only sleeps.
                    if (Build.VERSION.SDK_INT < 31 || permissions.all {
                            ContextCompat.checkSelfPermission(
                                HomgarApp.context,
                                it
                            ) == PackageManager.PERMISSION_GRANTED
                        }) {
                        // In STATE_PAUSE or STATE_RELEASE scanning is left as it is.
                        if (this@BleManager.state == STATE_SCAN) {
                            // Helper connected but idle restarts the name-filtered scan; helper
                            // not connected stops any running scan.
                            if (bleManager.isConnected) {
                                if (!bleManager.isScanning) {
                                    if (stopped) return
                                    bleManager.startScan(bleName)
                                }
                            } else {
                                if (bleManager.isScanning) {
                                    bleManager.stopScan2()
                                    if (stopped) return
                                }
                            }
                        }
                    }
                    sleep(500L)
                }
            } catch (e: InterruptedException) {
                // An interrupt during sleep lands here and ends the thread.
                e.printStackTrace()
            }
        }
    }

    /**
     * 监听状态变化
     */
    val stateListener = object : BleHelper.BleConnectionListener {
        // Each BleHelper event changes the lists according to the current state; the branches that
        // read or change them do so under lock.
        override fun onStateChanged(bleState: BleHelper.BleState, device: BleDevice?) {
            when (bleState) {
                // At scan start pending connections are forgotten and bleDevices is pruned to
                // addresses also in foundDevices; for example bleDevices [A,B,C] with foundDevices
                // [B] leaves [B].
                BleHelper.BleState.STATE_SEARCH_BEGIN -> {
                    if (state == STATE_SCAN) {
                        synchronized(lock) {
                            connectingDevices.clear()
                            // Index loop because items are removed in place; after a removal i--
                            // and i++ leave i on the element that slid into the freed slot.
                            var i = 0
                            while (i < bleDevices.size) {
                                var contain = false
                                for (bleDev in foundDevices) {
                                    if (bleDev.bluetoothDevice.address == bleDevices[i].bluetoothDevice.address) {
                                        contain = true
                                        break
                                    }
                                }
                                if (!contain) {
                                    bleDevices.removeAt(i)
                                    i--
                                }
                                i++
                            }
                        }
                    }
                }
                // A completed connection moves a device from connectingDevices to bleDevices; in
                // STATE_PAUSE the event is ignored.
                BleHelper.BleState.STATE_BT_CONNECTED -> {
                    synchronized(lock) {
                        when (state) {
                            STATE_PAUSE -> {

                            }
                            else -> {
                                if (device != null) {
                                    val index = connectingDevices.indexOfFirst {
                                        it.bluetoothDevice.address == device.bluetoothDevice.address
                                    }
                                    if (index != -1) {
                                        connectingDevices.removeAt(index)
                                        bleDevices.add(device)
                                    } else {
                                        // Connections not tracked as pending, such as reconnects
                                        // from scanListener's known-device branch, either refresh
                                        // the stored BluetoothDevice for a known address or are
                                        // appended.
                                        val findDevice =
                                            bleDevices.firstOrNull { it.bluetoothDevice.address == device.bluetoothDevice.address }
                                        if (findDevice != null) {
                                            findDevice.bluetoothDevice = device.bluetoothDevice
                                        } else {
                                            bleDevices.add(device)
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // In scan state a failed address is dropped only if it never reported into
                // foundDevices, so known devices stay listed for reconnection; in release state it
                // is dropped from every list; in pause nothing changes.
                BleHelper.BleState.STATE_BT_CONNECT_FAIL -> {
                    synchronized(lock) {
                        val address = device?.bluetoothDevice?.address
                        when (state) {
                            STATE_SCAN -> {
                                if (foundDevices.none { it.bluetoothDevice.address == address }) {
                                    bleDevices.removeAll { it.bluetoothDevice.address == address }
                                    connectingDevices.removeAll { it.bluetoothDevice.address == address }
                                }
                            }
                            STATE_RELEASE -> {
                                connectingDevices.removeAll {
                                    it.bluetoothDevice.address == address
                                }
                                bleDevices.removeAll {
                                    it.bluetoothDevice.address == address
                                }
                                foundDevices.removeAll {
                                    it.bluetoothDevice.address == address
                                }
                            }
                        }
                    }
                }
                // In scan state a disconnect removes the address from bleDevices and
                // connectingDevices but keeps it in foundDevices, then posts
                // BLE_RECEIVER_DISCONNECTED_DEVICE_SUC carrying the address; in release state it
                // is purged everywhere.
                BleHelper.BleState.STATE_BT_DISCONNECT -> {
                    synchronized(lock) {
                        val address = device?.bluetoothDevice?.address
                        when (state) {
                            STATE_RELEASE -> {
                                connectingDevices.removeAll {
                                    it.bluetoothDevice.address == address
                                }
                                bleDevices.removeAll {
                                    it.bluetoothDevice.address == address
                                }
                                foundDevices.removeAll {
                                    it.bluetoothDevice.address == address
                                }
                            }
                            STATE_SCAN -> {
                                Logger.logError(tag, "STATE_BT_DISCONNECT -> bleState:STATE_SCAN ${device?.gatt}")
                                // Uses an explicit iterator so each matching entry's gatt can be
                                // logged before it is removed.
                                val iterator = bleDevices.iterator()
                                while (iterator.hasNext()) {
                                    val dev = iterator.next()
                                    if (dev.bluetoothDevice.address == address) {
                                        Logger.logError(tag, "STATE_BT_DISCONNECT -> bleState:STATE_SCAN  bleDevices:${dev.gatt}")
                                        iterator.remove()
                                    }
                                }
                                connectingDevices.removeAll {
                                    it.bluetoothDevice.address == address
                                }
                                val eventMsg = EventMsg()
                                eventMsg.mode = "multi"
                                eventMsg.action = Action.BLE_RECEIVER_DISCONNECTED_DEVICE_SUC
                                eventMsg.data1 = device?.bluetoothDevice?.address
                                EventBus.getDefault().post(eventMsg)
                            }
                        }
                    }
                }
                // While connecting, every bleDevices entry with the same address is replaced by
                // the object the helper reports, so later sends go through that instance.
                BleHelper.BleState.STATE_BT_CONNECTING -> {
                    synchronized(lock) {
                        if (state != STATE_RELEASE && device != null) {
                            for (i in bleDevices.indices) {
                                if (bleDevices[i].bluetoothDevice.address == device.bluetoothDevice.address) {
                                    bleDevices[i] = device
                                }
                            }
                        }
                    }
                }
                // Once characteristics are ready, the last bleDevices entry for the address gets
                // an InitDeviceTask on a new thread with datumCode and 3; INIT_DEVICE_SUC is
                // posted even when no entry matches.
                BleHelper.BleState.STATE_BT_CHARACTERISTIC_INIT -> {
                    val dataCode = datumCode
                    synchronized(lock) {
                        if (state != STATE_RELEASE && device != null) {
                            val bleDevice =
                                bleDevices.lastOrNull { it.bluetoothDevice.address == device.bluetoothDevice.address }
                            if (bleDevice != null) {
                                Thread(InitDeviceTask(this@BleManager, dataCode, bleDevice, 3)).start()
                            }
                            val eventMsg = EventMsg()
                            eventMsg.mode = "multi"
                            eventMsg.action = Action.BLE_RECEIVER_INIT_DEVICE_SUC
                            EventBus.getDefault()
                                .post(eventMsg)
                        }
                    }
                }
                // Pending failData goes to a SendFailDataTask only while the address is still in
                // bleDevices; the field is cleared first so a later INIT_SUC does not send it
                // again.
                BleHelper.BleState.STATE_BT_CHARACTERISTIC_INIT_SUC -> {
                    val hasConnected = synchronized(lock) {
                        bleDevices.any { it.bluetoothDevice.address == device?.bluetoothDevice?.address }
                    }
                    if (hasConnected && device?.failData != null) {
                        val failData = device.failData!!
                        device.failData = null
                        Thread(SendFailDataTask(this@BleManager, failData, device, 3)).start()
                    }
                }
                else -> {

                }
            }
        }
    }

    /**
     * 扫描回调
     */
    val scanListener = object : BleHelper.BleScanListener {

        // Acts only in STATE_SCAN and only on the name in bleName; other results are logged and
        // dropped.
        override fun onScanResult(device: BluetoothDevice, rssi: Int, record: ScanRecord?) {
            if (state == STATE_SCAN) {
                if (record?.deviceName == bleName) {
                    Logger.logError(this@BleManager.tag, "onFoundDevice:${device.address}")
                    // Built before the lock and used only if a connect is issued.
                    val bleDevice = BleDevice(device)
                    synchronized(lock) {
                        val contains =
                            foundDevices.any {
                                it.bluetoothDevice.address == device.address
                            }
                        // A known device is reconnected only when absent from bleDevices, and is
                        // not added to connectingDevices, so BT_CONNECTED handles it through the
                        // else path.
                        if (contains) {
                            if (!bleDevices.any { it.bluetoothDevice.address == device.address }) {
                                Logger.logError(this@BleManager.tag, "connect1")
                                bleManager.connect(bleDevice)
                                Logger.logError(this@BleManager.tag, "\u91cd\u65b0\u8fde\u63a5\u8bbe\u5907" + device.address)
                            }
                        } else {
                            val contain1 = connectingDevices.any {
                                it.bluetoothDevice.address == device.address
                            }
                            val contain2 = bleDevices.any {
                                it.bluetoothDevice.address == device.address
                            }
                            // A new device is connected only if untracked and pending plus
                            // connected is under five; for example 2 pending and 2 connected allow
                            // one more, while 3 and 2 refuse.
                            if (!contain2 && !contain1 && (connectingDevices.size + bleDevices.size < 5)) {
                                Logger.logError(this@BleManager.tag, "connect2")
                                bleManager.connect(bleDevice)
                                connectingDevices.add(bleDevice)
                                Logger.logError(this@BleManager.tag, "\u8fde\u63a5\u8bbe\u5907" + device.address)
                            }
                        }
                    }
                } else {
                    Logger.logError(
                        this@BleManager.tag,
                        "${record?.deviceName} return foundDevice"
                    )
                }
            } else {
                Logger.logError(
                    this@BleManager.tag,
                    "${TransformUtils.scanStateName(state)} return foundDevice"
                )
            }
        }

    }

    /**
     * 数据回调
     */
    val dataListener = object : BleHelper.BleDataListener {
        // The first byte selects the packet kind; empty packets and unknown kinds are ignored.
        override fun onDataReceived(value: ByteArray, device: BleDevice) {
            if (value.isNotEmpty())
                when (value[0].toInt()) {
                    // Status report: parsed into a DeviceBean tagged with the sender's address,
                    // and if that address is in bleDevices the entry is added to or replaced in
                    // foundDevices.
                    MODE_DEV_TO_PHONE -> {
                        var hasCallback = false
                        val deviceBean = DeviceBean.parse(value)
                        if (deviceBean != null) {
                            deviceBean.found = true
                            val address = device.bluetoothDevice.address
                            deviceBean.address = address
                            synchronized(lock) {
                                var index = -1
                                // Walks the whole list, so the last matching index wins.
                                for (i in foundDevices.indices) {
                                    if (foundDevices[i].bluetoothDevice.address == deviceBean.address) {
                                        index = i
                                    }
                                }
                                val dev =
                                    bleDevices.firstOrNull { it.bluetoothDevice.address == deviceBean.address }
                                if (dev != null) {
                                    if (index == -1) {
                                        foundDevices.add(dev)
                                    } else {
                                        foundDevices[index] = dev
                                    }
                                }
                            }
                            if (callback != null) {
                                hasCallback = true
                                callback!!.onBean(deviceBean)
                            }
                        }
                        // No bean parsed or no callback set, so the link is dropped.
                        if (!hasCallback) {
                            bleManager.disconnect(device)
                        }
                    }
                    // Wi-Fi error: a parsed AddScanDevBean is posted as BLE_SMART_CONFIG_FAIL, and
                    // the device is disconnected whether or not parsing succeeded.
                    MODE_WIFI_ERR -> {
                        val scanParam = AddScanDevBean.fromErrParam(value)
                        scanParam?.let {
                            val eventMsg = EventMsg()
                            eventMsg.action = Action.BLE_SMART_CONFIG_FAIL
                            eventMsg.mode = "multi"
                            eventMsg.data1 = it
                            EventBus.getDefault()
                                .post(eventMsg)
                        }
                        bleManager.disconnect(device)
                    }
                    // Passes the device itself to onDevice; without a callback nothing happens.
                    MODE_WIFI_INIT -> {
                        if (callback != null) {
                            callback!!.onDevice(device)
                        }
                    }
                    // Layout is cmd in byte 1, index in byte 2, SSID length in byte 3 and the
                    // UTF-8 SSID from byte 4; for example a length of 4 takes bytes 4 to 7, so at
                    // least 8 bytes are needed.
                    MODE_WIFI_LIST -> {
                        try {
                            if (value.size >= 5) {
                                val cmd = value[1];
                                val index = value[2]
                                val ssidLen = value[3]
                                // ssidLen is a signed byte, so lengths above 127 read as negative
                                // and are skipped; a length running past the packet end makes
                                // copyOfRange throw, and the catch below logs it.
                                if (ssidLen > 0) {
                                    val ssidBs =
                                        value.copyOfRange(4, 4 + ssidLen.toInt())
                                    val ssid = String(ssidBs, Charsets.UTF_8)
                                    Logger.logError(this@BleManager.tag, "ssid:" + ssid)
                                    callback?.onSsid(ssid)
                                }
                            }
                        } catch (e: IndexOutOfBoundsException) {
                            Logger.logError(
                                this@BleManager.tag,
                                e.stackTraceToString()
                            )
                        } catch (e: NumberFormatException) {
                            Logger.logError(
                                this@BleManager.tag,
                                e.stackTraceToString()
                            )
                        }

                    }
                }
        }
    }

    /**
     * Sends the two-byte packet [MODE_DEV_TO_PHONE, mode] to a device in foundDevices; unknown
     * MACs are ignored and only the low byte of mode is kept.
     */
    fun sendModeCommand(mode: Int, bleMac: String) {
        val findDevice =
            foundDevices.firstOrNull { it.bluetoothDevice.address == bleMac }
        if (findDevice != null) {
            bleManager.sendData(arrayOf(MODE_DEV_TO_PHONE.toByte(), mode.toByte()).toByteArray(), findDevice)
        }
    }

    /**
     * Writes through the bleDevices entry for the address, which may be a newer instance than the
     * argument; if the address is absent the given device is disconnected instead.
     */
    fun sendBytes(value: ByteArray, device: BleDevice) {
        val bleDevice =
            bleDevices.firstOrNull { it.bluetoothDevice.address == device.bluetoothDevice.address }
        if (bleDevice != null) {
            bleManager.sendData(value, bleDevice)
        } else {
            bleManager.disconnect(device)
        }
    }

    /**
     * Manual connect: registers this manager's listeners, switches to STATE_SCAN, sets
     * BleDevice.bleDeviceMod to 1 and records the device as pending so BT_CONNECTED moves it into
     * bleDevices.
     */
    fun connect(bleDevice: BleDevice) {
        bleManager.addConnectionListener(stateListener)
        bleManager.addDataListener(dataListener)
        setState(STATE_SCAN)
        BleDevice.bleDeviceMod = 1
        Logger.logError(this.tag, "connDevice")
        bleManager.connect(bleDevice)
        connectingDevices.add(bleDevice)
        Logger.logError(this.tag, "\u8fde\u63a5\u8bbe\u5907${bleDevice.bluetoothDevice.address}")
    }

    /**
     * Changes how every listener branch behaves from the next event on; no lock is taken.
     */
    fun setState(newState: Int) {
        state = newState
        Logger.logError(this.tag, "bleState:${TransformUtils.scanStateName(state)}")
    }

    companion object {
        private const val STATE_SCAN = 1
        private const val STATE_PAUSE = 2
        private const val STATE_RELEASE = 3

        /**
         * First-byte values of incoming packets dispatched in dataListener; MODE_DEV_TO_PHONE also
         * starts outgoing mode commands.
         */
        private const val MODE_DEV_TO_PHONE = 17
        private const val MODE_WIFI_ERR = 18
        private const val MODE_WIFI_INIT = 19
        private const val MODE_WIFI_LIST = 20

        /**
         * Switches to STATE_RELEASE first so events raised by the disconnects below purge the
         * lists instead of re-adding entries. It then stops the watchdog and scanning, detaches
         * this manager's listeners, disconnects and clears every tracked device, and finally
         * resets BleDevice's mode.
         */
        @JvmStatic
        fun release(manager: BleManager) {
            with(manager) {
                setState(STATE_RELEASE)
                thread?.interrupt()
                thread = null
                with(bleManager) {
                    if (isConnected) {
                        stopScan2()
                        // Works on a copy so the loop is unaffected if disconnect callbacks change
                        // bleDevices.
                        val list = bleDevices.toMutableList()
                        if (bleManager.isReady) {
                            for (dev in list) {
                                disconnect(dev)
                            }
                        }
                    }
                    if (scanListeners.contains(scanListener)) {
                        scanListeners.remove(scanListener)
                    }
                    if (dataListeners.contains(dataListener)) {
                        dataListeners.remove(dataListener)
                    }
                    if (connectionListeners.contains(stateListener)) {
                        connectionListeners.remove(stateListener)
                    }
                    // This pass runs whatever isReady is; a device held in more than one list
                    // receives disconnect more than once.
                    synchronized(lock) {
                        for (dev in connectingDevices) disconnect(dev)
                        for (dev in bleDevices) disconnect(dev)
                        for (dev in foundDevices) disconnect(dev)
                        connectingDevices.clear()
                        bleDevices.clear()
                        foundDevices.clear()
                    }
                }
            }
            // Runs after the lists are cleared, outside the helper scope.
            BleDevice.resetMode()
        }
    }

}
