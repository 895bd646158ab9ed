/*
 * Callback that opens the page of a newly added main device and then closes the add flow. The
 * bundle carries the device's MID and a new_device marker. Navigation uses the fragment's HomGar
 * activity when one is found, and the runner argument is ignored.
 */
package app.adddevice;

import android.os.Bundle;

import com.lorrotor.homgar.HomgarApp;
import com.lorrotor.homgar.base.HomGarBaseActivity;
import com.lorrotor.homgar.bean.MainDevice;
import com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode.AddSubBleDeviceFragment;

import app.activity.ReactViewUtils;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import navigation.DeviceNavigator;

public final class OpenMainDeviceAction extends Lambda implements Function1 {
    public final MainDevice device;
    public final AddSubBleDeviceFragment fragment;
    public final boolean sendFlag;

    public OpenMainDeviceAction(MainDevice aDevice, AddSubBleDeviceFragment aFragment, boolean aSendFlag) {
        super(1);
        this.device = aDevice;
        this.fragment = aFragment;
        this.sendFlag = aSendFlag;
    }

    @Override public final Object invoke(Object runner) {
        MainDevice device = this.device;
        AddSubBleDeviceFragment fragment = this.fragment;
        Bundle bundle = new Bundle();
        bundle.putString("MID", device.getMid());
        bundle.putBoolean("new_device", true);
        HomGarBaseActivity view0 = ReactViewUtils.getHomGarActivity(fragment);
        if (view0 != null) {
            DeviceNavigator.openMainDevice(view0, device.getMid(), device.getModelCode(), bundle);
        }
        // Pages close only after navigation has started, and only while the fragment is attached.
        // With sendFlag true every add-device activity finishes; with false only the current
        // activity finishes, and a missing activity means nothing closes.
        if (this.fragment.isAttachedToActivity()) {
            if (sendFlag) {
                HomgarApp.Companion.getInstance().finishAddDeviceActivities();
            } else if (view0 != null) {
                view0.finish();
            }
        }
        return Unit.INSTANCE;
    }
}
