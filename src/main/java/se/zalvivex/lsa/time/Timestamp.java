/*
 * Immutable point in time as epoch milliseconds; plus returns a new instance and equality compares
 * milliseconds only.
 */
package se.zalvivex.lsa.time;

import java.util.Date;

/**
 * Class representing a single point in time.
 */
public class Timestamp {

	private final long millis;

	public Timestamp(long millis) {
		this.millis = millis;
	}

	public boolean isAfter(Timestamp timestamp) {
		return millis > timestamp.millis;
	}

	public long getMillis() {
		return millis;
	}

	/**
	 * Duration is in milliseconds and may be negative; long overflow wraps silently.
	 */
	public Timestamp plus(long duration) {
		return new Timestamp(millis + duration);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		Timestamp timestamp = (Timestamp) o;

		return millis == timestamp.millis;
	}

	@Override
	public int hashCode() {
		// Folds the high and low 32 bits together, the same way Long.hashCode does.
		return (int) (millis ^ (millis >>> 32));
	}

	@Override
	public String toString() {
		return new Date(millis).toString();
	}
}
