/*
 * Makes threads named "lottie-N-thread-M", where N comes from a process-wide counter taken once
 * per factory and M counts threads within that factory. Threads join the security manager's group
 * when one is installed, and the creating thread's group otherwise.
 */
package app.animation;

import app.helpers.AppUtils;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public final class LottieThreadFactory implements ThreadFactory {
    public static final AtomicInteger threadCounter = new AtomicInteger(1);
    public final ThreadGroup group;
    public final String namePrefix;
    public final AtomicInteger threadNumber;

    public LottieThreadFactory() {
        this.threadNumber = new AtomicInteger(1);
        SecurityManager s = System.getSecurityManager();
        this.group = s != null ? s.getThreadGroup() : Thread.currentThread().getThreadGroup();
        this.namePrefix = AppUtils.newBuilderWith("lottie-").append(threadCounter.getAndIncrement()).append("-thread-").toString();
    }

    @Override
    public final Thread newThread(Runnable r) {
        // A stack size of 0 passes no stack-size request to the VM.
        Thread t = new Thread(this.group, r, this.namePrefix + this.threadNumber.getAndIncrement(), 0);
        t.setDaemon(false);
        // Priority 10 is Thread.MAX_PRIORITY, and setDaemon(false) keeps the JVM alive while these
        // threads run.
        t.setPriority(10);
        return t;
    }
}
