/*
 * Connects camera capture callbacks to the completer passed in. Cancellation fails it with
 * OperationCanceledException, a success completes it with null, and a failure fails it with a
 * y.x_2.b_2 exception. Callers only learn whether capture worked, not the result.
 */
package app.dispatch2;

import androidx.camera.core.CameraControl.OperationCanceledException;
import androidx.camera.core.impl.CameraCaptureCallback;
import androidx.camera.core.impl.CameraCaptureFailure;
import androidx.camera.core.impl.CameraCaptureResult;
import androidx.concurrent.futures.CallbackToFutureAdapter.Completer;

public final class CameraStateNullCallback extends CameraCaptureCallback {
    public final Completer callback;

    /**
     * The completer may be null; every handler then returns without doing anything.
     */
    public CameraStateNullCallback(Completer completer) {
        this.callback = completer;
    }

    @Override
    public final void a() {
        Completer completer = this.callback;
        if (completer != null) {
            // A closed camera is reported as cancellation, which callers can tell apart from the
            // capture failure path below.
            completer.setException(new OperationCanceledException("Camera is closed"));
        }
    }

    @Override
    public final void b(CameraCaptureResult result) {
        Completer completer = this.callback;
        if (completer != null) {
            // This completes with null; the CameraCaptureResult result is discarded.
            completer.set(null);
        }
    }

    @Override
    public final void c(CameraCaptureFailure failure) {
        Completer completer = this.callback;
        if (completer != null) {
            completer.setException(new y.x_2.b_2());
        }
    }
}
