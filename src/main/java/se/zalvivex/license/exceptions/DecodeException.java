/*
 * Checked exception carrying only a message, passed on to Exception.
 */
package se.zalvivex.license.exceptions;

public class DecodeException extends Exception {
	public DecodeException(String message) {
		super(message);
	}
}
