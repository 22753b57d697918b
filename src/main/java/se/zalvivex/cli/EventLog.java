package se.zalvivex.cli;

/**
 * Receives the shell server's events (ssh start, failures, connections) for the application's event log.
 */
public interface EventLog {
    void addEvent(String event);
}
