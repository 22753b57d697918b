package se.zalvivex.booster.util;

/**
 * Collection of library functions for thread handling
 */
public class ThreadJoiner {
	/**
	 * Wait for termination of given thread.
	 *
	 * An InterruptedException is logged and the wait continues.
	 *
	 * @param thread the thread to join
	 * @param interrupt not used
	 */
	public static void joinThread(Thread thread, boolean interrupt) {
		if (thread == null) {
			return;
		}

		// Joining the current thread would never return, so that case returns at once.
		if (thread != Thread.currentThread()) {
			// Interrupts are logged and the join is retried until the thread has died.
			while (thread.isAlive()) {
				try {
					thread.join();
				} catch (InterruptedException e) {
					DebugLog.logUnexpected("shutdownThread", e);
				}
			}
		}
	}
}
