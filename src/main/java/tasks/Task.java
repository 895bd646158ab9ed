/*
 * Holds a result or cancellation that is set once under lock. Completion sets completed, wakes
 * threads waiting on the lock, then runs each queued continuation and drops the list. continueWith
 * queues an ExecutorContinuation while the task is pending; once the task has completed, it runs
 * the continuation at once on the immediate executor. call runs a Callable on an executor and
 * returns the Task kept in a k2.c source.
 */
package tasks;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

public final class Task<TResult> {
  public static final TaskExecutors.ImmediateExecutor  IMMEDIATE_EXECUTOR;
  public static final ExecutorService BACKGROUND_EXECUTOR;
  public TResult result;
  public Exception error;
  public boolean completed;
  public boolean cancelled;
  public final Object lock = new Object();
  /**
   * The list is set to null once continuations have run. continueWith adds to it only while
   * completed is false under the same lock, so it never adds to a null list.
   */
  public ArrayList continuations = new ArrayList<>();
  public static Task<Boolean> TRUE_TASK;

  public static Task<Boolean> FALSE_TASK;

  /**
   * An executor that throws from execute still yields a Task; the failure is wrapped in
   * ExecutorException and passed to the source's b.
   */
  public static <TResult> Task<TResult> call(Callable<TResult> callable, Executor executor) {
    k2.c task = new k2.c(1);
    try {
      executor.execute(new CallableRunnable(task, callable));
    } catch (Exception e) {
      task.b(new ExecutorException(e));
    }
    return (Task) task.a;
  }

  public final void continueWith(Continuation continuation) {

    TaskExecutors.ImmediateExecutor executor = IMMEDIATE_EXECUTOR;
    k2.c task = new k2.c(1);
    boolean completed = false;

    synchronized (this.lock) {
      // Monitors are reentrant, so this inner block just reads completed again under the lock
      // already held.
      synchronized (this.lock) {
        completed = this.completed;
      }

      if (!completed) {
        this.continuations.add(new ExecutorContinuation(task, continuation, executor));
      }
    }

    // A finished task runs the continuation here, outside the lock.
    if (completed) {
      try {
        executor.execute(new ContinuationRunnable(task, continuation, this));
      } catch (Exception e) {

        task.b(new ExecutorException(e));
      }
    }
  }

  public final Exception getError() {
    Object lock = this.lock;

    synchronized (lock) {
      return this.error;
    }
  }

  public final boolean isFaulted() {
    Object lock = this.lock;
    synchronized (lock) {
      return this.getError() != null;
    }
  }

  public final void runContinuations() {

    Object lock = this.lock;

    synchronized (lock) {

      ArrayList continuations = this.continuations;

      Iterator iterator = continuations.iterator();

      while (iterator.hasNext()) {

        Object next = iterator.next();
        Continuation continuation = (Continuation) next;

        try {
          // Continuations run while the lock is held; if one throws, the rest are skipped and the
          // list is not cleared.
          continuation.then(this);
        } catch (RuntimeException e) {
          throw e;
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      }

      this.continuations = null;

    }
  }

  /**
   * Only the first completion counts: trySetResult(1) returns true, a later trySetResult(2)
   * returns false, and result stays 1.
   */
  public final boolean trySetResult(TResult result) {
    Object lock = this.lock;
    synchronized (lock) {
      boolean set;
      if (this.completed) {
        set = false;
      } else {
        this.completed = true;
        this.result = result;
        this.lock.notifyAll();
        this.runContinuations();
        set = true;
      }
      return set;
    }
  }

  public Task(Boolean result) {
    this.trySetResult((TResult) result);
  }

  public Task() {
  }

  static {
    TaskExecutors executors = TaskExecutors.INSTANCE;
    BACKGROUND_EXECUTOR = executors.backgroundExecutor;

    IMMEDIATE_EXECUTOR = executors.immediateExecutor;
    PlatformExecutors.MainExecutor mainExecutor = PlatformExecutors.INSTANCE.mainExecutor;
    new Task<>(null);
    TRUE_TASK = new Task<>(Boolean.valueOf(true));
    FALSE_TASK = new Task<>(Boolean.valueOf(false));
    new Task<>(0);
  }

  /** Creates an already cancelled task. */
  public Task(int marker) {
    // The marker value is never read; this constructor only marks the new task completed and
    // cancelled.
    Object lock = this.lock;

    synchronized (lock) {
      if (this.completed) {
        return;
      }

      this.completed = true;
      this.cancelled = true;
      this.lock.notifyAll();
      this.runContinuations();
    }
  }
}
