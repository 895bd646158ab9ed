package app.dispatch2;

import com.lorrotor.homgar.bean.MainDevice;
import com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode.AddSubBleDeviceFragment;

import java.util.ArrayList;

import app.dialog.DeviceSelectDialog;
import app.ui.adapter.DeviceCardAdapter;
import org.jetbrains.anko.AsyncKt;
import app.adddevice.OpenMainDeviceAction;

/**
 * One runnable for two jobs, chosen by kind. Kind 1: AddSubBleDeviceFragment connected a main
 * device; after a second its page opens on the UI thread (flag: close all add pages). Any other
 * kind: a DeviceSelectDialog.Builder hands the device panels and flag (may manage) to the dialog's
 * list.
 */
public final class DevicePanelsRunnable implements Runnable {
    public final Object target;
    public final Object payload;
    public final boolean flag;
    public final int kind;

    public DevicePanelsRunnable(Object target, Object payload, boolean flag, int kind) {
        this.target = target;
        this.payload = payload;
        this.flag = flag;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 1) {
            AddSubBleDeviceFragment fragment = (AddSubBleDeviceFragment) target;
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            if (fragment.getContext() != null) {
                AsyncKt.runOnUiThread(fragment.requireContext(), new OpenMainDeviceAction((MainDevice) payload, fragment, flag));
            }
            return;
        }
        DeviceSelectDialog dialog = ((DeviceSelectDialog.Builder) target).dialog;
        DeviceCardAdapter adapter = dialog.adapter;
        if (adapter != null) {
            adapter.updateDevicesAndAddFlag(flag, dialog.mid, (ArrayList) payload);
        }
    }
}
