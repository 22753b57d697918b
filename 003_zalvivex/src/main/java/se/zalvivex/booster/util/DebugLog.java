/*
 * Prints debug messages only when a system property turns them on, and always prints exception
 * reports with a context label and the stack trace.
 */
package se.zalvivex.booster.util;

/**
 * Console output for debug messages and exception reports.
 *
 */

public final class DebugLog {

    /**
     * Boolean.getBoolean reads the property once when the class loads, so a later change to it has
     * no effect.
     */
    private static final boolean debugEnabled = Boolean.getBoolean("se.zalvivex.util.enableDebugMessages");


    private DebugLog() { }

    public static void debug(final String message) {

        if (debugEnabled) {
            System.out.println(message);
        }

    }

    public static void reportUnexpected(final String context, final Throwable t) {

        System.out.println("Unexpected exception in " + context);
        t.printStackTrace();

    }

    public static void reportUnhandled(final String context, final Throwable t) {

        System.out.println("Unhandled exception in " + context + " " + Thread.currentThread());
        t.printStackTrace();

    }

}
