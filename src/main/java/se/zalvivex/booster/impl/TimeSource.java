/*
 * Declares one clock method, currentMillis, whose long value each implementation supplies.
 */
package se.zalvivex.booster.impl;

public interface TimeSource {

    long currentMillis();

}
