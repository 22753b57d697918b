package se.zalvivex.booster.util.logging;

import java.util.logging.Level;

/**
 * Levels of the records that carry mirrored console output. Level.equals compares the numeric
 * values, so each needs a value no standard level has: console handlers drop records of exactly
 * these levels.
 */
public class StdoutErrLevel extends Level {
    public static final Level STDOUT = new StdoutErrLevel("STDOUT", Level.INFO.intValue() + 1);
    public static final Level STDERR = new StdoutErrLevel("STDERR", Level.WARNING.intValue() + 1);

    private StdoutErrLevel(String name, int value) {
        super(name, value);
    }
}
