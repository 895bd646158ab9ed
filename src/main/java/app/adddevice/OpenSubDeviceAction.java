/*
 * Callback that opens a newly added sub-device's page and then closes pages of the add flow.
 * DeviceTaskRunnable mode 0 posts it with that runnable's flag as sendFlag. The destination
 * argument is ignored.
 */
package app.adddevice;

import android.os.Bundle;

import com.lorrotor.homgar.HomgarApp;
import com.lorrotor.homgar.base.HomGarBaseActivity;
import com.lorrotor.homgar.bean.SubDevice;
import com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode.AddSubBleDeviceFragment;

import app.activity.ReactViewUtils;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import navigation.DeviceNavigator;

public final class OpenSubDeviceAction extends Lambda implements Function1 {
    public final SubDevice device;
    public final AddSubBleDeviceFragment fragment;
    public final boolean sendFlag;

    public OpenSubDeviceAction(SubDevice aDevice, AddSubBleDeviceFragment aFragment, boolean aSendFlag) {
        super(1);
        this.device = aDevice;
        this.fragment = aFragment;
        this.sendFlag = aSendFlag;
    }

    @Override public final Object invoke(Object destination) {
        SubDevice subDevice = this.device;
        // A null device skips navigation but still runs the page-closing step below.
        if (subDevice != null) {
            AddSubBleDeviceFragment fragment = this.fragment;
            Bundle bundle = new Bundle();
            bundle.putString("id", subDevice.getAddrId());
            // The bundle matches the one OpenBleSubDeviceAction builds: address id, port fixed at
            // 1, pCode and a new_device marker.
            bundle.putInt("port", 1);
            bundle.putInt("pCode", subDevice.getPcode());
            bundle.putBoolean("new_device", true);
            HomGarBaseActivity view0 = ReactViewUtils.getHomGarActivity(fragment);
            if (view0 != null) {
                DeviceNavigator.openSubDevice(view0, subDevice.getPcode(), subDevice.getModelCode(), bundle);
            }
        }
        if (this.fragment.isAttachedToActivity()) {
            // With sendFlag true the application finishes all add-device activities. Otherwise
            // only the activity hosting this fragment is finished, and it is looked up again here.
            if (sendFlag) {
                HomgarApp.Companion.getInstance().finishAddDeviceActivities();
            } else {
                HomGarBaseActivity current = ReactViewUtils.getHomGarActivity(this.fragment);
                if (current != null) {
                    current.finish();
                }
            }
        }
        return Unit.INSTANCE;
    }
}
