/*
 * Watches camera2 capture results during an autofocus request and, once focus is marked done and
 * `CaptureManager.isAfSettled` accepts the result, completes the session's pending future with the
 * focus outcome. All state lives in the shared `CaptureSession`: `focusDone`, `focusSuccess`,
 * `lastAfState`, `timeoutFuture` and `completer`. Returns true only on the result that completes
 * the request.
 */
package app.dispatch2;

import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;

import java.util.concurrent.Future;

import app.util.Defaults;
import androidx.concurrent.futures.CallbackToFutureAdapter.Completer;

public final class AfCaptureCallback implements CaptureManager.CaptureFilter {
    public final CaptureSession session;
    public final boolean useAfTrigger;
    public final long startTimeNanos;

    @Override
    public final boolean onAutoFocusResult(TotalCaptureResult result) {
        CaptureSession captureSession = session;
        boolean afTriggered = useAfTrigger;
        long startTime = startTimeNanos;
        captureSession.getClass();
        Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
        int length = captureSession.afRegions.length;
        boolean completed = false;
        // With no AF regions nothing here sets `focusDone`, so completion rests on whatever the
        // session already holds.
        if ((length > 0 ? 1 : 0) != 0) {
            if (afTriggered && afState != null) {
                // Focus is decided only on a move from ACTIVE_SCAN (3) to FOCUSED_LOCKED (4,
                // success) or NOT_FOCUSED_LOCKED (5, failure); a lock seen without a prior scan is
                // ignored.
                if (captureSession.lastAfState.intValue() == 3) {
                    if (afState.intValue() == 4) {
                        captureSession.focusSuccess = true;
                        captureSession.focusDone = true;
                    } else if (afState.intValue() == 5) {
                        captureSession.focusSuccess = false;
                        captureSession.focusDone = true;
                    }
                }
            } else {
                // With no trigger, or no AF state reported, focus counts as done and successful at
                // once.
                captureSession.focusSuccess = true;
                captureSession.focusDone = true;
            }
        }
        if (captureSession.focusDone && CaptureManager.isAfSettled(result, startTime)) {
            boolean success = captureSession.focusSuccess;
            // Cancelling the timeout and nulling both fields makes a later call a no-op for the
            // future, so it is completed at most once.
            Future timeout = captureSession.timeoutFuture;
            if (timeout != null) {
                timeout.cancel(true);
                captureSession.timeoutFuture = null;
            }
            Completer<Defaults> completer = captureSession.completer;
            if (completer != null) {
                completer.set(new Defaults(success));
                captureSession.completer = null;
            }
            completed = true;
        } else if (!captureSession.lastAfState.equals(afState) && afState != null) {
            captureSession.lastAfState = afState;
        }
        return completed;
    }

    public AfCaptureCallback(CaptureSession session, boolean useAfTrigger, long startTimeNanos) {
        this.session = session;
        this.useAfTrigger = useAfTrigger;
        this.startTimeNanos = startTimeNanos;
    }
}
