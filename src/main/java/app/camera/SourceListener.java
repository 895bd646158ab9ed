package app.camera;

/**
 * Listener handed to a camera source. Nothing in the app calls a member on it.
 */
public interface SourceListener {
}
