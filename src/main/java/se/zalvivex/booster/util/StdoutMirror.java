/*
 * Redirects System.out and System.err through TeeOutputStreams that always write to the original
 * streams and, while mirroring is on, also feed java.util.logging loggers named std.stdout and
 * std.stderr. ensureInitialized must run before enableMirroring: it saves the original streams,
 * creates the loggers and installs the tees with mirroring off. Console handlers along each
 * logger's chain get a filter that drops the two custom levels, so captured text reaches the other
 * handlers without being printed to the console a second time.
 */
package se.zalvivex.booster.util;

import java.io.PrintStream;
import java.nio.charset.Charset;
import java.util.logging.ConsoleHandler;
import java.util.logging.Filter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import se.zalvivex.booster.util.logging.LoggingOutputStream;
import se.zalvivex.booster.util.logging.StdoutErrLevel;

public class StdoutMirror {

    private static boolean mirroring = false;
    private static PrintStream stdoutStream = null;
    private static PrintStream stderrStream = null;

    private static TeeOutputStream stdoutTee;
    private static TeeOutputStream stderrTee;
    private static LoggingOutputStream stdoutLogger;
    private static LoggingOutputStream stderrLogger;

    public static void ensureInitialized() {
        // stdoutStream also serves as the initialized flag, so a second call neither saves the
        // already replaced System.out nor installs a second layer of tees.
        if (stdoutStream == null) {
            saveOriginalStreams();
            installMirror();
        }
    }

    /**
     * Save the original streams.
     */
    private static void saveOriginalStreams() {
        stdoutStream = System.out;
        stderrStream = System.err;
        stdoutLogger = null;
        stderrLogger = null;
    }

    private static void installMirror() {

        // Set up a logger for STDOUT
        Logger stdoutLoggerRoot = Logger.getLogger("std.stdout");
        applyFilterToLogger(stdoutLoggerRoot);
        stdoutLoggerRoot.setLevel(StdoutErrLevel.STDOUT);
        stdoutLogger = new LoggingOutputStream(stdoutLoggerRoot, StdoutErrLevel.STDOUT);

        // Set up a different logger for STDERR
        Logger stderrLoggerRoot = Logger.getLogger("std.stderr");
        stderrLoggerRoot.setLevel(StdoutErrLevel.STDERR);
        applyFilterToLogger(stderrLoggerRoot);
        stderrLogger = new LoggingOutputStream(stderrLoggerRoot, StdoutErrLevel.STDERR);

        // The tees start with mirroring off, so output reaches the loggers only after
        // enableMirroring.
        stdoutTee = new TeeOutputStream(stdoutStream, stdoutLogger, false);
        stderrTee = new TeeOutputStream(stderrStream, stderrLogger, false);

        System.setOut(new PrintStream(stdoutTee));
        System.setErr(new PrintStream(stderrTee));
    }

    public static void enableMirroring() {
        if (stdoutStream == null) {
            throw new IllegalStateException("Mirroring has not been initialized");
        }
        if (!mirroring) {
            stdoutTee.setMirroring(true);
            stderrTee.setMirroring(true);
            mirroring = true;
        }
    }

    public static void disableMirroring() {
        if (mirroring) {
            stdoutTee.setMirroring(false);
            stderrTee.setMirroring(false);
            mirroring = false;
        }
    }

    /**
     * Writes straight to the stdout logger, bypassing the tee and the original stdout, so the text
     * is logged but not printed; when mirroring is off, the text is dropped.
     */
    public static void write(String string) {
        if (mirroring) {
            byte[] bytes = string.getBytes(Charset.defaultCharset());
            stdoutLogger.write(bytes, 0, bytes.length);
        }
    }

    /**
     * Walks from the logger up through its parents for as long as records are passed on to parent
     * handlers, because each of those handlers receives the records too.
     */
    private static void applyFilterToLogger(Logger logger) {
        while (logger != null) {
            filterConsoleHandlers(logger.getHandlers());
            if (!logger.getUseParentHandlers()) {
                return;
            }
            logger = logger.getParent();
        }
    }

    private static void filterConsoleHandlers(Handler[] handlers) {
        if (handlers != null) {
            for (Handler handler : handlers) {
                if (handler instanceof ConsoleHandler) {
                    handler.setFilter(wrapFilter(handler.getFilter()));
                }
            }
        }
    }

    /**
     * Keeps any existing filter: the combined filter accepts a record only when it is not at the
     * STDOUT or STDERR level and the earlier filter also accepts it.
     */
    private static Filter wrapFilter(final Filter existing) {
        final Filter consoleFilter = new Filter() {
            @Override
            public boolean isLoggable(LogRecord record) {
                Level level = record.getLevel();
                return !level.equals(StdoutErrLevel.STDOUT) && !level.equals(StdoutErrLevel.STDERR);
            }
        };

        if (existing != null) {
            return new Filter() {
                @Override
                public boolean isLoggable(LogRecord record) {
                    return consoleFilter.isLoggable(record) && existing.isLoggable(record);
                }
            };
        } else {
            return consoleFilter;
        }
    }

    public static boolean isMirroring() {
        return mirroring;
    }
}
