package sydaTra;

import com.lorrotor.homgar.bean.MainDevice;
import com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode.AddWiredMainDeviceFragment;
import com.lorrotor.homgar.ui.widget.dialog.EditDialog;

import app.device.DeviceAddPresenter;
import app.text.ToastUtil;

/**
 * Save handler of the wired rename dialog; device must not be null. An empty name shows a toast
 * and keeps the dialog open. An unchanged name skips the request and reports the mid with an empty
 * value. Otherwise the presenter renames the device. The dialog closes in both non-empty cases.
 */
public final class WiredDeviceRenameAction extends qi.j_2 implements pi.p_2 {
    public final AddWiredMainDeviceFragment fragment;
    public final MainDevice device;
    public final String emptyNameMessage;

    public WiredDeviceRenameAction(String emptyNameMessage, MainDevice device, AddWiredMainDeviceFragment fragment) {
        super(2);
        this.emptyNameMessage = emptyNameMessage;
        this.device = device;
        this.fragment = fragment;
    }

    @Override
    public final Object c(Object p1, Object p2) {
        EditDialog dialog = (EditDialog) p1;
        String str = (String) p2;
        qi.i_2.f(dialog, "dialog");
        qi.i_2.f(str, "value");
        if (str.length() == 0) {
            ToastUtil.showToast(emptyNameMessage);
        } else {
            if (!qi.i_2.a(str, device.getName())) {
                AddWiredMainDeviceFragment fragment = this.fragment;
                ((DeviceAddPresenter) fragment.getPresenter()).renameDevice(device.getMid(), device.getIotId(), str);
            } else {
                this.fragment.onDeviceNamed(device.getMid(), "");
            }
            dialog.dismiss();
        }
        return fi.m_2.a;
    }
}
