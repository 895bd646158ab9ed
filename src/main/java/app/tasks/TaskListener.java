package app.tasks;

/**
 * Listener handed to the messaging service's task. Nothing in the app calls a member on it.
 */
public interface TaskListener {
}
