package se.zalvivex.lsa.time;

import java.util.Date;

/**
 * Clock that uses the system clock (machine time).
 */
public class SystemClock implements Clock {

	@Override
	public Timestamp now() {
		// Milliseconds since the Unix epoch; follows wall-clock adjustments, so it can move
		// backwards.
		long millis = new Date().getTime();
		return new Timestamp(millis);
	}
}
