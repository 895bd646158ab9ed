package app.handler;

/**
 * Base of the camera state holders.
 */
public abstract class CameraCallback {
}
