/*
 * Wraps an ExecutorService so that every task it receives runs inside a wrapper that reports
 * failures to a ThrowableHandler, while the shutdown, termination and waiting calls pass straight
 * through to the delegate. Runnables and Callables are treated differently: a Runnable's failure
 * of any kind goes to the handler and is then swallowed, while a Callable reports only throwables
 * that are not Exceptions.
 */
package se.zalvivex.booster.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class ExecutorWrapper implements ExecutorService {

    public interface ThrowableHandler {
        void handle(Throwable throwable);
    }

    private final ExecutorService delegate;
    private final ThrowableHandler handler;

    public ExecutorWrapper(ExecutorService delegate, ThrowableHandler handler) {
        this.delegate = delegate;
        this.handler = handler;
    }

    /**
     * Exceptions are rethrown untouched and the handler is not called, so the Future fails with
     * them as its cause; any other Throwable, such as an Error, goes to the handler and is then
     * rethrown wrapped in RuntimeException. Example: a task that throws IOException makes
     * Future.get throw ExecutionException caused by that IOException, and the handler is not
     * called.
     */
    private <T> Callable<T> wrapCallable(final Callable<T> callable) {
        return new Callable<T>() {
            @Override
            public T call() throws Exception {
                try {
                    return callable.call();
                } catch (Exception e) {
                    throw e;
                } catch (Throwable e) {
                    handler.handle(e);
                    throw new RuntimeException(e);
                }
            }
        };
    }

    /**
     * Every Throwable, RuntimeException included, is passed to the handler and not rethrown, so
     * the Future for the task completes normally: get returns null, or the supplied result for
     * submit(Runnable, T).
     */
    private Runnable wrapRunnable(final Runnable runnable) {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    runnable.run();
                } catch (Throwable e) {
                    handler.handle(e);
                }
            }
        };
    }

    /**
     * Builds a new list of wrapped tasks in the collection's iteration order, so the futures from
     * invokeAll line up with the caller's tasks.
     */
    private <T> Collection<Callable<T>> wrapCallables(Collection<? extends Callable<T>> tasks) {
        Collection<Callable<T>> wrapped = new ArrayList<Callable<T>>(tasks.size());
        for(Callable<T> callable : tasks) {
            wrapped.add(wrapCallable(callable));
        }
        return wrapped;
    }

    @Override
    public void shutdown() {
        delegate.shutdown();
    }

    @Override
    public List<Runnable> shutdownNow() {
        return delegate.shutdownNow();
    }

    @Override
    public boolean isShutdown() {
        return delegate.isShutdown();
    }

    @Override
    public boolean isTerminated() {
        return delegate.isTerminated();
    }

    @Override
    public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
        return delegate.awaitTermination(timeout, unit);
    }

    @Override
    public <T> Future<T> submit(Callable<T> task) {
        return delegate.submit(wrapCallable(task));
    }

    @Override
    public <T> Future<T> submit(Runnable task, T result) {
        return delegate.submit(wrapRunnable(task), result);
    }

    @Override
    public Future<?> submit(Runnable task) {
        return delegate.submit(wrapRunnable(task));
    }

    @Override
    public <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> tasks) throws InterruptedException {
        return delegate.invokeAll(wrapCallables(tasks));
    }

    @Override
    public <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> tasks, long timeout, TimeUnit unit) throws InterruptedException {
        return delegate.invokeAll(wrapCallables(tasks), timeout, unit);
    }

    @Override
    public <T> T invokeAny(Collection<? extends Callable<T>> tasks) throws InterruptedException, ExecutionException {
        return delegate.invokeAny(wrapCallables(tasks));
    }

    @Override
    public <T> T invokeAny(Collection<? extends Callable<T>> tasks, long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        return delegate.invokeAny(wrapCallables(tasks), timeout, unit);
    }

    @Override
    public void execute(Runnable command) {
        delegate.execute(wrapRunnable(command));
    }
}
