package se.zalvivex.booster.apps;

import java.util.List;

/**
 * The booster's event log as the server parts see it: they add messages and read back the most
 * recent entries.
 */
public interface EventSink {
  void log(String message);

  /**
   * At most n entries, oldest first.
   */
  List<LogEntry> recentEvents(int n);

  interface LogListener {
    void onEvent(LogEntry entry);
  }
}
