package sydaTra;

import com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode.AddMainDeviceFragment;

/**
 * Cancel handler. It ends naming for mid with an empty value and sends no rename request.
 */
public final class MainDeviceRefreshAction extends qi.j_2 implements pi.a_2 {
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
        return fi.m_2.a;
    }
}
