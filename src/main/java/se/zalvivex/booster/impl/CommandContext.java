package se.zalvivex.booster.impl;

/**
 * Where a command reads its input and writes its output: the console booster's Logger2, plus a
 * prompt.
 */
public interface CommandContext extends Logger2 {
    void prompt(String text);
}
