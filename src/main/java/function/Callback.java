package function;

import android.hardware.camera2.CameraDevice;

/**
 * Holds the camera device listener that a camera error is forwarded to.
 */
public class Callback {
    public final CameraDevice.StateCallback listener;

    public Callback(CameraDevice.StateCallback listener) {
        this.listener = listener;
    }
}
