/*
 * Runs a Callable and hands its outcome to the k2.c source: the value goes to c and any ordinary
 * exception goes to b. A CancellationException instead cancels the Task held in the source's a
 * field, under that task's lock.
 */
package tasks;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;

public final class CallableRunnable implements Runnable {
    @Override
    public void run() {
        try {
            this.task.c(this.callable.call());
        } catch (CancellationException e) {
            Task cancelledTask = (Task) this.task.a;
            Object lock = cancelledTask.lock;
            boolean cancelled = false;
            synchronized(lock) {
                // Cancelling succeeds only once: the task is marked completed and cancelled,
                // waiting threads wake, and its continuations run.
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

            // A task that has already completed cannot be cancelled, so this exception leaves run
            // instead of being reported.
            throw new IllegalStateException("Cannot cancel a completed task.");
        } catch (Exception e) {
            this.task.b(e);
        }

    }

    public CallableRunnable(k2.c task, Callable callable) {
        this.task = task;
        this.callable = callable;
    }

    public final k2.c task;
    public final Callable callable;
}
