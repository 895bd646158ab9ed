package app.device.link;

import android.hardware.camera2.CameraDevice;

/**
 * Camera device state callbacks.
 */
public final class DeviceStateCallback {

    /** Holds the listener that an opened camera device is forwarded to. */
    public static final class Holder {
        public final CameraDevice.StateCallback listener;

        public Holder(CameraDevice.StateCallback listener) {
            this.listener = listener;
        }
    }
}
