/*
 * Receives Android BLE scan results for a controller, logs each hit's address, signal strength and
 * device hash code, and passes the device, RSSI and scan record on to the controller's event
 * listener as onDeviceFound. Batch results and scan failures go only to the base class and reach
 * no listener.
 */
package ble2;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

import java.util.List;

import app.helpers.AppUtils;
import app.text.Logger;

import kotlin.jvm.internal.Intrinsics;

public final class BleScanCallback extends ScanCallback {
    /**
     * Controller whose listener receives the hits; its tag is also used in the log lines.
     */
    public final BleManager scanner;

    public BleScanCallback(BleManager bleManager) {
        this.scanner = bleManager;
    }

    @Override // android.bluetooth.le.ScanCallback
    public final void onBatchScanResults(List<ScanResult> list) {
        Intrinsics.checkNotNullParameter(list, "results");
        super.onBatchScanResults(list);
    }

    @Override // android.bluetooth.le.ScanCallback
    public final void onScanFailed(int i) {
        super.onScanFailed(i);
    }

    @Override // android.bluetooth.le.ScanCallback
    public final void onScanResult(int i, ScanResult scanResult) {
        Intrinsics.checkNotNullParameter(scanResult, "result");
        super.onScanResult(i, scanResult);
        BleEventDispatcher bleEventDispatcher = this.scanner;
        BluetoothDevice device = scanResult.getDevice();
        Intrinsics.checkNotNullExpressionValue(device, "result.device");
        int rssi = scanResult.getRssi();
        // The scan record may be null and is passed on as it is.
        ScanRecord scanRecord = scanResult.getScanRecord();
        bleEventDispatcher.getClass();
        int hashCode = device.hashCode();
        Logger logger = Logger.instance;
        String str = bleEventDispatcher.tag;
        StringBuilder sb = AppUtils.newBuilderWith("mac=");
        sb.append(device.getAddress());
        sb.append(",rssi=");
        sb.append(rssi);
        sb.append(", device:");
        sb.append(hashCode);
        logger.getClass();
        Logger.logError(str, sb.toString());
        // Without a listener the result is logged and then dropped.
        BleEventDispatcher.BleEventListener bleEventListener = bleEventDispatcher.listener;
        if (bleEventListener != null) {
            bleEventListener.onDeviceFound(device, rssi, scanRecord);
        }
    }
}
