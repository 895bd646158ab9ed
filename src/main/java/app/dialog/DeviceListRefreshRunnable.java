/*
 * Carries a device list and a manage flag from DeviceSelectDialog.Builder.build onto the UI
 * thread. Build posts it through the fragment's host activity, and run hands the flag, the
 * dialog's mid and the list, in that order, to the dialog's adapter.
 */
package app.dialog;

import java.util.ArrayList;

import app.ui.adapter.DeviceCardAdapter;

import kotlin.jvm.internal.Intrinsics;

public final class DeviceListRefreshRunnable implements Runnable {
    public final DeviceSelectDialog.Builder owner;
    public final ArrayList devices;
    public final boolean canManage;

    @Override
    public void run() {
        DeviceSelectDialog.Builder builder = this.owner;
        ArrayList devices = this.devices;
        boolean canManage = this.canManage;
        // These checks throw if the Builder or the list captured at construction is null, before
        // the dialog is read.
        Intrinsics.checkNotNullParameter(builder, "this$0");
        Intrinsics.checkNotNullParameter(devices, "$devices");
        DeviceSelectDialog dialog = builder.dialog;
        DeviceCardAdapter adapter = dialog.adapter;
        if (null != adapter) {
            adapter.updateDevicesAndAddFlag(canManage, dialog.mid, devices);
        }
    }

    public DeviceListRefreshRunnable(DeviceSelectDialog.Builder builder, ArrayList devices, boolean canManage) {
        this.owner = builder;
        this.devices = devices;
        this.canManage = canManage;
    }
}
