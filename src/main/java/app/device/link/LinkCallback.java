package app.device.link;

import android.hardware.camera2.CameraCaptureSession;

/**
 * Capture callbacks.
 */
public final class LinkCallback {

    /** Holds the capture callback that a failed capture is forwarded to. */
    public static final class Listener {
        public final CameraCaptureSession.CaptureCallback callback;

        public Listener(CameraCaptureSession.CaptureCallback callback) {
            this.callback = callback;
        }
    }
}
