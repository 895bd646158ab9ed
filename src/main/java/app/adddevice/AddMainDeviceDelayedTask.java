/*
 * Runs one of two fragment actions, chosen by the mode given at construction. Mode 0 blocks its
 * own thread for one second. Then, if the fragment is still attached and its activity can be
 * found, it posts an AddMainDeviceTimeoutNavigator in mode 0 to the UI thread, and that navigator
 * opens the timeout screen. Any other mode pops the fragment off the back stack. Because mode 0
 * sleeps, it belongs on a background thread.
 */
package app.adddevice;

import android.app.Activity;

import com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode.AddMainDeviceFragment;
import com.qmuiteam.qmui.arch.QMUIFragment;

import app.activity.ReactViewUtils;
import kotlin.jvm.internal.Intrinsics;

public final class AddMainDeviceDelayedTask implements Runnable {
    public final AddMainDeviceFragment fragment;

    public AddMainDeviceDelayedTask(AddMainDeviceFragment fragment, int mode) {
        this.mode = mode;
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        try {
            switch (mode) {
                case 0:
                    {
                        AddMainDeviceFragment fragment = this.fragment;
                        AddMainDeviceFragment.Companion companion = AddMainDeviceFragment.Companion;
                        Intrinsics.checkNotNullParameter(fragment, "this$0");
                        // Blocks the calling thread. An interrupt raises InterruptedException,
                        // which the catch below rethrows unchecked.
                        Thread.sleep(1000L);
                        // Checked after the wait, because the fragment may have left its activity
                        // during that second; if it has, nothing happens.
                        if (fragment.isAttachedToActivity()) {
                            Activity activity = ReactViewUtils.getHomGarActivity(fragment);
                            if (activity != null) {
                                // Navigation is handed to the UI thread rather than done on this
                                // sleeping one.
                                activity.runOnUiThread(new AddMainDeviceTimeoutNavigator(fragment, 0));
                            }
                        }
                        return;
                    }
                default:
                    {
                        QMUIFragment fragment = this.fragment;
                        Intrinsics.checkNotNullParameter(fragment, "this$0");
                        AddMainDeviceFragment.Companion companion = AddMainDeviceFragment.Companion;
                        fragment.popBackStack();
                        return;
                    }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Selects the branch in run: 0 is the delayed timeout, and every other value pops the back
     * stack.
     */
    public final int mode;

    // Rethrows checked exceptions (such as from Thread.sleep) without wrapping them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
