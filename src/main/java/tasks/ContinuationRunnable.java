/*
 * Runs a continuation against the stored Task, then reports completion by passing null to the k2.c
 * source's c. A CancellationException marks the source's Task cancelled under its lock; any other
 * exception goes to b.
 */
package tasks;

import java.util.concurrent.CancellationException;

public final class ContinuationRunnable implements Runnable {
    @Override
    public void run() {
        try {
            // The field result is the Task handed to then, so the continuation sees the task it
            // was registered on.
            this.continuation.then(result);
            // then returns nothing, so null is the value passed on.
            this.task.c((Object) null);
        } catch (CancellationException e) {
            Task cancelledTask = (Task) this.task.a;
            Object lock = cancelledTask.lock;
            boolean cancelled = false;
            synchronized(lock) {
                if (cancelledTask.completed) {
                    cancelled = false;
                } else {
                    cancelledTask.completed = true;
                    cancelledTask.cancelled = true;
                    cancelledTask.lock.notifyAll();
                    cancelledTask.runContinuations();
                    cancelled = true;
                }
            }

            if (cancelled) {
                return;
            }

            throw new IllegalStateException("Cannot cancel a completed task.");
        } catch (Exception e) {
            this.task.b(e);
        }

    }

    public ContinuationRunnable(k2.c task, Continuation continuation, Task result) {
        this.task = task;
        this.continuation = continuation;
        this.result = result;
    }

    public final k2.c task;
    public final Continuation continuation;
    public final Task result;
}
