/*
 * Handles the dismissal of a device-choice hint dialog for a main device being added. It first
 * dismisses every dialog the fragment still shows. Then, if the fragment is attached, it records
 * this action's device as the selection and asks the presenter to add it to the current home under
 * the given name. The fragment's selectedId field is shared state: while it holds the empty string
 * no device is chosen, and once it is set, later invocations make no add request.
 */
package app.adddevice;

import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.bean.Home;
import com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode.AddMainDeviceFragment;
import com.lorrotor.homgar.ui.widget.dialog.HintDialog;

import java.util.Iterator;

import com.lorrotor.homgar.smartPlus.bean.DeviceBean;
import app.device.DeviceNetworkPresenter;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class AddMainDeviceHintDismissAction extends Lambda implements Function1 {
    public final AddMainDeviceFragment fragment;
    public final DeviceBean device;
    public final String name;

    public AddMainDeviceHintDismissAction(AddMainDeviceFragment fragment, DeviceBean device, String name) {
        super(1);
        this.fragment = fragment;
        this.device = device;
        this.name = name;
    }

    @Override
    public final Object invoke(Object p1) {
        Intrinsics.checkNotNullParameter((HintDialog) p1, "it");
        // Only dialogs that are showing are dismissed; the others in the list are left as they
        // are.
        Iterator<HintDialog> iterator = fragment.dialogs.iterator();
        while (true) {
            if (!iterator.hasNext()) {
                break;
            }
            HintDialog next = iterator.next();
            if (next.isShowing()) {
                next.dismiss();
            }
        }
        if (fragment.isAttachedToActivity()) {
            AddMainDeviceFragment fragment = this.fragment;
            String selectedId = fragment.selectedId;
            DeviceBean device = this.device;
            String str = this.name;
            // Locks on the string object held in selectedId when this line runs, so invocations
            // that see the same object run one at a time.
            synchronized (selectedId) {
                // Only the first chosen device starts the add request
                if (Intrinsics.areEqual(fragment.selectedId, "")) {
                    fragment.selectedDevice = device;
                    DeviceBean deviceBean = fragment.selectedDevice;
                    Intrinsics.checkNotNull(deviceBean);
                    // After this, selectedId is no longer empty, so later calls skip this block.
                    fragment.selectedId = deviceBean.deviceId;
                    DeviceNetworkPresenter presenter = fragment.getPresenter();
                    Home mHome = Business.INSTANCE.getMHome();
                    // Throws if no current home is set. The add request is then not sent, although
                    // the selection above is already stored.
                    Intrinsics.checkNotNull(mHome);
                    String hid = mHome.getHid();
                    // A null name is sent as the empty string.
                    if (str == null) {
                        str = "";
                    }
                    DeviceBean deviceBean2 = fragment.selectedDevice;
                    Intrinsics.checkNotNull(deviceBean2);
                    String deviceId = deviceBean2.deviceId;
                    DeviceBean deviceBean3 = fragment.selectedDevice;
                    Intrinsics.checkNotNull(deviceBean3);
                    // Passes the home id, name, device id and device info, in that order.
                    presenter.addDevice(hid, str, deviceId, deviceBean3.deviceInfo);
                }
                Unit unit = Unit.INSTANCE;
            }
        }
        return Unit.INSTANCE;
    }
}
