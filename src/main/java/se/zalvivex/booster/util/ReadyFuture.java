/*
 * Wraps an already known value as a Future: it is always done, cannot be cancelled, and both get
 * methods return the value at once, ignoring any timeout.
 */
package se.zalvivex.booster.util;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * A future whose value is known when it is created.
 */
public class ReadyFuture<T> implements Future<T> {
	private final T value;

	public ReadyFuture(T value) {
		this.value = value;
	}

	public boolean cancel(boolean mayInterruptIfRunning) {
		return false;
	}

	public boolean isCancelled() {
		return false;
	}

	public boolean isDone() {
		return true;
	}

	public T get() {
		return value;
	}

	public T get(long timeout, TimeUnit unit) {
		return value;
	}
}
