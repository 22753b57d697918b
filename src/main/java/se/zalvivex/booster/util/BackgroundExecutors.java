/*
 * Holds two daemon timers and two single-thread executors that are created when the class loads
 * and shared by all callers, so none of their threads keeps the JVM alive on its own. Tasks handed
 * to one executor run one at a time, in the order they were submitted, on that executor's own
 * thread.
 */
package se.zalvivex.booster.util;

import java.util.Timer;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Shared daemon timers and single-thread executors.
 *
 */

public final class BackgroundExecutors {

    private static Timer slowTimer = new Timer("Slow Timer", true);
    private static Timer mediumTimer = new Timer("Medium Timer", true);


    static final class DaemonThreadFactory implements ThreadFactory {

        static final AtomicInteger poolNumber = new AtomicInteger(1);
        final ThreadGroup group;
        final AtomicInteger threadNumber = new AtomicInteger(1);
        final String namePrefix;

        DaemonThreadFactory() {
            final SecurityManager s = System.getSecurityManager();
            this.group = (s != null) ? s.getThreadGroup() : Thread.currentThread().getThreadGroup();
            // Each factory takes the next pool number when it is built, so the two executors below
            // get distinct thread name prefixes, such as pool-1-thread- and pool-2-thread-.
            this.namePrefix = "pool-" + poolNumber.getAndIncrement() + "-thread-";
        }

        public final Thread newThread(final Runnable r) {

            // A stack size of 0 lets the VM pick its default.
            Thread t = new Thread(this.group, r, this.namePrefix + this.threadNumber.getAndIncrement(), 0);
            t.setDaemon(true); // Always use daemon threads
            // A new thread inherits the creating thread's priority, so it is set back to normal
            // here.
            if (t.getPriority() != Thread.NORM_PRIORITY) {
                t.setPriority(Thread.NORM_PRIORITY);
            }
            return t;

        }

    }

    private static Executor primaryExecutor = Executors.newSingleThreadExecutor(new DaemonThreadFactory());
    private static Executor secondaryExecutor = Executors.newSingleThreadExecutor(new DaemonThreadFactory());



    public static Timer slowTimer() {

        return slowTimer;

    }

    public static Timer mediumTimer() {

        return mediumTimer;

    }

    public static void executeSecondary(final Runnable r) {

        secondaryExecutor.execute(r);

    }

    public static void executePrimary(final Runnable r) {

        primaryExecutor.execute(r);

    }

}
