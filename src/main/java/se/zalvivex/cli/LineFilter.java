package se.zalvivex.cli;

/**
 * Decides which output lines of a command are shown ('cmd | begin|include|exclude regex').
 */
public interface LineFilter {
    boolean accept(String line);
}
