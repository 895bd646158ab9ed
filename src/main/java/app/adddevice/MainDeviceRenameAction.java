/*
 * Save handler of the main-device naming dialog. It checks the entered name and then either
 * rejects it, renames the device through the presenter, or reports the name as unchanged.
 */
package app.adddevice;

import com.lorrotor.homgar.bean.MainDevice;
import com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode.AddMainDeviceFragment;
import com.lorrotor.homgar.ui.widget.dialog.EditDialog;

import app.text.ToastUtil;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class MainDeviceRenameAction extends Lambda implements Function2 {
    public final AddMainDeviceFragment fragment;
    public final MainDevice device;
    public final String emptyNameMessage;
    public final String mid;
    public final String iotId;

    public MainDeviceRenameAction(String emptyNameMessage, MainDevice device, AddMainDeviceFragment fragment, String mid, String iotId) {
        super(2);
        this.emptyNameMessage = emptyNameMessage;
        this.device = device;
        this.fragment = fragment;
        this.mid = mid;
        this.iotId = iotId;
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        EditDialog dialog = (EditDialog) p1;
        String str = (String) p2;
        Intrinsics.checkNotNullParameter(dialog, "dialog");
        Intrinsics.checkNotNullParameter(str, "value");
        // An empty name only shows the message; the dialog stays open for another try.
        if (str.length() == 0) {
            ToastUtil.showShortToast(emptyNameMessage);
        } else {
            MainDevice mainDevice = device;
            // With a null device the comparison is against null, so any non-empty name is sent.
            // For example, with current name "Pump", entering "Pump" goes to onDeviceNamed with no
            // request, while "Pump 2" calls setDeviceName.
            if (!Intrinsics.areEqual(str, mainDevice != null ? mainDevice.getName() : null)) {
                fragment.getPresenter().setDeviceName(mid, iotId, str);
            } else {
                fragment.onDeviceNamed(mid, "");
            }
            // The dialog is dismissed for any non-empty entry, whichever path ran.
            dialog.dismiss();
        }
        return Unit.INSTANCE;
    }
}
