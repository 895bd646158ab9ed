package app.device.link;

import android.hardware.camera2.CameraManager;

/**
 * Camera availability callbacks.
 */
public final class AvailabilityCallback {

    /** Holds the listener that a camera's availability change is forwarded to. */
    public static final class Holder {
        public final CameraManager.AvailabilityCallback listener;

        public Holder(CameraManager.AvailabilityCallback listener) {
            this.listener = listener;
        }
    }
}
