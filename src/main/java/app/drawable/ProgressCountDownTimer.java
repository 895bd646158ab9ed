/*
 * Drives a CountDownProgress view from a CountDownTimer that ticks every 10 ms. Each tick writes
 * the remaining seconds, the label text and a 0-to-1 progress fraction into the view, then redraws
 * it. The finish callback runs only while the view's running flag is set, either from a tick whose
 * progress reaches 1 or from onFinish.
 */
package app.drawable;

import android.os.CountDownTimer;

import app.text.Logger;

import com.lorrotor.homgar.ui.widget.CountDownProgress;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class ProgressCountDownTimer extends CountDownTimer{

    public final CountDownProgress progress;
    public final Function0<Unit> onFinishCallback;

    public ProgressCountDownTimer(CountDownProgress progress, Function0<Unit> onFinishCallback, long millisInFuture) {
        super(millisInFuture, 10);
        this.progress = progress;
        this.onFinishCallback = onFinishCallback;
    }

    @Override
    public final void onFinish() {
        // Final frame: label 0, both small circles hidden with transparent paint, and the default
        // circle painted in progressColor.
        progress.countdownText = "0";
        progress.smallCirclePaint.setColor(progress.getResources().getColor(android.R.color.transparent));
        progress.smallCircleSolidPaint.setColor(progress.getResources().getColor(android.R.color.transparent));
        progress.defaultCirclePaint.setColor(progress.progressColor);
        progress.invalidate();
        if (progress.running) {
            Logger.logError(progress.TAG, "listener");
            progress.countdownSeconds = 0;
            this.onFinishCallback.invoke();
        }
    }

    @Override
    public final void onTick(long millisUntilFinished) {
        // Integer division after adding 10 ms: 2995 ms left gives 3005 / 1000 = 3 seconds.
        long countdownSeconds = (millisUntilFinished + 10) / 1000;
        progress.countdownSeconds = countdownSeconds;
        progress.countdownText = String.valueOf(countdownSeconds);
        // Float division: a countdown time of 5000 with 2990 ms left gives 1 - 3000 / 5000 = 0.4.
        progress.progress = 1 - (((float) (millisUntilFinished + 10)) / progress.getCountdownTime());
        progress.invalidate();
        if (progress.running && progress.progress >= 1.0f) {
            Logger.logError(progress.TAG, "listener1");
            // countdownSeconds is zeroed before the callback, the same as in onFinish.
            progress.countdownSeconds = 0;
            this.onFinishCallback.invoke();
        }
    }
}
