package ble2;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;

import com.lorrotor.homgar.HomgarApp;
import com.lorrotor.homgar.bean.BleDevice;

import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import app.dispatch2.MtuRequestTask;
import app.text.ConditionalCountdownThread;
import app.text.Logger;
import kotlin.Unit;
import permission.PermissionUtils;

/**
 * The GATT controller that BleHelper drives. It owns the adapter and the LE scan (each result goes
 * through BleScanCallback to the listener) and reports every step of a link through the listener:
 * STATE_BT_CONNECTED once the MTU request is made (MtuRequestTask), STATE_BT_CHARACTERISTIC_INIT
 * when the services are discovered and the characteristics picked (BleDevice.initServiceAndChara),
 * STATE_BT_CHARACTERISTIC_INIT_SUC when notifications are on, then the writes, the notified data
 * and the disconnect. One BleDevice object stands for one open link in all its events.
 */
public final class BleManager extends BleEventDispatcher {
    /** The Client Characteristic Configuration descriptor, written to turn notifications on. */
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * How long a timed scan runs before it stops by itself; the watchdog of ble.BleManager then starts
     * the next one. The platform refuses more than five scan starts in 30 s, so a period stays above 6 s.
     */
    private static final long SCAN_PERIOD_MS = 10000L;

    public static final LinkState Companion = new LinkState();

    /** Null when the device has no Bluetooth; BleHelper.isReady then drops this controller. */
    public final BluetoothAdapter adapter;
    public volatile boolean scanning;
    public ConditionalCountdownThread scanTimer;
    public final BleScanCallback scanCallback = new BleScanCallback(this);
    /** The open links by device address. */
    private final HashMap<String, BleDevice> links = new HashMap<>();

    public static final class LinkState {
        /** The connection state (BluetoothProfile.STATE_*) that the last GATT callback reported. */
        public volatile int state = BluetoothProfile.STATE_DISCONNECTED;
    }

    public final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Companion.state = newState;
            String address = gatt.getDevice().getAddress();
            Logger.logError(tag, "onConnectionStateChange " + address + " status=" + status + " newState=" + newState);
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                BleDevice device = new BleDevice(gatt);
                synchronized (links) {
                    links.put(address, device);
                }
                // The MTU request waits on its own thread; it reports STATE_BT_CONNECTED.
                new Thread(new MtuRequestTask(BleManager.this, device, gatt, address)).start();
            } else if (status != BluetoothGatt.GATT_SUCCESS || newState == BluetoothProfile.STATE_DISCONNECTED) {
                BleDevice device;
                synchronized (links) {
                    device = links.remove(address);
                }
                gatt.close();
                if (device == null) {
                    // The link never opened.
                    dispatchEvent(BleHelper.BleState.STATE_BT_CONNECT_FAIL, new BleDevice(gatt));
                } else if (listener != null) {
                    listener.onDisconnect(device);
                }
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            Logger.logError(tag, "onMtuChanged mtu=" + mtu + " status=" + status);
            if (hasConnectPermission() && !gatt.discoverServices()) {
                dispatchEvent(BleHelper.BleState.STATE_BT_CONNECT_FAIL, linkOf(gatt));
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BleDevice device = linkOf(gatt);
            if (status != BluetoothGatt.GATT_SUCCESS) {
                dispatchEvent(BleHelper.BleState.STATE_BT_CONNECT_FAIL, device);
                return;
            }
            device.initServiceAndChara();
            device.setWriteCharacteristic(characteristicOf(gatt, device.getWrite_UUID_service(), device.getWrite_UUID_chara()));
            BluetoothGattCharacteristic notify = characteristicOf(gatt, device.getNotify_UUID_service(), device.getNotify_UUID_chara());
            device.setNotifyCharacteristic(notify);
            dispatchEvent(BleHelper.BleState.STATE_BT_CHARACTERISTIC_INIT, device);
            // The descriptor write's answer reports STATE_BT_CHARACTERISTIC_INIT_SUC.
            if (notify == null || !enableNotification(gatt, notify)) {
                dispatchEvent(BleHelper.BleState.STATE_BT_CONNECT_FAIL, device);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            dispatchEvent(status == BluetoothGatt.GATT_SUCCESS
                    ? BleHelper.BleState.STATE_BT_CHARACTERISTIC_INIT_SUC
                    : BleHelper.BleState.STATE_BT_CONNECT_FAIL, linkOf(gatt));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            BleDevice device = linkOf(gatt);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                dispatchEvent(BleHelper.BleState.STATE_BT_WRITE_SUC, device);
            } else {
                device.setFailData(characteristic.getValue());
                dispatchEvent(BleHelper.BleState.STATE_BT_WRITE_FAIL, device);
            }
        }

        // From API 33 the platform's three-argument form hands on to this one.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            BleEventListener bleEventListener = listener;
            if (bleEventListener != null) {
                bleEventListener.onReceiveData(characteristic.getValue(), linkOf(gatt));
            }
        }
    };

    public BleManager() {
        BluetoothManager bluetoothManager = (BluetoothManager) HomgarApp.Companion.getContext().getSystemService(Context.BLUETOOTH_SERVICE);
        this.adapter = bluetoothManager != null ? bluetoothManager.getAdapter() : null;
    }

    public final boolean hasAdapter() {
        return adapter != null;
    }

    public final boolean isBluetoothEnabled() {
        return adapter != null && adapter.isEnabled();
    }

    /**
     * Turns Bluetooth on from the app itself, which the platform allows below API 31 (from 31 the
     * screens ask the user through ACTION_REQUEST_ENABLE).
     */
    public final void enableBluetooth() {
        if (adapter != null && !adapter.isEnabled()) {
            adapter.enable();
        }
    }

    /**
     * Scans with the given filters and settings; found devices reach the listener through
     * scanCallback. A timed scan stops by itself after SCAN_PERIOD_MS, as BleHelper.stopScan2 does.
     */
    public final void startScan2(List<ScanFilter> filters, ScanSettings settings, boolean timed) {
        if (Build.VERSION.SDK_INT >= 31
                && PermissionUtils.checkPermission(HomgarApp.Companion.getContext(), "android.permission.BLUETOOTH_SCAN") != 0) {
            return;
        }
        BluetoothLeScanner scanner = isBluetoothEnabled() ? adapter.getBluetoothLeScanner() : null;
        if (scanner == null) {
            return;
        }
        scanning = true;
        dispatchEvent(BleHelper.BleState.STATE_SEARCH_BEGIN, null);
        scanner.startScan(filters, settings, scanCallback);
        ConditionalCountdownThread previous = scanTimer;
        if (previous != null) {
            previous.interrupt();
        }
        scanTimer = null;
        if (timed) {
            scanTimer = new ConditionalCountdownThread(SCAN_PERIOD_MS, 500L, () -> !scanning, () -> {
                BleHelper.getInstance().stopScan2();
                return Unit.INSTANCE;
            });
            scanTimer.start();
        }
    }

    /** Closes the device's link; the GATT callback then reports the disconnect. */
    public final void disconnectGatt(BleDevice bleDevice) {
        BleDevice link;
        synchronized (links) {
            link = links.get(bleDevice.getBluetoothDevice().getAddress());
        }
        BluetoothGatt gatt = link != null ? link.getGatt() : bleDevice.getGatt();
        if (gatt == null || !hasConnectPermission()) {
            return;
        }
        gatt.disconnect();
        if (link == null) {
            // A link still being opened gets no more callbacks once cancelled.
            gatt.close();
        }
    }

    /**
     * Writes the bytes to the device's write characteristic. A write that cannot be made leaves the
     * bytes in bleDevice.failData and reports STATE_BT_WRITE_FAIL; the answer of a made write
     * reports STATE_BT_WRITE_SUC or STATE_BT_WRITE_FAIL.
     */
    public final void writeData(byte[] bytes, BleDevice bleDevice) {
        BleDevice link;
        synchronized (links) {
            link = links.get(bleDevice.getBluetoothDevice().getAddress());
        }
        // A device object from the scan shares the link's gatt but not its characteristics.
        BleDevice source = bleDevice.getWriteCharacteristic() == null && link != null ? link : bleDevice;
        BluetoothGatt gatt = source.getGatt();
        BluetoothGattCharacteristic characteristic = source.getWriteCharacteristic();
        boolean written = false;
        if (gatt != null && characteristic != null && hasConnectPermission()) {
            characteristic.setWriteType((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0
                    ? BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                    : BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            characteristic.setValue(bytes);
            written = gatt.writeCharacteristic(characteristic);
        }
        Logger.logError(tag, "writeData " + bleDevice.getBluetoothDevice().getAddress() + " written=" + written);
        if (!written) {
            bleDevice.setFailData(bytes);
            dispatchEvent(BleHelper.BleState.STATE_BT_WRITE_FAIL, bleDevice);
        }
    }

    private boolean hasConnectPermission() {
        return Build.VERSION.SDK_INT < 31
                || PermissionUtils.checkPermission(HomgarApp.Companion.getContext(), "android.permission.BLUETOOTH_CONNECT") == 0;
    }

    private BleDevice linkOf(BluetoothGatt gatt) {
        BleDevice device;
        synchronized (links) {
            device = links.get(gatt.getDevice().getAddress());
        }
        return device != null ? device : new BleDevice(gatt);
    }

    private static BluetoothGattCharacteristic characteristicOf(BluetoothGatt gatt, UUID serviceUuid, UUID characteristicUuid) {
        if (serviceUuid == null || characteristicUuid == null) {
            return null;
        }
        BluetoothGattService service = gatt.getService(serviceUuid);
        return service != null ? service.getCharacteristic(characteristicUuid) : null;
    }

    private boolean enableNotification(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        if (!hasConnectPermission() || !gatt.setCharacteristicNotification(characteristic, true)) {
            return false;
        }
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG);
        if (descriptor == null) {
            return false;
        }
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        return gatt.writeDescriptor(descriptor);
    }
}
