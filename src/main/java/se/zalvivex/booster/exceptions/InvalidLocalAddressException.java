package se.zalvivex.booster.exceptions;

import java.io.IOException;

/**
 * Thrown when a local address is not valid.
 */
public class InvalidLocalAddressException extends IOException {
  /**
   * As an IOException, it passes through ordinary I/O error handling.
   */
  public InvalidLocalAddressException(String msg) {
    super(msg);
  }
}
