/*
 * Cancel handler of the main-device naming dialog. It reports the device as named with an empty
 * name through onDeviceNamed, the same call MainDeviceRenameAction makes when the entered name is
 * unchanged. Cancelling therefore continues the flow without a rename request.
 */
package app.adddevice;

import com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode.AddMainDeviceFragment;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class MainDeviceRefreshAction extends Lambda implements Function0 {
    public final AddMainDeviceFragment fragment;
    public final String mid;

    public MainDeviceRefreshAction(AddMainDeviceFragment fragment, String mid) {
        super(0);
        this.fragment = fragment;
        this.mid = mid;
    }

    @Override
    public final Object invoke() {
        fragment.onDeviceNamed(mid, "");
        return Unit.INSTANCE;
    }
}
