package se.zalvivex.booster.impl;

/**
 * This interface provides an availability check.
 */
public interface Availability {
    /**
     * This method is used to see if there is something that is available or not at a specific moment.
     *
     * @return true if available
     */
    public boolean isAvailable();
}
