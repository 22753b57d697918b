package se.zalvivex.booster.exceptions;

/**
 * Unchecked: the booster node throws it from constructors and list handling that declare nothing,
 * while callers that declare or catch it still may.
 */
public class BoosterConfigurationException extends RuntimeException {
    public BoosterConfigurationException(String message) {
        super(message);
    }

    public BoosterConfigurationException(Throwable cause) {
        super(cause);
    }
}
