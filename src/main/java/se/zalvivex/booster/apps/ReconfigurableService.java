/*
 * Contract for a service that can preview and apply a configuration change set at runtime and be
 * shut down.
 */
package se.zalvivex.booster.apps;

import java.io.IOException;
import java.util.List;

import com.typesafe.config.Config;
import se.zalvivex.cli.ReconfAction;

public interface ReconfigurableService {
  List<ReconfAction> previewReconfiguration(Config changes);
  void reconfigure(Config newConfig, Config changes) throws IOException;
  void shutdown();
}
