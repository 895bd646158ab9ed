/*
 * Stops the fragment's countdown when run. Mode 0 does only that; any other mode also finishes the
 * hosting activity when one is found. The fragment reference is kept until run, so run should only
 * execute while countDownView is bound.
 */
package app.adddevice;

import com.lorrotor.homgar.base.HomGarBaseActivity;
import com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode.AddSubDeviceFragment;
import com.lorrotor.homgar.ui.widget.CountDownProgress;

import app.activity.ReactViewUtils;
import kotlin.jvm.internal.Intrinsics;

public final class FinishRunnable implements Runnable {
    // 0 only stops the countdown; any other value also finishes the activity.
    public final int mode;
    /**
     * Checked non-null in run; a null fragment throws before anything is stopped.
     */
    public final AddSubDeviceFragment fragment;

    public FinishRunnable(AddSubDeviceFragment addSubDeviceFragment, int i) {
        this.mode = i;
        this.fragment = addSubDeviceFragment;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.mode) {
            case 0:
                AddSubDeviceFragment stopFragment = this.fragment;
                int stopIndex = AddSubDeviceFragment.INITIAL_INDEX;
                Intrinsics.checkNotNullParameter(stopFragment, "this$0");
                CountDownProgress countDownProgress = stopFragment.countDownView;
                // A null countDownView throws UninitializedPropertyAccessException named
                // countDownProgress.
                if (countDownProgress != null) {
                    countDownProgress.stopCountdown();
                    return;
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("countDownProgress");
                    throw null;
                }
            default:
                AddSubDeviceFragment finishFragment = this.fragment;
                Intrinsics.checkNotNullParameter(finishFragment, "this$0");
                CountDownProgress countDownProgress2 = finishFragment.countDownView;
                if (countDownProgress2 != null) {
                    // Stopping happens before the activity lookup, so the countdown stops even
                    // when no activity is found.
                    countDownProgress2.stopCountdown();
                    HomGarBaseActivity activity = ReactViewUtils.getHomGarActivity(finishFragment);
                    if (activity != null) {
                        activity.finish();
                        return;
                    }
                    return;
                }
                Intrinsics.throwUninitializedPropertyAccessException("countDownProgress");
                throw null;
        }
    }
}
