package app.device.link;

import android.hardware.camera2.CameraCaptureSession;

/**
 * Capture session state callbacks.
 */
public final class SessionStateCallback {

    /** Holds the listener that a ready capture session is forwarded to. */
    public static final class Holder {
        public final CameraCaptureSession.StateCallback listener;

        public Holder(CameraCaptureSession.StateCallback listener) {
            this.listener = listener;
        }
    }
}
