package se.zalvivex.booster.exceptions;

/**
 * Thrown when a capability is not supported.
 */
public class UnsupportedCapabilityException extends Exception {
  /**
   * This is a checked exception, so callers must declare it or handle it.
   */
  public UnsupportedCapabilityException(String msg) {
    super(msg);
  }
}
