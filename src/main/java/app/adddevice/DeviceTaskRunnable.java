/*
 * Runnable with three modes over untyped target and payload fields, so each mode casts them to its
 * own types. Mode 0 waits and then opens the newly added BLE sub-device through
 * OpenSubDeviceAction on the UI thread. Mode 1 refreshes a DeviceSelectDialog's card adapter with
 * a device list, and other modes only read the builder's dialog. If the passed objects do not
 * match the mode, the cast throws ClassCastException.
 */
package app.adddevice;

import android.content.Context;

import com.lorrotor.homgar.bean.SubDevice;
import com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode.AddSubBleDeviceFragment;

import app.dialog.DeviceSelectDialog;
import app.ui.adapter.DeviceCardAdapter;
import kotlin.jvm.functions.Function1;
import kotlin.reflect.KProperty;
import org.jetbrains.anko.AsyncKt;

import java.util.ArrayList;

public final class DeviceTaskRunnable implements Runnable {
    public final int mode;
    public final Object target;
    public final Object payload;
    public final boolean flag;

    public DeviceTaskRunnable(Object aTarget, Object aPayload, boolean aFlag, int aMode) {
        this.mode = aMode;
        this.target = aTarget;
        this.payload = aPayload;
        this.flag = aFlag;
    }

    @Override
    public final void run() {
        int index = this.mode;
        switch (index) {
            case 0:
                AddSubBleDeviceFragment fragment = (AddSubBleDeviceFragment) this.target;
                SubDevice device = (SubDevice) this.payload;
                boolean aFlag = this.flag;
                try {
                    // Blocks the calling thread for 1000 ms. Navigation is then posted to the UI
                    // thread through the fragment's context.
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                    throw sneakyThrow(e);
                }

                // requireContext() throws IllegalStateException if the fragment detached during
                // the sleep. The flag is passed on, and in OpenSubDeviceAction it decides whether
                // all add-device pages close or just the current activity.
                Context context = fragment.requireContext();
                Function1 function1 = new OpenSubDeviceAction(device, fragment, aFlag);
                AsyncKt.runOnUiThread(context, function1);
                return;

            case 1:
                DeviceSelectDialog builder0 = (DeviceSelectDialog) this.target;
                ArrayList devices0 = (ArrayList) this.payload;
                boolean id = this.flag;
                KProperty<Object>[] AddDevice = DeviceSelectDialog.propertyRefs;
                DeviceCardAdapter adapter = builder0.adapter;
                // A dialog whose adapter is not yet set ignores the update; otherwise the flag,
                // the dialog's mid and the list are handed to the adapter together.
                if (adapter != null) {
                    adapter.updateDevicesAndAddFlag(id, builder0.mid, devices0);
                }
                return;

            default:
                DeviceSelectDialog.Builder builder = (DeviceSelectDialog.Builder) this.target;
                ArrayList devices = (ArrayList) this.payload;
                DeviceSelectDialog dialog = builder.dialog;
                KProperty<Object>[] DeviceSelectionAddDevice = DeviceSelectDialog.propertyRefs;
                // getClass() throws NullPointerException when the builder holds no dialog;
                // otherwise this mode changes nothing.
                dialog.getClass();
                return;
        }
    }

    // Rethrows a checked exception unchanged from a method that cannot declare it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
