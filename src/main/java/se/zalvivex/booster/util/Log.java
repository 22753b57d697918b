/*
 * Routes the booster node's short log calls: notes, warnings and errors go to DebugLog methods,
 * while info bypasses it and prints straight to standard output.
 */
package se.zalvivex.booster.util;

/**
 * The booster node's short log calls, printed through DebugLog.
 */
public class Log {
    public static void note(String message) {
        DebugLog.debug(message);
    }

    public static void info(String message) {
        System.out.println(message);
    }

    public static void warn(String context, Throwable t) {
        DebugLog.logUnexpected(context, t);
    }

    public static void error(String context, Throwable t) {
        DebugLog.logUnhandled(context, t);
    }
}
