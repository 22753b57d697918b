/*
 * Shared background scheduling: two daemon Timers and two single-thread executors built once at
 * class load, none of which keeps the JVM alive. Tasks passed to runSlow or runMedium run one at a
 * time, in submission order, on that executor's only thread.
 */
package se.zalvivex.booster.util;

import java.util.Timer;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class Schedulers
{
    private static final Timer slowTimer = new Timer("Slow Timer", true);
    private static final Timer mediumTimer = new Timer("Medium Timer", true);

    static class DaemonThreadFactory implements ThreadFactory
    {
        /**
         * Static and shared by every factory, so each factory takes its own pool number; the
         * medium executor's factory is created before the slow one's and gets the lower number.
         */
        static final AtomicInteger poolNumber = new AtomicInteger(1);
        final ThreadGroup group;
        final AtomicInteger threadNumber = new AtomicInteger(1);
        final String namePrefix;

        DaemonThreadFactory()
        {
            final SecurityManager s = System.getSecurityManager();
            this.group = (s != null)
                ? s.getThreadGroup()
                : Thread.currentThread().getThreadGroup();
            this.namePrefix = "pool-" +
                poolNumber.getAndIncrement() +
                "-thread-";
        }

        @Override
        public Thread newThread(final Runnable r)
        {
            // A stack size of 0 lets the JVM choose, and priority is reset to normal because a new
            // thread inherits the priority of the thread that creates it.
            final Thread t = new Thread(group, r,
                                  namePrefix + threadNumber.getAndIncrement(),
                                  0);
            t.setDaemon(true);
            if (t.getPriority() != Thread.NORM_PRIORITY)
            {
                t.setPriority(Thread.NORM_PRIORITY);
            }
            return t;
        }
    }

    private static final Executor mediumExecutor =
        Executors.newSingleThreadExecutor(new DaemonThreadFactory());

    private static final Executor slowExecutor =
        Executors.newSingleThreadExecutor(new DaemonThreadFactory());

    public static Timer getSlowTimer()
    {
        return slowTimer;
    }

    public static Timer getMediumTimer()
    {
        return mediumTimer;
    }

    public static void runSlow(final Runnable r)
    {
        slowExecutor.execute(r);
    }

    public static void runMedium(final Runnable r)
    {
        mediumExecutor.execute(r);
    }
}
