package callback;

/**
 * The value callback a keyframe animation can be given. Nothing in the app calls a member on it.
 */
public interface ValueCallback {
}
