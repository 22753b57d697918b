/*
 * Writes six events, opens a second EventLog on the same directory, and checks that recentEvents
 * gives back all six oldest first. The event logged after that must start a fresh
 * booster_events.log, while the rotated file ending in .0 holds d, e and f, so rotation counts
 * only the lines written to the current file.
 */
package se.zalvivex.booster.apps;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The event log's files across a restart: the history is read back oldest first, and rotation
 * counts only the lines of the current file.
 */
class EventLogRotationTest {

    @Test
    @Timeout(10)
    void historyIsReadOldestFirstAndRotationCountsTheCurrentFileOnly() throws Exception {
        Path dir = Files.createTempDirectory("eventlog");
        EventLog log = new EventLog(dir.toString(), 3, 2);
        for (String message : List.of("a", "b", "c", "d", "e", "f")) {
            log.log(message);
        }

        EventLog restarted = new EventLog(dir.toString(), 3, 2);
        assertEquals(List.of("a", "b", "c", "d", "e", "f"), messages(restarted.recentEvents(10)));
        restarted.log("g");
        assertEquals(List.of("g"), lines(dir.resolve("booster_events.log")));
        assertEquals(List.of("d", "e", "f"), lines(dir.resolve("booster_events.log.0")));
    }

    private static List<String> messages(List<LogEntry> entries) {
        // Drops the timestamp by the length of its pattern, which assumes format begins with a
        // fixed-width timestamp and a space.
        return entries.stream().map(entry -> entry.format().substring("yyyy-MM-dd HH:mm:ss ".length())).collect(Collectors.toList());
    }

    private static List<String> lines(Path file) throws Exception {
        // Each file line is parsed back into a LogEntry so the same timestamp stripping applies to
        // it.
        return messages(Files.readAllLines(file).stream().map(LogEntry::parse).collect(Collectors.toList()));
    }
}
