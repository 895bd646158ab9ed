package app.push;

/**
 * The callback a push registration hands to the messaging service. Nothing in the app calls a member on it.
 */
public interface PushCallback {
}
