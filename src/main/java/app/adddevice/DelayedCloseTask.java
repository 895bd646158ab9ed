/*
 * Runnable whose behavior is picked by kind at construction. Kind 0 waits a second on the calling
 * thread and then, if the fragment is still attached, posts a DelayedSubDeviceProgressTask of kind
 * 1 onto the UI thread. Any other kind stops the fragment's countdown and finishes its activity at
 * once, with no wait.
 */
package app.adddevice;

import com.lorrotor.homgar.base.HomGarBaseActivity;
import com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode.AddSubDeviceFragment;
import com.lorrotor.homgar.ui.widget.CountDownProgress;

import app.activity.ReactViewUtils;

import kotlin.jvm.internal.Intrinsics;

public final class DelayedCloseTask implements Runnable {
    /**
     * Selects the branch in run: 0 is the delayed hand-off, every other value the close path.
     */
    public final int kind;
    public final AddSubDeviceFragment fragment;

    public DelayedCloseTask(AddSubDeviceFragment fragment, int kind) {
        this.kind = kind;
        this.fragment = fragment;
    }


    @Override
    public final void run() {
        try {
            switch (kind) {
                case 0: {
                    AddSubDeviceFragment fragment = this.fragment;
                    int i = AddSubDeviceFragment.INITIAL_INDEX;
                    Intrinsics.checkNotNullParameter(fragment, "this$0");
                    // Blocks whichever thread runs this task, so running kind 0 on the UI thread
                    // would freeze it for the full second.
                    Thread.sleep(1000);
                    // Checked after the wait because the fragment may have been detached
                    // meanwhile; a null activity also skips the post.
                    if (fragment.isAttachedToActivity()) {
                        HomGarBaseActivity context = ReactViewUtils.getHomGarActivity(fragment);
                        if (context != null) {
                            context.runOnUiThread(new DelayedSubDeviceProgressTask(fragment, 1));
                        }
                    }

                    return;
                }
                default: {
                    AddSubDeviceFragment this_ = this.fragment;
                    int i = AddSubDeviceFragment.INITIAL_INDEX;
                    Intrinsics.checkNotNullParameter(this_, "this$0");
                    CountDownProgress progress = this_.countDownView;
                    if (progress != null) {
                        progress.stopCountdown();
                        var activity = ReactViewUtils.getHomGarActivity(this_);
                        if (activity != null) {
                            activity.finish();
                        }
                    } else {
                        // Reached when countDownView is null; it throws, so the activity is not
                        // finished on this path.
                        Intrinsics.throwUninitializedPropertyAccessException("countDownProgress");
                        throw null;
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
