package se.zalvivex.booster.exceptions;

import java.net.ConnectException;

/**
 * Thrown when a connect fails for configuration related reasons.
 */
public class ConnectBadConfigException extends ConnectException {
  /**
   * This is a ConnectException subclass, so existing ConnectException handlers also catch it.
   */
  public ConnectBadConfigException(String message){
    super(message);
  }
}
