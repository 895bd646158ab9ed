/*
 * Captures a DeviceSelectDialog and a device list so they can be handed to anything that runs a
 * Runnable. run re-reads both fields and only checks that neither is null, changing no state.
 */
package app.dialog;

import java.util.ArrayList;
import kotlin.jvm.internal.Intrinsics;

public final class DeviceListAltStub implements Runnable {
    public final DeviceSelectDialog dialog;
    public final ArrayList devices;

    public DeviceListAltStub(DeviceSelectDialog deviceSelectDialog, ArrayList arrayList, boolean z) {
        this.dialog = deviceSelectDialog;
        this.devices = arrayList;
    }

    @Override
    public final void run() {
        DeviceSelectDialog dialog = this.dialog;
        ArrayList devices = this.devices;
        Intrinsics.checkNotNullParameter(dialog, "this$0");
        Intrinsics.checkNotNullParameter(devices, "$devices");
    }
}
