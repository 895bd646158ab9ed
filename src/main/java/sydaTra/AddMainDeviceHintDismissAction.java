package sydaTra;

import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.bean.Home;
import com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode.AddMainDeviceFragment;
import com.lorrotor.homgar.ui.widget.dialog.HintDialog;

import java.util.Iterator;

import device.DeviceBean;
import app.device.DeviceNetworkPresenter;

/**
 * Runs when a device is picked in a hint dialog. It closes every hint dialog still showing, then,
 * if H2() holds, adds the picked device to the home from Business.
 */
public final class AddMainDeviceHintDismissAction extends qi.j_2 implements pi.l_2 {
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
        qi.i_2.f((HintDialog) p1, "it");
        // All hint dialogs are closed first, even when H2() is false and no device is added.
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
        if (fragment.H2()) {
            AddMainDeviceFragment fragment = this.fragment;
            String selectedId = fragment.selectedId;
            DeviceBean device = this.device;
            String str = this.name;
            synchronized (selectedId) {
                // Only the first chosen device starts the add request
                if (qi.i_2.a(fragment.selectedId, "")) {
                    fragment.selectedDevice = device;
                    DeviceBean deviceBean = fragment.selectedDevice;
                    qi.i_2.c(deviceBean);
                    // selectedId is set before the request is sent, so a pick that arrives while
                    // the request is under way is already turned away.
                    fragment.selectedId = deviceBean.deviceId;
                    DeviceNetworkPresenter presenter = fragment.getPresenter();
                    Home mHome = Business.INSTANCE.getMHome();
                    qi.i_2.c(mHome);
                    String hid = mHome.getHid();
                    // A missing name is sent as an empty string.
                    if (str == null) {
                        str = "";
                    }
                    DeviceBean deviceBean2 = fragment.selectedDevice;
                    qi.i_2.c(deviceBean2);
                    String deviceId = deviceBean2.deviceId;
                    DeviceBean deviceBean3 = fragment.selectedDevice;
                    qi.i_2.c(deviceBean3);
                    presenter.addDevice(hid, str, deviceId, deviceBean3.deviceInfo);
                }
                fi.m_2 unit = fi.m_2.a;
            }
        }
        return fi.m_2.a;
    }
}
