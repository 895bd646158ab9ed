/*
 * Unchecked wrapper, with a fixed message, for an exception thrown by an executor.
 */
package tasks;

public final class ExecutorException extends RuntimeException {
    public ExecutorException(Exception cause) {
        super("An exception was thrown by an Executor", (Throwable)cause);
    }
}
