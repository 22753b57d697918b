package se.zalvivex.booster.apps;

/**
 * Start-up failure of the booster server; main prints its message.
 */
public class CreateBoosterException extends RuntimeException {
  public CreateBoosterException(String message) {
    super(message);
  }
}
