package se.zalvivex.booster.impl;

/**
 * Default implementation that relies on system clock
 */
public class SystemClock implements TimeSource {
    /**
     * Returns raw milliseconds
     */
    @Override
    public long currentMillis() {
        // Wall-clock milliseconds, so values jump when the system clock is adjusted.
        return System.currentTimeMillis();
    }
}
