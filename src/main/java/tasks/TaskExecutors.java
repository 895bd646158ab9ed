/*
 * Builds one shared set of executors in the static INSTANCE. These are a background pool chosen by
 * runtime name, a single-thread scheduler, and an ImmediateExecutor that runs work on the caller's
 * thread while tracking nesting depth per thread.
 */
package tasks;

import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class TaskExecutors {

  public TaskExecutors() {
    // A missing java.runtime.name property counts as non-Android and gets the cached pool.
    String runtime = System.getProperty("java.runtime.name");
    ExecutorService service;
    // Bounded pool on Android runtimes, cached pool elsewhere
    if (runtime == null || !runtime.toLowerCase(Locale.US).contains("android")) {
      service = Executors.newCachedThreadPool();
    } else {
      PlatformExecutors platform = PlatformExecutors.INSTANCE;
      // With an unbounded LinkedBlockingQueue the pool never grows past its core size, since extra
      // threads start only when the queue is full.
      ThreadPoolExecutor executor = new ThreadPoolExecutor(PlatformExecutors.CORE_POOL_SIZE,
              PlatformExecutors.MAX_POOL_SIZE, 1L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
      service = executor;
      // Core threads also end after one idle second, so an unused pool holds no threads.
      executor.allowCoreThreadTimeOut(true);
    }
    this.backgroundExecutor = service;
    this.scheduledExecutor = Executors.newSingleThreadScheduledExecutor();
    this.immediateExecutor = new TaskExecutors.ImmediateExecutor();
  }

  public final ExecutorService backgroundExecutor;
  public final ScheduledExecutorService scheduledExecutor;
  public final TaskExecutors.ImmediateExecutor immediateExecutor;
  public static final TaskExecutors INSTANCE;

  /**
   * Runs commands inline on the calling thread up to a nesting depth of 15, then hands them to
   * the background executor.
   */
  public static final class ImmediateExecutor implements Executor {
    @Override
    public final void execute(Runnable
                                      command) {
      Integer current = this.depth.get();
      int depth;
      if (current == null) {
        current = 0;
      }
      // The sixteenth nested execute on one thread sees depth 16 and goes to the background pool
      // instead of running inline.
      depth = current + 1;
      this.depth.set(depth);
      try {
        if (depth <= 15) {
          command.run();
        } else {
          TaskExecutors.INSTANCE.backgroundExecutor.execute(command);
        }
      } finally {
        // The finally block lowers the depth even when the command throws, so a failure does not
        // leave the count raised.
        this.decrementDepth();
      }

    }

    public final void decrementDepth() {
      Integer current = this.depth.get();
      if (current == null) {
        current = 0;
      }

      int newDepth = (current) - 1;
      // At zero the ThreadLocal entry is removed rather than kept at 0.
      if (newDepth == 0) {
        this.depth.remove();
      } else {

        this.depth.set(newDepth);
      }

    }

    public ThreadLocal<Integer> depth;

    public ImmediateExecutor() {
      this.depth = new ThreadLocal<>();
    }
  }
  
  static {
    INSTANCE = new TaskExecutors();
  }
}
