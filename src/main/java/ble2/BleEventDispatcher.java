/*
 * Declares the event bridge that a BLE controller extends: one listener slot for connection, scan,
 * data and state events, plus a tag for logs. dispatchEvent sends state changes to that slot only
 * when a listener is set.
 */
package ble2;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;

import com.lorrotor.homgar.bean.BleDevice;

public abstract class BleEventDispatcher {
    /**
     * Single receiver for every event; while it is null, dispatchEvent drops events silently.
     */
    public BleEventListener listener;
    /**
     * Resolved on the runtime subclass, so each controller logs under its own class name.
     */
    public final String tag = getClass().getSimpleName();

    public interface BleEventListener {
        void onConnected();

        void onDeviceFound(BluetoothDevice bluetoothDevice, int i, ScanRecord scanRecord);

        void onDisconnect(BleDevice bleDevice);

        void onReceiveData(byte[] bArr, BleDevice bleDevice);

        void onSearchEvent(BleHelper.BleState bleState, BleDevice bleDevice);
    }

    public final void dispatchEvent(BleHelper.BleState bleState, BleDevice bleDevice) {
        BleEventListener bleEventListener = this.listener;
        if (bleEventListener != null) {
            bleEventListener.onSearchEvent(bleState, bleDevice);
        }
    }

    public final String getTag() {
        return tag;
    }
}
