/*
 * Runnable that waits one second and then finishes the sub-device adding step of
 * AddSubDeviceFragment. Both modes sleep on the calling thread and then act only if the fragment
 * is still attached. Mode 0 posts FinishRunnable to the HomGar activity's UI thread and closes all
 * add-device activities through the application instance. Other modes hand binding to
 * DeviceBindingAction on the UI thread.
 */
package app.adddevice;

import android.app.Activity;
import android.content.Context;

import com.lorrotor.homgar.HomgarApp;
import com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode.AddSubDeviceFragment;

import app.activity.ReactViewUtils;
import kotlin.jvm.functions.Function1;
import org.jetbrains.anko.AsyncKt;

public final class DelayedSubDeviceTask implements Runnable {
    public final int mode;
    public final AddSubDeviceFragment fragment;

    public DelayedSubDeviceTask(AddSubDeviceFragment aFragment, int aMode) {
        this.mode = aMode;
        this.fragment = aFragment;
    }

    @Override
    public final void run() {
        int mode = this.mode;
        AddSubDeviceFragment fragment;
        switch (mode) {
            case 0:
                fragment = this.fragment;
                int step = AddSubDeviceFragment.INITIAL_INDEX;
                try {
                    // Sleeping here blocks the current thread. An InterruptedException is rethrown
                    // unchecked through sneakyThrow, so the interrupt ends run() instead of
                    // letting it continue.
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                    throw sneakyThrow(e);
                }
            
                // The attachment check comes after the sleep because the fragment can detach
                // during the wait. A detached fragment gets neither the posted runnable nor the
                // activity cleanup.
                if (fragment.isAttachedToActivity()) {
                    Activity aActivity = ReactViewUtils.getHomGarActivity(fragment);
                    if (aActivity != null) {
                        aActivity.runOnUiThread(new FinishRunnable(fragment, 0));
                    }
                    HomgarApp.Companion.getInstance().finishAddDeviceActivities();
                }
                return;
        
            default:
                fragment = this.fragment;
                int steps = AddSubDeviceFragment.INITIAL_INDEX;
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                    throw sneakyThrow(e);
                }
            
                // Any other mode posts DeviceBindingAction through the fragment context and closes no
                // pages.
                if (fragment.isAttachedToActivity()) {
                    Context context = fragment.getAppContext();
                    Function1 function1 = new DeviceBindingAction(fragment);
                    // Uses Anko's runOnUiThread with the fragment's app context, so this path
                    // needs no activity lookup.
                    AsyncKt.runOnUiThread(context, function1);
                }
                return;
        }
    }

    // Rethrows a checked exception unchanged from a method that cannot declare it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
