package se.zalvivex.booster.util;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A rotating counter, starting at zero and returning masked values between 0 and 'mask'
 */
public class SequenceCounter {
	private final int mask;
	private final AtomicInteger counter = new AtomicInteger();

	public SequenceCounter() {
		this.mask = Integer.MAX_VALUE;
	}

	public SequenceCounter(int mask) {
		this.mask = mask;
	}

	public int next() {
		int actual;
		int next;
		do {
			actual = counter.get();
			// + binds tighter than &, so this is (actual + 1) & mask. With mask 3 the values run
			// 0, 1, 2, 3, 0. With the default mask, MAX_VALUE wraps to 0.
			next = actual + 1 & mask;
		} while (!counter.compareAndSet(actual, next));

		return actual;
	}
}
