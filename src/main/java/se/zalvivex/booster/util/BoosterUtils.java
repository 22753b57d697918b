package se.zalvivex.booster.util;

/**
 * Small static helpers for numbers and byte dumps.
 */
public final class BoosterUtils {

	private BoosterUtils() {
	}

	/**
	 * @return the parsed value, or defaultValue when the text is null or not a number
	 */
	public static int parseInt(String text, int defaultValue) {
		if (text == null) {
			return defaultValue;
		}
		try {
			return Integer.parseInt(text.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/**
	 * Two lower-case hex digits per byte, so that equally long arrays compare as strings in the
	 * order of their unsigned values.
	 */
	public static String bytesToString(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
		}
		return sb.toString();
	}

	/**
	 * Hex digits, 16 bytes to a line.
	 */
	public static String toHexString(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < bytes.length; i += 16) {
			byte[] line = java.util.Arrays.copyOfRange(bytes, i, Math.min(bytes.length, i + 16));
			sb.append(bytesToString(line)).append('\n');
		}
		return sb.toString();
	}

	/**
	 * The length followed by the bytes in hex, for trace output.
	 */
	public static String formatBytes(byte[] bytes) {
		return bytes.length + " bytes: " + bytesToString(bytes);
	}
}
