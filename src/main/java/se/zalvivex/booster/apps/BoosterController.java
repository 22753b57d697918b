/*
 * Declares a controller contract with matching methods for the booster list and the child booster
 * list: a save that may throw IOException, and getters for the current Config and its File.
 */
package se.zalvivex.booster.apps;

import java.io.File;
import java.io.IOException;
import java.net.UnknownHostException;
import java.util.List;

import com.typesafe.config.Config;
import se.zalvivex.booster.util.net.NetworkAdapter;

/**
 * Controls the server lifecycle and the booster list files, and inherits preview, reconfigure and
 * shutdown from ReconfigurableService.
 */
public interface BoosterController extends ReconfigurableService {
  void start();
  void stop();
  void saveBoosterList(Config boosterList) throws IOException;
  void reloadConfig();
  void saveChildBoosterList(Config boosterList) throws IOException;
  Config getBoosterList();
  File getBoosterListFile();
  void reloadChildBoosterList();
  Config getChildBoosterList();
  File getChildBoosterListFile();
  String getName();
  /**
   * Callers must catch or declare UnknownHostException when asking for peer addresses.
   */
  List<NetworkAdapter> getPeerAddresses() throws UnknownHostException;

  void setStatusMessage(String logLine);

  void userLoggedIn(String userName);
}
