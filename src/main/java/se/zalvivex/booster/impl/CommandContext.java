package se.zalvivex.booster.impl;

import java.io.PrintWriter;

/**
 * Where a command reads its input and writes its output. It is also the console booster's
 * Logger2.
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
}
