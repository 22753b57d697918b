/*
 * Builds a running BoosterServer from three Typesafe configs, a key store and a controller. It
 * creates the database and log directories and opens the event log. It then sends records from the
 * "se.zalvivex.booster" logger into that log, and loads the user database before building the core
 * and the command set. Fields are written in order because later steps read them: logSink must
 * exist before the log handler and shutdown hook use it, and the config fields must be set before
 * createCore. Failures after the log exists are logged, then rethrown as CreateBoosterException
 * carrying only the message.
 */
package se.zalvivex.booster.apps;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import com.typesafe.config.Config;
import se.zalvivex.booster.options.BoosterKeyStore;
import se.zalvivex.booster.util.logging.SingleLineFormatter;
import se.zalvivex.cli.userdb.UserDb;

public class BoosterFactory2 {

  private Config config;
  private Config boosterList;
  private Config settingsConfig;
  private UserDb userDb;
  private BoosterCore core;
  private EventSink logSink;
  private BoosterKeyStore settingsEditor;

  /**
   * Each call uses a new factory instance, so no field state is shared between two created
   * servers.
   */
  public static BoosterServer create(Config config, Config boosterList, Config settings, BoosterKeyStore keystore, BoosterController controller) {
    return new BoosterFactory2().startBooster(config, boosterList, settings, keystore, controller);
  }

  private BoosterServer startBooster(Config config, Config boosterList, Config settings, BoosterKeyStore keystore, BoosterController controller) {
    // Directory failures here and in createLogSink happen outside the try below, so they escape as
    // CreateBoosterException without an event-log entry.
    String dbDir = config.getString("booster.db.directory");
    ensureDirectory(dbDir);
    // Must be assigned before installLogHandler and the shutdown hook, which both read the logSink
    // field when they later run.
    logSink = createLogSink(config);
    logSink.log("Starting Booster");
    Path logFilePath = Paths.get(config.getString("booster.log.directory")).toAbsolutePath();
    String msg = "Booster Event Log written to directory '" + logFilePath + "'.";
    controller.setStatusMessage(msg);
    logSink.log(msg);
    // From here on, records logged under "se.zalvivex.booster" also go to the event log.
    installLogHandler();
    // The hook runs at JVM shutdown and writes a final entry through the same sink.
    Runtime.getRuntime().addShutdownHook(new Thread() {
      public void run() { logSink.log("Stopping Booster"); }
    });
    // createCore passes these fields to BoosterCore, so they must be set before the try block
    // runs.
    this.config = config;
    this.boosterList = boosterList;
    this.settingsConfig = settings;
    this.settingsEditor = keystore;
    try {
      loadUserDb(dbDir);
      createCore();
      return new BoosterServer(core, new BoosterCommands(core, this.config, logSink, userDb, controller), logSink);
    } catch (Exception e) {
      logSink.log("Failed to start Booster: " + e.getMessage());
      throw new CreateBoosterException(e.getLocalizedMessage());
    }
  }

  /**
   * The handler formats each record as a single line without a timestamp before handing it to the
   * sink; flush and close do nothing.
   */
  private void installLogHandler() {
    Logger.getLogger("se.zalvivex.booster").addHandler(new Handler() {
      final SingleLineFormatter formatter = new SingleLineFormatter();
      @Override public void publish(LogRecord record) {
        logSink.log(formatter.formatWithoutTimestamp(record));
      }
      @Override public void flush() { }
      @Override public void close() throws SecurityException { }
    });
  }

  /**
   * Typesafe getString and getInt throw ConfigException when a key is missing, so all three log
   * keys must be present in config.
   */
  private EventSink createLogSink(Config config) {
    String logDir = config.getString("booster.log.directory");
    int nofFiles = config.getInt("booster.log.number-of-files");
    int maxLines = config.getInt("booster.log.max-lines-per-file");
    ensureDirectory(logDir);
    return new EventLog(logDir, nofFiles, maxLines);
  }

  /**
   * An existing directory passes silently. A malformed path string fails in Paths.get, and an
   * existing regular file or a permission problem fails in Files.createDirectories; both become
   * CreateBoosterException.
   */
  static void ensureDirectory(String dirPath) {
    Path path = null;
    try {
      path = Paths.get(dirPath);
    } catch (InvalidPathException e) {
      throw new CreateBoosterException("Invalid directory: '" + dirPath + "'");
    }
    try {
      Files.createDirectories(path);
    } catch (IOException e) {
      throw new CreateBoosterException("Cannot create directory '" + path.toAbsolutePath() + "'");
    }
  }

  private void createCore() {
    core = new BoosterCore(logSink, config, boosterList, settingsConfig, settingsEditor);
  }

  private void loadUserDb(String dbDir) {
    userDb = UserDb.load(dbDir);
  }

}
