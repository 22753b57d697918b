package se.zalvivex.booster.impl;

import java.io.PrintWriter;

/**
 * Where a command reads its input and writes its output. It is also the console booster's
 * Logger2, whose members are the same calls under other names.
 */
public interface CommandContext extends Logger2 {
    boolean confirm(String question);

    void prompt(String text);

    PrintWriter getOutputStream();

    void println();

    void println(String text);

    void print(String text);

    void printf(String format, Object... args);

    String readLine();

    @Override
    default boolean isLoggable(String question) {
        return confirm(question);
    }

    @Override
    default void flush() {
        println();
    }

    @Override
    default void logInfo(String text) {
        println(text);
    }

    @Override
    default void logError(String text) {
        print(text);
    }

    @Override
    default void logDebug(String format, Object... args) {
        printf(format, args);
    }

    @Override
    default void logWarn(String format, Object... args) {
        printf(format, args);
    }

    @Override
    default PrintWriter getWriter() {
        return getOutputStream();
    }

    @Override
    default String getName() {
        return readLine();
    }
}
