/*
 * Drives the server's lifetime around a BoosterCore and a command component. run registers a
 * license listener, starts the core then the component, counts down startedLatch, and blocks on
 * the caller's stop latch. Whatever happens, its finally block stops the component, the core and
 * the license manager, then counts down stoppedLatch. Reconfiguration goes to the component with
 * the full change set and to the core with the booster.cli subtree removed.
 */
package se.zalvivex.booster.apps;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.logging.Logger;

import se.zalvivex.booster.exceptions.BoosterConfigurationException;
import com.google.common.collect.ImmutableList;
import com.typesafe.config.Config;
import se.zalvivex.booster.util.LicenseManager;
import se.zalvivex.cli.ReconfAction;

public class BoosterServer {
  private static final Logger logger = Logger.getLogger(BoosterServer.class.getName());
  private final BoosterCore core;
  private final BoosterCommands component;
  private final CoreListener listener;
  private final EventSink sink;
  private final CountDownLatch startedLatch;
  private final CountDownLatch stoppedLatch;

  public BoosterServer(BoosterCore core, BoosterCommands component, EventSink sink) {
    // Each latch counts down exactly once: startedLatch after startup succeeds, stoppedLatch after
    // shutdown in run's finally block.
    this.startedLatch = new CountDownLatch(1);
    this.stoppedLatch = new CountDownLatch(1);
    this.core = core;
    this.component = component;
    this.listener = new CoreListener() {

    };
    this.core.addListener(listener);
    this.sink = sink;
  }

  public void run(CountDownLatch stopLatch) {
    try {
      // The listener only logs license loss and regain.
      LicenseManager.addListener(new LicenseManager.LicenseStatusListener.LicenseStatusAdapter() {
        @Override
        public void onLost(String message) {
          sink.log("License lost. New connections will not be accepted, and the Booster core may not be started. (Error message: '" + message + "')");
        }

        @Override
        public void onRegained() {
          sink.log("License regained.");
        }
      });
      startServices();
      sink.log("Booster started");
      startedLatch.countDown();
      // Blocks until the caller counts down stopLatch; an interrupt lands in the
      // InterruptedException handler and still reaches shutdown.
      stopLatch.await();
    } catch(DuplicateServerException e) {
      String txt = "Failed to start Booster: It seems that a Booster is already running on this computer.";
      sink.log(txt);
      logger.severe(txt);
    } catch(ServerStartException e) {
      String txt = "Failed to start Booster: '" + e.toString() + "'";
      sink.log(txt);
      logger.severe(txt);
    } catch (InterruptedException e) {
      e.printStackTrace();
    } finally {
      // Runs on every exit path, including failed startup; core.stop does nothing when the core
      // never came online.
      shutdown();
      stoppedLatch.countDown();
    }
  }



  public void startServices() throws ServerStartException {
    try {
      // A core configuration error is only logged as a warning, so the component still starts and
      // the server keeps running with the core offline.
      core.start();
    } catch (BoosterConfigurationException e) {
      logger.warning(e.getMessage());
    }
    component.start();
  }

  private void shutdown() {
    // Stops in the reverse order of startup: component first, then core, then the license manager.
    component.stop();
    core.stop();
    LicenseManager.stop();
    sink.log("Booster stopped");
  }

  private static class DuplicateServerException extends ServerStartException {
  }
  private static class ServerStartException extends Throwable {
  }

  public List<ReconfAction> previewReconfiguration(Config changes) {
    // Component actions come first, then core actions; the core never sees changes under
    // booster.cli, so those keys cannot make it report a restart.
    return ImmutableList.<ReconfAction>builder()
        .addAll(component.previewReconfiguration(changes))
        .addAll(core.previewReconfiguration(changes.withoutPath("booster.cli")))
        .build();
  }

  public void reconfigure(Config newConfig, Config changes) {
    boolean restarting = false;
    if (restarting) {
      throw new BoosterConfigurationException("Server restart needs to happen externally. Server cannot restart itself");
    } else {
      // The component is reconfigured before the core.
      component.reconfigure(newConfig, changes);
      core.reconfigure(newConfig, changes.withoutPath("booster.cli"));
    }
  }

  public void reloadBoosterList(Config boosterList) {
    core.reloadBoosterList(boosterList);
  }

  public void reloadChildBoosterList(Config childBoosterList) {
    core.reloadChildBoosterList(childBoosterList);
  }

  public void startCore() {
    core.start();
  }

  public void stopCore() {
    core.stop();
  }
}
