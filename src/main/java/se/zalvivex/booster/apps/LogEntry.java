package se.zalvivex.booster.apps;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

/**
 * One event log line: the local time it was logged and the message. format gives the line as it
 * is written to the log file, and parse reads such a line back.
 */
public final class LogEntry {
  private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
  private static final int TIME_LENGTH = "yyyy-MM-dd HH:mm:ss".length();

  /** Null for a line read back without a time stamp. */
  private final LocalDateTime time;
  private final String message;

  private LogEntry(LocalDateTime time, String message) {
    this.time = time;
    this.message = message;
  }

  public static LogEntry create(String message) {
    return new LogEntry(LocalDateTime.now(), message);
  }

  /**
   * A line that does not start with a time stamp is kept whole as the message.
   */
  public static LogEntry parse(String line) {
    if (line.length() > TIME_LENGTH && line.charAt(TIME_LENGTH) == ' ') {
      try {
        LocalDateTime time = LocalDateTime.parse(line.substring(0, TIME_LENGTH), TIME_FORMAT);
        return new LogEntry(time, line.substring(TIME_LENGTH + 1));
      } catch (DateTimeParseException e) {
        // not a time stamp
      }
    }
    return new LogEntry(null, line);
  }

  public String format() {
    return time == null ? message : TIME_FORMAT.format(time) + " " + message;
  }
}
