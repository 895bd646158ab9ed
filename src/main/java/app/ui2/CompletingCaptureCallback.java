/*
 * When b receives a capture result, it completes the completer with null and then passes itself to
 * the session's p method, casting the stored q_2 to a0_2.
 */
package app.ui2;

import app.handler.q_2;

import y.a0_2;
import androidx.camera.core.impl.CameraCaptureCallback;
import androidx.camera.core.impl.CameraCaptureResult;
import androidx.concurrent.futures.CallbackToFutureAdapter.Completer;

public final class CompletingCaptureCallback extends CameraCaptureCallback {
    public final Completer completer;
    public final q_2 session;

    public CompletingCaptureCallback(Completer completer, q_2 session) {
        this.completer = completer;
        this.session = session;
    }

    @Override
    public final void b(CameraCaptureResult result) {
        // Completing first means the waiting future is resolved even if p throws.
        this.completer.set(null);
        ((a0_2) this.session).p(this);
    }
}
