/*
 * Posted by DeviceSelectDialog.Builder.build on its SubDeviceInfo path. It keeps the builder and
 * the list, but run only checks that both are non-null. The constructor accepts canManage and then
 * drops it.
 */
package app.dialog;

import java.util.ArrayList;

import kotlin.jvm.internal.Intrinsics;

public final class EmptyDeviceListRunnable implements Runnable {
    public final DeviceSelectDialog.Builder owner;
    public final ArrayList devices;

    @Override
    public void run() {
        DeviceSelectDialog.Builder builder = this.owner;
        ArrayList devices = this.devices;
        Intrinsics.checkNotNullParameter(builder, "this$0");
        Intrinsics.checkNotNullParameter(devices, "$devices");
        // The adapter is not updated in this mode.
    }

    public EmptyDeviceListRunnable(DeviceSelectDialog.Builder builder, ArrayList devices, boolean canManage) {
        this.owner = builder;
        this.devices = devices;
    }
}
