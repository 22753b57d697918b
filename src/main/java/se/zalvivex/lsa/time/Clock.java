package se.zalvivex.lsa.time;

/**
 * Source of the current time.
 */
public interface Clock {
	/**
	 * Callers depending on this can be given any time instead of the machine clock.
	 */
	Timestamp now();
}
