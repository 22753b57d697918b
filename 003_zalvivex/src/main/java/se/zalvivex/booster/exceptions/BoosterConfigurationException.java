package se.zalvivex.booster.exceptions;

/**
 * Checked exception carrying only a message, so callers must declare or catch it.
 */
public class BoosterConfigurationException extends Exception {
    public BoosterConfigurationException(String message) {
        super(message);
    }
}
