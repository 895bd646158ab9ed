/*
 * Callback run after a BLE sub-device is added. It stops the fragment's countdown, closes the
 * current activity, and opens the device's page, which it looks up by the device's BLE MAC. The
 * context argument is ignored.
 */
package app.adddevice;

import android.os.Bundle;

import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.base.HomGarBaseActivity;
import com.lorrotor.homgar.bean.SubDevice;
import com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode.AddSubBleDeviceFragment;
import com.lorrotor.homgar.ui.widget.CountDownProgress;

import app.activity.ReactViewUtils;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import navigation.DeviceNavigator;

public final class OpenBleSubDeviceAction extends Lambda implements Function1 {
    public final String bleMac;
    public final AddSubBleDeviceFragment fragment;

    public OpenBleSubDeviceAction(AddSubBleDeviceFragment aFragment, String aBleMac) {
        super(1);
        this.fragment = aFragment;
        this.bleMac = aBleMac;
    }

    @Override public final Object invoke(Object context) {
        // Cleanup happens only while the fragment is attached; the device lookup and navigation
        // below run either way.
        if (fragment.isAttachedToActivity()) {
            CountDownProgress progress0 = fragment.countDownProgress;
            progress0.stop();
            HomGarBaseActivity current = ReactViewUtils.getHomGarActivity(fragment);
            if (current != null) {
                current.finish();
            }
        }
        SubDevice bleSubDevice = Business.INSTANCE.getBleSubDevice(bleMac);
        // A MAC with no known sub-device skips navigation entirely, leaving only the cleanup
        // above.
        if (bleSubDevice != null) {
            AddSubBleDeviceFragment fragment = this.fragment;
            Bundle bundle = new Bundle();
            bundle.putString("id", bleSubDevice.getAddrId());
            // The bundle carries the device's address id, a fixed port of 1, its pCode and a
            // new_device marker for the opened page.
            bundle.putInt("port", 1);
            bundle.putInt("pCode", bleSubDevice.getPcode());
            bundle.putBoolean("new_device", true);
            HomGarBaseActivity view0 = ReactViewUtils.getHomGarActivity(fragment);
            if (view0 != null) {
                DeviceNavigator.openSubDevice(view0, bleSubDevice.getPcode(), bleSubDevice.getModelCode(), bundle);
            }
        }
        return Unit.INSTANCE;
    }
}
