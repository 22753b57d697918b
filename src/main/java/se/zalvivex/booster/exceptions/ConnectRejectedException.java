package se.zalvivex.booster.exceptions;

import java.net.ConnectException;

/**
 * Thrown when a connect is rejected.
 */
public class ConnectRejectedException extends ConnectException {
  /**
   * Catch this before ConnectException to tell rejection apart from other failures.
   */
  public ConnectRejectedException(String message){
    super(message);
  }
}
