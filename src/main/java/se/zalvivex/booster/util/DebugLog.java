/*
 * Console logging helpers: debug output is gated by one system property, while unexpected and
 * unhandled exceptions always print with their stack traces.
 */
package se.zalvivex.booster.util;

public class DebugLog
{
    /**
     * Read once when the class initializes, so setting the property afterwards has no effect.
     */
    private static final boolean debugEnabled =
        Boolean.getBoolean("se.zalvivex.util.enableDebugMessages");

    public static void debug(final String message)
    {
        if (debugEnabled)
        {
            System.out.println(message);
        }
    }

    public static void logUnexpected(final String message, final Throwable ex)
    {
        System.out.println("Unexpected exception in " + message);
        ex.printStackTrace();
    }

    public static void logUnhandled(final String message, final Throwable ex)
    {
        // Appends the calling thread's toString, which gives its name, priority and group.
        System.out.println("Unhandled exception in " + message + " " + Thread.currentThread());
        ex.printStackTrace();
    }

    /**
     * The name 003's callers use for logUnexpected.
     */
    public static void reportUnexpected(final String context, final Throwable t)
    {
        logUnexpected(context, t);
    }

    /**
     * The name 003's callers use for logUnhandled.
     */
    public static void reportUnhandled(final String context, final Throwable t)
    {
        logUnhandled(context, t);
    }
}
