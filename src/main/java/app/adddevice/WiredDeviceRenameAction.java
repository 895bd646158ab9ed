/*
 * Save handler of the wired device naming dialog. It rejects an empty name, sends a changed name
 * to the presenter's renameDevice, and treats an unchanged name as already done through
 * onDeviceNamed.
 */
package app.adddevice;

import com.lorrotor.homgar.bean.MainDevice;
import com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode.AddWiredMainDeviceFragment;
import com.lorrotor.homgar.ui.widget.dialog.EditDialog;

import app.device.DeviceAddPresenter;
import app.text.ToastUtil;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class WiredDeviceRenameAction extends Lambda implements Function2 {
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
    public final Object invoke(Object p1, Object p2) {
        EditDialog dialog = (EditDialog) p1;
        String str = (String) p2;
        Intrinsics.checkNotNullParameter(dialog, "dialog");
        Intrinsics.checkNotNullParameter(str, "value");
        // Empty input only shows the message and leaves the dialog open.
        if (str.length() == 0) {
            ToastUtil.showShortToast(emptyNameMessage);
        } else {
            // device is dereferenced here, so it must be non-null. An equal name skips the
            // request; for example, keeping "Valve" as "Valve" calls onDeviceNamed instead.
            if (!Intrinsics.areEqual(str, device.getName())) {
                AddWiredMainDeviceFragment fragment = this.fragment;
                ((DeviceAddPresenter) fragment.getPresenter()).renameDevice(device.getMid(), device.getIotId(), str);
            } else {
                this.fragment.onDeviceNamed(device.getMid(), "");
            }
            // Reached on both non-empty paths.
            dialog.dismiss();
        }
        return Unit.INSTANCE;
    }
}
