/*
 * Callback that is given a Task; Task.runContinuations calls it with itself.
 */
package tasks;

public interface Continuation<TTaskResult, TContinuationResult> {
    void then(Task task);
}
