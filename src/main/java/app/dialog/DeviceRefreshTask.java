/*
 * Defers a device-list refresh. The dialog, list and flag are captured at construction, and run
 * later forwards them, together with the dialog's mid, to the dialog's card adapter.
 */
package app.dialog;

import app.ui.adapter.DeviceCardAdapter;
import java.util.ArrayList;
import kotlin.jvm.internal.Intrinsics;

public final class DeviceRefreshTask implements Runnable {
    public final DeviceSelectDialog dialog;
    public final ArrayList devices;
    public final boolean flag;

    public DeviceRefreshTask(DeviceSelectDialog deviceSelectDialog, ArrayList arrayList, boolean z) {
        this.dialog = deviceSelectDialog;
        this.devices = arrayList;
        this.flag = z;
    }

    @Override
    public final void run() {
        DeviceSelectDialog dialog = this.dialog;
        ArrayList devices = this.devices;
        boolean flag = this.flag;
        Intrinsics.checkNotNullParameter(dialog, "this$0");
        Intrinsics.checkNotNullParameter(devices, "$devices");
        // The adapter is read when run executes, not when the task is built. If it is still null,
        // the refresh is skipped without error and the captured list is dropped.
        DeviceCardAdapter adapter = dialog.adapter;
        if (adapter != null) {
            adapter.updateDevicesAndAddFlag(flag, dialog.mid, devices);
        }
    }
}
