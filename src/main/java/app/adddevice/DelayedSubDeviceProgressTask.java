/*
 * Runnable that ends the sub-device adding flow for AddSubDeviceFragment in one of two ways. Mode
 * 0 blocks its thread for a second and then, if the fragment is still attached, posts
 * CountDownRunnable to the activity's UI thread and closes the add-device activities. Any other
 * mode stops the countdown view and closes those activities at once, without waiting or checking
 * attachment.
 */
package app.adddevice;

import android.app.Activity;

import com.lorrotor.homgar.HomgarApp;
import com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode.AddSubDeviceFragment;
import com.lorrotor.homgar.ui.widget.CountDownProgress;

import app.activity.ReactViewUtils;

public final class DelayedSubDeviceProgressTask implements Runnable {
    public final int mode;
    public final AddSubDeviceFragment fragment;

    public DelayedSubDeviceProgressTask(AddSubDeviceFragment aFragment, int aMode) {
        this.mode = aMode;
        this.fragment = aFragment;
    }

    @Override public final void run() {
        switch (mode) {
            case 0:
                AddSubDeviceFragment fragment1 = this.fragment;
                int index = AddSubDeviceFragment.INITIAL_INDEX;
                try {
                    // The one-second wait blocks the calling thread, so running mode 0 on the UI
                    // thread would freeze it for that second. An interrupt is rethrown unchecked
                    // rather than swallowed.
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                    throw sneakyThrow(e);
                }
            
                if (fragment1.isAttachedToActivity()) {
                    Activity attachedActivity = ReactViewUtils.getHomGarActivity(fragment1);
                    // When no activity is found, the countdown runnable is skipped but the
                    // add-device activities are still finished.
                    if (attachedActivity != null) {
                        attachedActivity.runOnUiThread(new CountDownRunnable(fragment1, 0));
                    }
                    HomgarApp.Companion.getInstance().finishAddDeviceActivities();
                }
                return;
        
            default:
                AddSubDeviceFragment fragment = this.fragment;
                int InvalidByte = AddSubDeviceFragment.INITIAL_INDEX;
                CountDownProgress countDownView = fragment.countDownView;
                countDownView.stop();
                HomgarApp.Companion.getInstance().finishAddDeviceActivities();
        }
    }

    // Rethrows a checked exception unchanged from a method that cannot declare it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
