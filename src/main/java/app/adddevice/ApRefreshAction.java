/*
 * Zero-argument callback bound to a fragment and a device at construction; invoking it passes the
 * device's mid and an empty second argument to the fragment's onDeviceConfigured, then returns
 * Unit.
 */
package app.adddevice;

import com.lorrotor.homgar.bean.MainDevice;
import com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode.AddMainDeviceApFragment;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class ApRefreshAction extends Lambda implements Function0 {
    public final AddMainDeviceApFragment fragment;
    public final MainDevice device;

    public ApRefreshAction(AddMainDeviceApFragment fragment, MainDevice device) {
        super(0);
        this.fragment = fragment;
        this.device = device;
    }

    @Override
    public final Object invoke() {
        fragment.onDeviceConfigured(device.getMid(), "");
        return Unit.INSTANCE;
    }
}
