/*
 * Supplies the current wall-clock time in milliseconds since the epoch.
 */
package se.zalvivex.booster.impl;

/**
 * Instrument clock functionality
 */
public final class Clock {
    public final long now() {
        return System.currentTimeMillis();
    }
}
