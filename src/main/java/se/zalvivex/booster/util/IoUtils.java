package se.zalvivex.booster.util;

import java.io.Closeable;
import java.io.IOException;

/**
 * Closing streams and sockets without caring about failures.
 */
public final class IoUtils {

	private IoUtils() {
	}

	/**
	 * Closes the resource, if any, and ignores any failure.
	 */
	public static void closeQuietly(Closeable closeable) {
		if (closeable == null) {
			return;
		}
		try {
			closeable.close();
		} catch (IOException e) {
			// ignored
		}
	}

	public static void close(Closeable closeable) {
		closeQuietly(closeable);
	}
}
