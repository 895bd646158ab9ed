/*
 * Cancel handler of the wired device naming dialog. It reports the device as named with an empty
 * name through onDeviceNamed, just as WiredDeviceRenameAction does for an unchanged name. The
 * device must not be null, because its mid is read when the handler runs.
 */
package app.adddevice;

import com.lorrotor.homgar.bean.MainDevice;
import com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode.AddWiredMainDeviceFragment;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class WiredDeviceRefreshAction extends Lambda implements Function0 {
    public final AddWiredMainDeviceFragment fragment;
    public final MainDevice device;

    public WiredDeviceRefreshAction(AddWiredMainDeviceFragment fragment, MainDevice device) {
        super(0);
        this.fragment = fragment;
        this.device = device;
    }

    @Override
    public final Object invoke() {
        fragment.onDeviceNamed(device.getMid(), "");
        return Unit.INSTANCE;
    }
}
