/*
 * Records booster events as text lines in a rotating set of files while keeping the latest 1000
 * entries in memory for quick reads. Construction builds the rotated file names, replays existing
 * files oldest first into the ring buffer, then opens the current file for appending. Each logged
 * message goes to the buffer, is written and flushed to disk, is counted toward rotation and is
 * then passed to every registered listener.
 */
package se.zalvivex.booster.apps;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Collections;
import java.util.List;

import com.google.common.base.Charsets;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.io.ByteStreams;

public class EventLog implements EventSink {

  private final List<Path> rotatedFiles = Lists.newArrayList();
  private final int maxEvents;
  public final Path currentFile;
  private final RingBuffer<LogEntry> buffer;
  private final List<EventSink.LogListener> listeners;
  private PrintWriter writer;
  private int eventCount = 0;

  public EventLog(String path, int logFilesCount, int maxEventsPerFile) {
    buffer = new RingBuffer<LogEntry>(1000);
    listeners = Lists.newCopyOnWriteArrayList();
    maxEvents = maxEventsPerFile;
    // logFilesCount includes the current file, so 3 gives booster_events.log.0 and .1; with 1 or
    // less no rotated names exist.
    for (int i = 0; i < logFilesCount - 1; ++i) {
      rotatedFiles.add(Paths.get(path, "booster_events.log." + i));
    }
    currentFile = Paths.get(path, "booster_events.log");
    loadHistory();
    openWriter();
  }

  private void loadHistory() {
    // Higher indexes hold older events, so reversing the list feeds the buffer in chronological
    // order before the current file.
    for (Path path : Lists.reverse(rotatedFiles)) {
      readEntries(path);
    }
    // Only the current file's line count seeds eventCount, so the rotation threshold continues
    // across restarts instead of starting at zero.
    eventCount = readEntries(currentFile);
  }

  private int readEntries(Path path) {
    int count = 0;
    try(BufferedReader reader = Files.newBufferedReader(path, Charsets.UTF_8)) {
      String line = reader.readLine();
      while(line != null) {
        buffer.add(LogEntry.parse(line));
        count++;
        line = reader.readLine();
      }
    } catch(IOException e1) {
      // A missing or unreadable file counts as 0, but lines read before the failure stay in the
      // buffer.
      return 0;
    }
    return count;
  }

  private void publish(List<LogEntry> entries) {
    // Entries reach the memory buffer before any disk write, so getRecentEntries sees them even
    // when the writer has fallen back to a discarding stream.
    buffer.addAll(entries);
    for (LogEntry entry : entries) {
      writer.println(entry.format());
      writer.flush();
      synchronized (this) {
        eventCount++;
        // Rotation happens after the line is written, so with maxEvents 100 the 101st entry ends
        // up in the file that becomes booster_events.log.0, and counting restarts at 0.
        if (eventCount > maxEvents) {
          rotateFiles();
          eventCount = 0;
          openWriter();
        }
      }
      for (EventSink.LogListener listener : listeners) {
        listener.onEvent(entry);
      }
    }
  }

  public void openWriter() {
    try {
      writer = new PrintWriter(Files.newBufferedWriter(currentFile, StandardOpenOption.CREATE, StandardOpenOption.APPEND));
    } catch (IOException e) {
      // If the file cannot be opened, writes are discarded while the buffer and listeners still
      // receive every entry.
      writer = new PrintWriter(ByteStreams.nullOutputStream());
    }
  }

  public void rotateFiles() {
    try {
      writer.close();
      if (!rotatedFiles.isEmpty()) {
        // Shifts from the highest index down so no file is overwritten before it moves: with .0
        // and .1, .1 is replaced by .0, then the current file becomes .0. With no rotated names
        // the writer is only closed and reopened for appending to the same file.
        for (int i = rotatedFiles.size() - 1; i >= 0; --i) {
          if (i == 0) {
            moveFile(currentFile, rotatedFiles.get(i));
          } else {
            moveFile(rotatedFiles.get(i - 1), rotatedFiles.get(i));
          }
        }
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  private void moveFile(Path from, Path to) throws IOException {
    // The target is removed first and a missing source is skipped, so gaps in the numbered set do
    // not stop rotation.
    Files.deleteIfExists(to);
    if (Files.exists(from)) {
      Files.move(from, to, StandardCopyOption.REPLACE_EXISTING);
    }
  }

  @Override
  public void log(String message) {
    publish(LogEntry.create(message));
  }

  private void publish(LogEntry entry) {
    publish(Collections.singletonList(entry));
  }

  public ImmutableList<LogEntry> getRecentEntries(int n) {
    return buffer.latest(n);
  }

  @Override
  public List recentEvents(int n) {
    return getRecentEntries(n);
  }
}
