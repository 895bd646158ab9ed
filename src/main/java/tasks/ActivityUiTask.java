package tasks;

import android.app.Dialog;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.lorrotor.homgar.base.BaseRnActivity;

import app.drawable.LoadScreen;

/**
 * Work posted to an activity's UI thread. Kind 1 (LoadScreenControl.show) puts up the load screen of a
 * React Native activity: a dialog that cannot be cancelled, with a turning image, kept in
 * LoadScreen's fields so that LoadScreenControl.hide (DismissLoadingRunnable) can take it down.
 */
public final class ActivityUiTask implements Runnable {
    public final Object target;
    public final int kind;

    public ActivityUiTask(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public final void run() {
        BaseRnActivity activity = (BaseRnActivity) target;
        // A finishing activity gets no dialog, and one already showing is not stacked again.
        Dialog shown = LoadScreen.loadingDialog;
        if (activity.isFinishing() || (shown != null && shown.isShowing())) {
            return;
        }
        ImageView image = new ImageView(activity);
        image.setImageResource(android.R.drawable.ic_popup_sync);
        RotateAnimation turn = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        turn.setDuration(1000L);
        turn.setRepeatCount(Animation.INFINITE);
        turn.setInterpolator(new LinearInterpolator());
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(image, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        dialog.setCancelable(false);
        LoadScreen.loadingImage = image;
        LoadScreen.loadingDialog = dialog;
        dialog.show();
        image.startAnimation(turn);
    }
}
