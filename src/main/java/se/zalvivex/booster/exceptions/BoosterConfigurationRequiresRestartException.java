package se.zalvivex.booster.exceptions;

/**
 * A configuration change that the running booster cannot apply until it is restarted.
 */
public class BoosterConfigurationRequiresRestartException extends BoosterConfigurationException {
    public BoosterConfigurationRequiresRestartException(String message) {
        super(message);
    }
}
