/*
 * Holds the loading screen's shared static state (a weak activity reference, the dialog and its
 * image) and exposes show and hide through LoadScreenControl. show records the activity and posts
 * an ActivityUiTask to its UI thread. hide posts DismissLoadingRunnable, which reads loadingDialog
 * and loadingImage.
 */
package app.drawable;

import android.app.Dialog;
import android.util.Log;
import android.widget.ImageView;

import com.lorrotor.homgar.base.BaseRnActivity;

import java.lang.ref.WeakReference;

import tasks.ActivityUiTask;

public final class LoadScreen {
    /**
     * Weak, so a stored activity can still be collected; hide resolves it once and then clears it.
     */
    public static WeakReference<BaseRnActivity> activityRef = null;
    public static Dialog loadingDialog = null;
    public static ImageView loadingImage = null;
    public static final String TAG = LoadScreenControl.class.getSimpleName();

    public static final class LoadScreenControl {

        public static void show(BaseRnActivity baseRnActivity) {
            Log.e(LoadScreen.TAG, "showLoadScreen");
            LoadScreen.activityRef = new WeakReference<>(baseRnActivity);
            baseRnActivity.runOnUiThread(new ActivityUiTask(baseRnActivity, 1));
        }

        public static void hide() {
            Log.e(LoadScreen.TAG, "hideLoadScreen");
            WeakReference reference = LoadScreen.activityRef;
            BaseRnActivity baseRnActivity = null;
            if (reference != null) {
                baseRnActivity = (BaseRnActivity) reference.get();
            }
            // If the activity has already been collected, nothing is posted and loadingDialog
            // keeps its value.
            if (baseRnActivity != null) {
                baseRnActivity.runOnUiThread(new DismissLoadingRunnable());
            }
            // Cleared even when nothing was posted, so a second hide only logs.
            LoadScreen.activityRef = null;
        }
    }
}
