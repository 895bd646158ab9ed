/*
 * Stops the fragment's countdown view when run. Mode 0 does only that; any other mode then also
 * finishes the hosting activity, if one is found. The fragment is held from construction until
 * run, so run must only execute while its countDownView field is bound.
 */
package app.adddevice;

import com.lorrotor.homgar.base.HomGarBaseActivity;
import com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode.AddSubDeviceFragment;
import com.lorrotor.homgar.ui.widget.CountDownProgress;

import app.activity.ReactViewUtils;
import kotlin.jvm.internal.Intrinsics;

public final class CountDownRunnable implements Runnable {
    // 0 only stops the countdown; any other value also finishes the activity.
    public final int mode;
    /**
     * Fragment whose countDownView is stopped; it must be non-null, because run passes it to
     * checkNotNullParameter, which throws on null.
     */
    public final AddSubDeviceFragment fragment;

    public CountDownRunnable(AddSubDeviceFragment addSubDeviceFragment, int i) {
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
                // countDownProgress instead of returning quietly.
                if (countDownProgress != null) {
                    countDownProgress.stopCountdown();
                    return;
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("countDownProgress");
                    throw null;
                }
            default:
                AddSubDeviceFragment finishFragment = this.fragment;
                int finishIndex = AddSubDeviceFragment.INITIAL_INDEX;
                Intrinsics.checkNotNullParameter(finishFragment, "this$0");
                CountDownProgress countDownProgress2 = finishFragment.countDownView;
                if (countDownProgress2 != null) {
                    // The countdown is stopped before the activity lookup, so it still stops when
                    // no hosting activity is found and nothing is finished.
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
