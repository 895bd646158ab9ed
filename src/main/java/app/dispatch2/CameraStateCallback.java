/*
 * Connects camera capture callbacks to a future completer. Cancellation fails the completer with
 * OperationCanceledException, a result completes it with that CameraCaptureResult, and a failure
 * fails it with a y.x_2.b_2 exception. Each handler first checks that a completer is held.
 */
package app.dispatch2;

import androidx.camera.core.CameraControl.OperationCanceledException;
import androidx.camera.core.impl.CameraCaptureCallback;
import androidx.camera.core.impl.CameraCaptureFailure;
import androidx.camera.core.impl.CameraCaptureResult;
import androidx.concurrent.futures.CallbackToFutureAdapter.Completer;

public final class CameraStateCallback extends CameraCaptureCallback {
    public final Completer callback;

    public CameraStateCallback() {
        this.callback = null;
    }

    @Override
    public final void a() {
        // The completer is copied to a local and checked, so a null completer makes the notice a
        // no-op instead of a NullPointerException.
        Completer completer = this.callback;
        if (completer != null) {
            completer.setException(new OperationCanceledException("Camera is closed"));
        }
    }

    @Override
    public final void b(CameraCaptureResult result) {
        Completer completer = this.callback;
        if (completer != null) {
            completer.set(result);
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
