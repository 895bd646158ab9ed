/*
 * Runnable chosen by kind. Both branches sleep a second on the calling thread and then act only if
 * the fragment is still attached. Kind 0 posts a UiRefreshRunnable to the UI thread and asks the
 * app instance to finish the add-device activities; any other kind posts a CountDownRunnable of
 * kind 1.
 */
package app.adddevice;

import android.app.Activity;

import com.lorrotor.homgar.HomgarApp;
import com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode.AddSubDeviceFragment;

import app.activity.ReactViewUtils;

import kotlin.jvm.internal.Intrinsics;

public final class DelayedRefreshTask implements Runnable {
    /**
     * 0 selects the refresh-and-finish branch; any other value selects the countdown branch.
     */
    public final int kind;
    public final AddSubDeviceFragment fragment;

    public DelayedRefreshTask(AddSubDeviceFragment fragment, int kind) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        try {
            switch (kind) {
                case 0: {
                    var this_ = fragment;
                    int i = AddSubDeviceFragment.INITIAL_INDEX;
                    Intrinsics.checkNotNullParameter(this_, "this$0");
                    Thread.sleep(1000);
                    if (this_.isAttachedToActivity()) {
                        Activity context = ReactViewUtils.getHomGarActivity(this_);
                        if (context != null) {
                            context.runOnUiThread(new androidx.activity.UiRefreshRunnable(this_, 17));
                        }
                        // Runs on the calling thread right after the post is queued, so it can
                        // start before the posted refresh has run; it is skipped along with the
                        // post when the fragment is detached, but still runs when only the
                        // activity lookup returned null.
                        HomgarApp.Companion.getInstance().finishAddDeviceActivities();
                    }
                    return;
                }
                default: {
                    AddSubDeviceFragment fragment = this.fragment;
                    int i = AddSubDeviceFragment.INITIAL_INDEX;
                    Intrinsics.checkNotNullParameter(fragment, "this$0");
                    Thread.sleep(1000);
                    if (fragment.isAttachedToActivity()) {
                        Activity context = ReactViewUtils.getHomGarActivity(fragment);
                        if (context != null) {
                            context.runOnUiThread(new CountDownRunnable(fragment, 1));
                        }
                    }
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions such as InterruptedException without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
