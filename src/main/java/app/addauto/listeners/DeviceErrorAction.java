/*
 * Failure handler for one device in the add flow: it marks the device with error code 5, refreshes
 * its list row, drops the BLE connection and moves on to the next device. AddDeviceAction hands it
 * to PermissionHelper.request as the callback.
 */
package app.addauto.listeners;

import android.content.Context;

import com.lorrotor.homgar.bean.BleAutoDeviceBean;
import com.lorrotor.homgar.ui.fragment.addDevice.addAuto.AddAutoMainFragment;

import app.ui.adapter.AddAutoMainDeviceAdapter;
import ble.BleManager;
import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.functions.Function1;

public final class DeviceErrorAction extends Lambda<Unit> implements Function1<Context, Unit> {
    public final BleAutoDeviceBean $device;
    public final AddAutoMainFragment this$0;

    public DeviceErrorAction(BleAutoDeviceBean bleAutoDeviceBean, AddAutoMainFragment addAutoMainFragment) {
        super(1);
        this.$device = bleAutoDeviceBean;
        this.this$0 = addAutoMainFragment;
    }

    @Override // kotlin.jvm.functions.Function1
    public Unit invoke(Context context) {
        // The context is only null-checked; all state comes from the fragment and device captured
        // at construction.
        Intrinsics.checkNotNullParameter(context, "$this$runOnUiThread");
        this.$device.setErrorCode(5);
        AddAutoMainDeviceAdapter addAutoMainDeviceAdapter = this.this$0.deviceAdapter;
        if (addAutoMainDeviceAdapter != null) {
            BleAutoDeviceBean bleAutoDeviceBean = this.$device;
            // Read before addNowPosition is cleared below; a null position throws
            // NullPointerException here, after the error code is already set.
            Integer position = this.this$0.addNowPosition;
            Intrinsics.checkNotNull(position);
            addAutoMainDeviceAdapter.updateItem(bleAutoDeviceBean, position.intValue(), 7);
            BleManager bleManager = this.this$0.bleConnection;
            if (bleManager != null) {
                BleManager.release(bleManager);
            }
            // Connection and position are both cleared before startNextAdd, so that call sees them
            // as null.
            this.this$0.bleConnection = null;
            this.this$0.addNowPosition = null;
            this.this$0.startNextAdd();
            return Unit.INSTANCE;
        }
        // An unset adapter throws UninitializedPropertyAccessException before any cleanup, leaving
        // the connection open and the position set.
        Intrinsics.throwUninitializedPropertyAccessException("deviceAdapter");
        throw null;
    }
}
