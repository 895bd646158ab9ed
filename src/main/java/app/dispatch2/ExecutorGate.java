/*
 * Pairs the TaskExecutor passed in, held as its Executor, with a new TaskQueue and a released flag
 * that starts false.
 */
package app.dispatch2;

import dj.TaskExecutor;

import java.util.concurrent.Executor;

public final class ExecutorGate {
    public final Executor executor;
    public boolean released = false;
    public final TaskQueue queue = new TaskQueue();

    public ExecutorGate(CaptureManager captureManager, TaskExecutor taskExecuter) {
        this.executor = taskExecuter;
    }
}
