package app.camera;

/**
 * Listener of a camera zoom change. Nothing in the app calls a member on it.
 */
public interface ZoomListener {
}
