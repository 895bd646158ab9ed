/*
 * Wraps a lazily built BLE controller behind one shared instance and fans its events out to three
 * listener lists. The controller's single event listener, installed in the constructor, turns
 * device-found callbacks into scan listener calls, received bytes into data listener calls, and
 * connect, disconnect and state events into connection listener calls through notifyListeners.
 * Each public operation first calls isReady, which drops the controller for good once it has no
 * adapter, so later calls return early. Scanning builds a name filter and low-latency settings;
 * stopping clears the scanning flag, reports STATE_SEARCH_END and stops the scan timer.
 */
package ble2;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;

import com.lorrotor.homgar.HomgarApp;
import com.lorrotor.homgar.bean.BleDevice;

import java.util.ArrayList;

import permission.PermissionUtils;
import app.dialog.LogUtils;
import app.helpers.AppUtils;
import app.text.ConditionalCountdownThread;
import app.text.Logger;
import app.util.ListUtils;

import kotlin.jvm.internal.Intrinsics;

public final class BleHelper {
    /**
     * Both names lead to the same lazily created singleton; obtain it through getInstance rather
     * than the constructor, so that one controller and one set of listener lists exist.
     */
    public static final BleManagerProvider Companion = new BleManagerProvider();
    public static BleHelper instance;

    // The same provider and instance under the names the callers also use.
    public static final BleManagerProvider provider = Companion;

    public static BleManagerProvider getProvider() {
        return Companion;
    }

    public static BleHelper getInstance() {
        return Companion.getInstance();
    }
    /**
     * Listener lists are filled through the add methods, which skip entries already present.
     */
    public final ArrayList<BleConnectionListener> connectionListeners;
    /**
     * Null when the device lacks BLE or when isReady found no adapter; nothing shown sets it again
     * after the constructor.
     */
    public BleManager controller;
    public final ArrayList<BleDataListener> dataListeners;
    public final ArrayList<BleScanListener> scanListeners;
    public final String tag;

    public interface BleConnectionListener {
        void onStateChanged(BleState bleState, BleDevice bleDevice);
    }

    public interface BleDataListener {
        void onDataReceived(byte[] bArr, BleDevice bleDevice);
    }

    public enum BleState {
        STATE_SEARCH_BEGIN,
        STATE_SEARCH_END,
        STATE_BT_CONNECTING,
        STATE_BT_CONNECTED,
        STATE_BT_CONNECT_FAIL,
        STATE_BT_DISCONNECT,
        STATE_BT_CHARACTERISTIC_INIT,
        STATE_BT_CHARACTERISTIC_INIT_SUC,
        STATE_BT_WRITE_FAIL,
        STATE_BT_WRITE_SUC,
        STATE_BT_READ_RSSI,
        STATE_BT_READ_PHY
    }

    public interface BleScanListener {
        void onScanResult(BluetoothDevice bluetoothDevice, int i, ScanRecord scanRecord);
    }

    /**
     * Needs the application context to be available, because context is dereferenced straight
     * away.
     */
    public BleHelper() {
        this.tag = BleHelper.class.getSimpleName();
        this.connectionListeners = new ArrayList<>();
        this.scanListeners = new ArrayList<>();
        this.dataListeners = new ArrayList<>();
        Context context = HomgarApp.Companion.getContext();
        if (context.getPackageManager().hasSystemFeature("android.hardware.bluetooth_le")) {
            this.controller = new BleManager();
        }
        // The bridge listener is only installed when a usable controller exists at construction,
        // so a helper created without one never forwards events.
        if (isReady()) {
            BleEventDispatcher bleEventDispatcher = this.controller;
            Intrinsics.checkNotNull(bleEventDispatcher);
            bleEventDispatcher.listener = new BleEventDispatcher.BleEventListener() {
                @Override
                public final void onConnected() {
                    // Passes a null device, so the auto-disconnect in notifyListeners cannot fire
                    // from this path.
                    notifyListeners(BleHelper.this, BleState.STATE_BT_CONNECTED, null);
                }

                @Override
                public final void onDeviceFound(BluetoothDevice bluetoothDevice, int i, ScanRecord scanRecord) {
                    BleHelper bleHelper = BleHelper.this;
                    // The size is read once before the loop, so a listener added during a callback
                    // is not called for this result.
                    int size = bleHelper.scanListeners.size();
                    for (int i2 = 0; i2 < size; i2++) {
                        bleHelper.scanListeners.get(i2).onScanResult(bluetoothDevice, i, scanRecord);
                    }
                }

                @Override
                public final void onDisconnect(BleDevice bleDevice) {
                    notifyListeners(BleHelper.this, BleState.STATE_BT_DISCONNECT, bleDevice);
                }

                @Override
                public final void onReceiveData(byte[] bArr, BleDevice bleDevice) {
                    Logger.logError(BleHelper.this.tag, "onReceiveData");
                    BleHelper bleHelper = BleHelper.this;
                    int size = bleHelper.dataListeners.size();
                    for (int i = 0; i < size; i++) {
                        bleHelper.dataListeners.get(i).onDataReceived(bArr, bleDevice);
                    }
                }

                @Override
                public final void onSearchEvent(BleState bleState, BleDevice bleDevice) {
                    Logger logger = Logger.instance;
                    String str = BleHelper.this.tag;
                    StringBuilder sb = new StringBuilder("searchEvent:");
                    sb.append(bleState);
                    sb.append(", device \uff1a");
                    BluetoothDevice bluetoothDevice;
                    String address;
                    // Logs a null address when either the device or its BluetoothDevice is
                    // missing, instead of failing.
                    if (bleDevice != null && (bluetoothDevice = bleDevice.getBluetoothDevice()) != null) {
                        address = bluetoothDevice.getAddress();
                    } else {
                        address = null;
                    }
                    LogUtils.appendAndLog(sb, address, logger, str);
                    // Every search-event state, connection states included, ends up in
                    // notifyListeners.
                    notifyListeners(BleHelper.this, bleState, bleDevice);
                }
            };
        }
    }

    /**
     * Calls every connection listener in insertion order. If none is registered, a device that
     * just reached STATE_BT_CONNECTED or STATE_BT_CHARACTERISTIC_INIT is disconnected again so
     * that no link is left open unattended. Example: with an empty list,
     * STATE_BT_CHARACTERISTIC_INIT and a non-null device trigger disconnect; STATE_BT_DISCONNECT
     * or a null device only logs.
     */
    public static final void notifyListeners(BleHelper bleHelper, BleState bleState, BleDevice bleDevice) {
        int size = bleHelper.connectionListeners.size();
        for (int i = 0; i < size; i++) {
            bleHelper.connectionListeners.get(i).onStateChanged(bleState, bleDevice);
        }
        if (bleHelper.connectionListeners.isEmpty()) {
            Logger.logError(bleHelper.tag, "listeners.isEmpty()");
            // Nobody handles the connection, so a newly connected device is released again
            if ((bleState == BleState.STATE_BT_CONNECTED || bleState == BleState.STATE_BT_CHARACTERISTIC_INIT) && bleDevice != null) {
                bleHelper.disconnect(bleDevice);
            }
        }
    }

    /**
     * The result comes from isBluetoothEnabled, so it reflects the adapter state, not whether any
     * device is linked.
     */
    public final boolean isConnected() {
        if (!isReady()) {
            return false;
        }
        BleManager bleManager = this.controller;
        Intrinsics.checkNotNull(bleManager);
        return bleManager.isBluetoothEnabled();
    }

    /**
     * Side effect: a controller without an adapter is set to null here, so every later check fails
     * fast and skips the adapter query.
     */
    public final boolean isReady() {
        BleManager bleManager = this.controller;
        if (bleManager != null) {
            if (bleManager.hasAdapter()) {
                return true;
            }
            this.controller = null;
        }
        return false;
    }

    public final boolean isScanning() {
        if (!isReady()) {
            return false;
        }
        BleManager bleManager = this.controller;
        Intrinsics.checkNotNull(bleManager);
        return bleManager.scanning;
    }

    /**
     * Does nothing without a ready controller; otherwise it only forwards to the controller's
     * enableBluetooth.
     */
    public final void release() {
        if (isReady()) {
            BleManager bleManager = this.controller;
            Intrinsics.checkNotNull(bleManager);
            bleManager.enableBluetooth();
        }
    }

    /**
     * contains uses equals, so a listener registered twice still receives each event once.
     */
    public final void addDataListener(BleDataListener bleDataListener) {
        Intrinsics.checkNotNullParameter(bleDataListener, "listener");
        if (!this.dataListeners.contains(bleDataListener)) {
            this.dataListeners.add(bleDataListener);
        }
    }

    public final void addConnectionListener(BleConnectionListener bleConnectionListener) {
        Intrinsics.checkNotNullParameter(bleConnectionListener, "listener");
        if (!this.connectionListeners.contains(bleConnectionListener)) {
            this.connectionListeners.add(bleConnectionListener);
        }
    }

    /**
     * Returns silently, without any event, if no controller is ready, Bluetooth is off or the
     * connect permission check fails.
     */
    public final void connect(BleDevice bleDevice) {
        Intrinsics.checkNotNullParameter(bleDevice, "bleDevice");
        Logger.logError(this.tag, "connect");
        if (!isReady()) {
            return;
        }
        BleManager bleManager = this.controller;
        Intrinsics.checkNotNull(bleManager);
        if (bleManager.isBluetoothEnabled()) {
            // From API 31 the connect permission must be granted at runtime; a non-zero check
            // result aborts the connection.
            if (Build.VERSION.SDK_INT >= 31) {
                if (PermissionUtils.checkPermission(HomgarApp.Companion.getContext(), "android.permission.BLUETOOTH_CONNECT") != 0) {
                    return;
                }
            }
            BluetoothDevice bluetoothDevice = bleDevice.getBluetoothDevice();
            Context context = HomgarApp.Companion.getContext();
            // The returned GATT handle is stored on the device, so later writes and disconnects
            // work through that same device object.
            bleDevice.setGatt(bluetoothDevice.connectGatt(context, false, bleManager.gattCallback, 2));
            Logger.logError(bleManager.tag, AppUtils.newBuilderWith("connectDevice ").append(bleDevice.getGatt()).toString());
            // Listeners only learn of the attempt through STATE_BT_CONNECTING; the outcome arrives
            // later through the controller's gattCallback.
            bleManager.dispatchEvent(BleState.STATE_BT_CONNECTING, bleDevice);
        }
    }

    /**
     * Skipped without a ready controller; otherwise the controller's disconnectGatt does the work.
     */
    public final void disconnect(BleDevice bleDevice) {
        Intrinsics.checkNotNullParameter(bleDevice, "bleDevice");
        if (!isReady()) {
            return;
        }
        Logger.logError(this.tag, "manager.disconnect device");
        BleManager bleManager = this.controller;
        Intrinsics.checkNotNull(bleManager);
        bleManager.disconnectGatt(bleDevice);
    }

    /**
     * The bytes are handed to the controller unchanged; without a ready controller they are
     * dropped.
     */
    public final void sendData(byte[] bArr, BleDevice bleDevice) {
        Intrinsics.checkNotNullParameter(bArr, "bytes");
        Intrinsics.checkNotNullParameter(bleDevice, "bleDevice");
        if (!isReady()) {
            return;
        }
        BleManager bleManager = this.controller;
        Intrinsics.checkNotNull(bleManager);
        bleManager.writeData(bArr, bleDevice);
    }

    /**
     * Matches only devices advertising exactly the given name, in low-latency mode.
     */
    public final void startScan(String str) {
        Intrinsics.checkNotNullParameter(str, "bleName");
        if (!isReady()) {
            return;
        }
        BleManager bleManager = this.controller;
        Intrinsics.checkNotNull(bleManager);
        ScanFilter build = new ScanFilter.Builder().setDeviceName(str).build();
        ScanSettings.Builder scanMode = new ScanSettings.Builder().setScanMode(2);
        Intrinsics.checkNotNullExpressionValue(scanMode, "settings.setScanMode(Sca\u2026gs.SCAN_MODE_LOW_LATENCY)");
        // Extended (non-legacy) advertising on all supported PHYs is requested only on API 26+
        // when the adapter supports LE Coded PHY; otherwise the plain low-latency settings are
        // used.
        if (Build.VERSION.SDK_INT >= 26 && bleManager.adapter.isLeCodedPhySupported()) {
            ScanSettings.Builder legacy = scanMode.setLegacy(false);
            Intrinsics.checkNotNullExpressionValue(legacy, "settings.setLegacy(false)");
            scanMode = legacy.setPhy(ScanSettings.PHY_LE_ALL_SUPPORTED);
            Intrinsics.checkNotNullExpressionValue(scanMode, "settings.setPhy(ScanSettings.PHY_LE_ALL_SUPPORTED)");
        }
        ScanSettings build2 = scanMode.build();
        ScanFilter[] scanFilterArr = new ScanFilter[1];
        Intrinsics.checkNotNullExpressionValue(build, "filter");
        scanFilterArr[0] = build;
        ArrayList arrayList = ListUtils.arrayListOf(scanFilterArr);
        Intrinsics.checkNotNullExpressionValue(build2, "settingsBuild");
        // The filter goes in as a one-element list, since startScan2 takes a list of filters.
        bleManager.startScan2(arrayList, build2, true);
    }

    /**
     * Order matters: the scanning flag is cleared first, so isScanning reports false even if the
     * permission check then returns early; in that case no STATE_SEARCH_END is sent and the timer
     * keeps running.
     */
    public final void stopScan2() {
        if (!isReady()) {
            return;
        }
        BleManager bleManager = this.controller;
        Intrinsics.checkNotNull(bleManager);
        bleManager.scanning = false;
        if (Build.VERSION.SDK_INT >= 31) {
            if (PermissionUtils.checkPermission(HomgarApp.Companion.getContext(), "android.permission.BLUETOOTH_CONNECT") != 0) {
                return;
            }
        }
        // The system scanner is only asked to stop while Bluetooth is enabled, but
        // STATE_SEARCH_END is still dispatched and the timer cleared when it is off.
        if (bleManager.isBluetoothEnabled()) {
            bleManager.adapter.getBluetoothLeScanner().stopScan(bleManager.scanCallback);
        }
        bleManager.dispatchEvent(BleState.STATE_SEARCH_END, null);
        // Interrupting and clearing the scan timer stops it from acting on a scan that has already
        // been stopped.
        ConditionalCountdownThread conditionalCountdownThread = bleManager.scanTimer;
        if (conditionalCountdownThread != null) {
            conditionalCountdownThread.interrupt();
            bleManager.scanTimer = null;
        }
    }

    /**
     * synchronized makes concurrent first calls build only one BleHelper.
     */
    public static final class BleManagerProvider {
        public final synchronized BleHelper getInstance() {
            if (BleHelper.instance == null) {
                BleHelper.instance = new BleHelper();
            }
            BleHelper bleHelper = BleHelper.instance;
            Intrinsics.checkNotNull(bleHelper);
            return bleHelper;
        }
    }
}
