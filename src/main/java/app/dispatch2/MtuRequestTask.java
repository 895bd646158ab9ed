/*
 * Background task that waits briefly, asks the BLE device's GATT connection for a larger MTU, logs
 * the outcome and reports it to the manager's listener. On success the listener gets
 * STATE_BT_CONNECTED; otherwise it gets onConnected and then STATE_BT_CONNECT_FAIL. Both
 * constructors fill the same fields, and run casts them back to BleManager, BleDevice,
 * BluetoothGatt and String.
 */
package app.dispatch2;

import android.bluetooth.BluetoothGatt;
import android.os.Build;

import com.lorrotor.homgar.HomgarApp;
import com.lorrotor.homgar.bean.BleDevice;

import app.dialog.LogUtils;
import app.text.Logger;
import ble2.BleEventDispatcher;
import ble2.BleManager;
import ble2.BleHelper;
import permission.PermissionHelper;

public final class MtuRequestTask implements Runnable {
    /**
     * Stored but not branched on: the switch in run has only a default case, so every variant runs
     * the same code.
     */
    public final int variant;
    public final Object owner;
    public final Object device;
    public final Object extra;
    public final Object label;

    public MtuRequestTask(Object owner, Object label, Object device, Object extra, int variant) {
        this.variant = variant;
        this.owner = owner;
        this.label = label;
        this.device = device;
        this.extra = extra;
    }

    @Override
    public final void run() {
        try {
            switch (this.variant) {
                default: {
                    // These casts fail with ClassCastException if the general constructor was
                    // given other types; sneakyThrow rethrows that exception unchanged.
                    BleEventDispatcher manager = (BleManager) this.owner;
                    BleDevice bleDevice = (BleDevice) this.device;
                    BluetoothGatt bluetoothGatt = (BluetoothGatt) this.extra;
                    String str = (String) this.label;
                    // Blocks the running thread for 200 ms before the request; an
                    // InterruptedException also escapes through sneakyThrow.
                    Thread.sleep(200);
                    boolean mtuRequested = false;
                    // Below API 31 no runtime check is made; from 31 on, the request is sent only
                    // if BLUETOOTH_CONNECT is granted (check returns 0), otherwise it counts as
                    // failed.
                    if (Build.VERSION.SDK_INT < 31 || PermissionHelper.check(HomgarApp.Companion.getContext(), "android.permission.BLUETOOTH_CONNECT") == 0) {
                        if (bleDevice.getGatt() != null) {
                            BluetoothGatt gatt = bleDevice.getGatt();
                            // Requests 256 bytes on the device's own GATT; the passed
                            // bluetoothGatt is only logged.
                            mtuRequested = gatt != null ? gatt.requestMtu(256) : false;
                        }
                    }
                    LogUtils.appendAndLog(new StringBuilder().append("requestMTU  ").append(bluetoothGatt).append(" ############## result:").append(mtuRequested).append("，对象:"), str, Logger.instance, manager.tag);
                    if (mtuRequested) {
                        BleEventDispatcher.BleEventListener bleEventListener = manager.listener;
                        if (bleEventListener != null) {
                            bleEventListener.onSearchEvent(BleHelper.BleState.STATE_BT_CONNECTED, bleDevice);
                        }
                    } else {
                        BleEventDispatcher.BleEventListener bleEventListener2 = manager.listener;
                        if (bleEventListener2 != null) {
                            bleEventListener2.onConnected();
                            Logger.logError(manager.tag, "STATE_BT_CONNECT_FAIL  ####1####，对象:" + str);
                            // Reads the listener field again after onConnected, so the fail event
                            // is skipped if the field has become null by then.
                            BleEventDispatcher.BleEventListener bleEventListener22 = manager.listener;
                            if (bleEventListener22 != null) {
                                bleEventListener22.onSearchEvent(BleHelper.BleState.STATE_BT_CONNECT_FAIL, bleDevice);
                            }
                        }
                    }
                    return;
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Fixes variant at 2, which has no effect on run.
     */
    public MtuRequestTask(BleManager manager, BleDevice bleDevice, BluetoothGatt bluetoothGatt, String str) {
        this.variant = 2;
        this.owner = manager;
        this.device = bleDevice;
        this.extra = bluetoothGatt;
        this.label = str;
    }

    // Rethrows checked exceptions (such as from Thread.sleep) unchanged.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
