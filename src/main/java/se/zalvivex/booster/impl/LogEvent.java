/*
 * Immutable record of one log event: index, level, message, originating booster id and timestamp,
 * set once in the constructor and read through getters.
 */
package se.zalvivex.booster.impl;

/**
 * One entry of the booster node's event log; the index is its position in the log.
 */
public class LogEvent {
    /**
     * Declaration order matters: BoosterEndpoint sends a level's ordinal as the protobuf level
     * number, so INFO is 0, WARNING 1 and ERROR 2.
     */
    public enum Level {
        INFO,
        WARNING,
        ERROR
    }

    private final int index;
    private final Level level;
    private final String message;
    private final int boosterId;
    private final long timestamp;

    public LogEvent(int index, Level level, String message, int boosterId, long timestamp) {
        this.index = index;
        this.level = level;
        this.message = message;
        this.boosterId = boosterId;
        this.timestamp = timestamp;
    }

    public int getIndex() {
        return index;
    }

    public Level getLevel() {
        return level;
    }

    public String getMessage() {
        return message;
    }

    public int getBoosterId() {
        return boosterId;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
