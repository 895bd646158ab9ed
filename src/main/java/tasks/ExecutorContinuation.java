/*
 * Registered on a Task. When called, it schedules a ContinuationRunnable on its executor; if
 * execute throws, the failure is wrapped in ExecutorException and passed to the source's b.
 */
package tasks;

import java.util.concurrent.Executor;

public final class ExecutorContinuation implements Continuation<Object, Void> {
    @Override
    public void then(Task task) {
        k2.c source = this.task;
        Continuation continuation = this.continuation;
        Executor executor = this.executor;

        try {
            // The Task passed to then becomes the continuation's input.
            executor.execute(new ContinuationRunnable(source, continuation, task));
        } catch (Exception e) {
            source.b(new ExecutorException(e));
        }

    }

    public ExecutorContinuation(k2.c task, Continuation continuation, Executor executor) {
        this.task = task;
        this.continuation = continuation;
        this.executor = executor;
    }

    public final k2.c task;
    public final Continuation continuation;
    public final Executor executor;
}
