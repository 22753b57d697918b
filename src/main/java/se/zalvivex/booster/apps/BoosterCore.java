/*
 * Runs the booster node behind a two-state switch. Every CoreApi call on BoosterCore is forwarded
 * to the current state object, which is an OfflineState until start succeeds and an OnlineState
 * until stop. OfflineState.start checks the booster id and license, creates the service announcer
 * and the node from the stored configs, and only then swaps in an OnlineState that owns both.
 * OnlineState.stop shuts them down and swaps back. Both inner classes read and write the outer
 * config fields, so a reconfigure or list reload made while offline is what the next start uses.
 */
package se.zalvivex.booster.apps;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import se.zalvivex.booster.BaseBoosterEventListener;
import se.zalvivex.booster.BoosterFactory;
import se.zalvivex.booster.BoosterNode;
import se.zalvivex.booster.ConnectionInfo;
import se.zalvivex.booster.ImmutableBoosterStatus;
import se.zalvivex.booster.PeerBooster;
import se.zalvivex.booster.exceptions.BoosterConfigurationException;
import se.zalvivex.booster.impl.Availability;
import se.zalvivex.booster.impl.PeerBoosterReport;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.typesafe.config.Config;
import se.zalvivex.booster.options.BoosterKeyStore;
import se.zalvivex.booster.types.EndpointInfo;
import se.zalvivex.booster.types.VNodeAddress;
import se.zalvivex.booster.util.LicenseManager;
import se.zalvivex.cli.ReconfAction;
import se.zalvivex.cli.config.ConfigUtils;

public class BoosterCore implements CoreApi {
  /**
   * Passed together with the change set to ConfigUtils.isReconfigurable by the online reconfigure
   * and preview; when that check returns false, reconfigure restarts the core and preview returns
   * a disruption warning.
   */
  private static final ImmutableSet<String> restartRequiredKeys = new ImmutableSet.Builder<String>()
          .add("booster.Admin.email")
          .add("booster.Admin.name")
          .add("booster.Admin.phone")
          .add("booster.LeafIP.allow")
          .add("booster.LeafIP.deny")
          .add("booster.se.pitch.booster.tracePackets")
          .build();
  /**
   * Handed to BoosterFactory.createBoosterNode on every start, so each node created across
   * restarts gets the same keystore.
   */
  private final BoosterKeyStore nodeFactory;
  /**
   * Replaced by reconfigure in either state and read by OfflineState.start, so a change made while
   * offline only takes effect at the next start.
   */
  private Config config;
  private Config boosterListConfig;
  private Config childBoosterListConfig;
  /**
   * Written only by OfflineState.start on success and by OnlineState.stop, which makes it the
   * single record of whether a node is running.
   */
  private CoreApi state;
  private final EventSink sink;

  public enum CoreStatus {
    Online,
    Offline
  }

  public enum ReconfigurationResult {
    Success,
    RejectedRequiresRestart,
    Failure
  }

  /**
   * The core begins offline; no node or announcer exists until start is called.
   */
  public BoosterCore(EventSink sink, Config config, Config boosterListConfig, Config childBoosterListConfig, BoosterKeyStore nodeFactory) {
    this.state = new OfflineState();
    this.sink = sink;
    this.config = config;
    this.boosterListConfig = boosterListConfig;
    this.childBoosterListConfig = childBoosterListConfig;
    this.nodeFactory = nodeFactory;
  }

  @Override
  public void start() throws BoosterConfigurationException {
    state.start();
  }

  public void addListener(CoreListener listener) {
  }

  @Override
  public void stop() {
    // Delegating only when online makes stop on an offline core a no-op instead of reaching
    // OfflineState.stop, which throws.
    if (state.getStatus() == CoreStatus.Online) {
      state.stop();
    }
  }

  public Config getConfig() {
    return config;
  }

  @Override
  public Collection<EndpointInfo> getInternalEndpoints() {
    return state.getInternalEndpoints();
  }

  @Override
  public Collection<EndpointInfo> getExternalEndpoints() {
    return state.getExternalEndpoints();
  }


  @Override
  public Collection<ConnectionInfo> getInternalConnections() {
    return state.getInternalConnections();
  }

  @Override
  public Collection<ConnectionInfo> getExternalConnections() {
    return state.getExternalConnections();
  }

  @Override
  public void unregisterEndpoints(Collection<EndpointInfo> endpoints) {
    state.unregisterEndpoints(endpoints);
  }

  @Override
  public int getBoosterId() {
    return state.getBoosterId();
  }

  @Override
  public String getName() {
    return state.getName();
  }

  @Override
  public VNodeAddress getLanConnectionPointAddress() {
    return state.getLanConnectionPointAddress();
  }

  @Override
  public VNodeAddress getWanConnectionPointAddress() {
    return state.getWanConnectionPointAddress();
  }

  @Override
  public String getTypeName(EndpointInfo endpointInfo) {
    return state.getTypeName(endpointInfo);
  }

  @Override
  public Set<PeerBooster> getBoosterPeers() {
    return state.getBoosterPeers();
  }

  @Override
  public PeerBooster getBoosterPeer(String address) {
    return state.getBoosterPeer(address);
  }

  @Override
  public long ping(PeerBooster booster) throws IOException, InterruptedException {
    return state.ping(booster);
  }

  @Override
  public void purgeEndpoints(int boosterId) {
    state.purgeEndpoints(boosterId);
  }

  @Override
  public CoreStatus getStatus() {
    return state.getStatus();
  }

  @Override
  public ImmutableBoosterStatus getBoosterStatus() {
    return state.getBoosterStatus();
  }

  @Override
  public Set<PeerBoosterReport> getPeersReport() {
    return state.getPeersReport();
  }

  @Override
  public List<ReconfAction> previewReconfiguration(Config changes) {
    return state.previewReconfiguration(changes);
  }

  @Override
  public ReconfigurationResult reconfigure(Config newConfig, Config changes) throws BoosterConfigurationException {
    return state.reconfigure(newConfig, changes);
  }

  @Override
  public ReconfigurationResult reloadBoosterList(Config boosterList) {
    return state.reloadBoosterList(boosterList);
  }

  @Override
  public ReconfigurationResult reloadChildBoosterList(Config childBoosterList) {
    return state.reloadChildBoosterList(childBoosterList);
  }

  public BoosterKeyStore getNodeFactory() {
    return nodeFactory;
  }

  /**
   * Holds no resources: lifecycle queries throw, while reconfiguration and list reloads just store
   * the new values in the outer fields for the next start.
   */
  private class OfflineState implements CoreApi {
    public OfflineState() {
    }

    @Override
    public void start() throws BoosterConfigurationException {
      // Both precondition checks run before anything is created, so a failure here needs no
      // cleanup.
      if (config.getInt("booster.Booster.Id") == -1) {
        throw new BoosterConfigurationException("Booster Id not configured!");
      }

      if (!LicenseManager.isLicensed()) {
        throw new BoosterConfigurationException("No valid license!");
      }

      ServiceAnnouncer wrapper = null;
      BoosterNode node = null;

      sink.log("Starting booster core");
      // The flag lets the finally block clean up only on failure; an exception from any step still
      // propagates to the caller after cleanup.
      boolean success = false;
      try {
        // The booster.disableBonjour setting chooses between the two announcer singletons; the
        // announcer is initialised and listening before the node is built around it.
        wrapper = config.getBoolean("booster.disableBonjour") ?
                NullServiceAnnouncer.getInstance()
                : BonjourServiceAnnouncer.getInstance();

        wrapper.init("Pitch_Booster_Bonjour_Key");
        wrapper.listen();

        // The node gets a check that asks LicenseManager on each call, so it sees the current
        // license state rather than the one at startup.
        node = BoosterFactory.createBoosterNode(wrapper, config, boosterListConfig, childBoosterListConfig, nodeFactory, new Availability() {
          @Override
          public boolean isAvailable() {
            return LicenseManager.isLicensed();
          }
        });
        node.addEventListener(new BaseBoosterEventListener() {
        });
        // init must come before start; if either throws, the finally block shuts the partly
        // started node down.
        node.init();
        node.start();

        // The state swaps only after node.start returns, so any earlier exception leaves the core
        // offline.
        state = new OnlineState(node, wrapper);
        sink.log("Booster core is online");
        success = true;
      } finally {
        // Cleanup releases the node before the announcer, the same order OnlineState.stop uses;
        // either may be null if its creation step was never reached.
        if (!success) {
          sink.log("Booster core startup failed. Aborting.");
          if (node != null) {
            node.shutdown();
          }
          if (wrapper != null) {
            wrapper.close();
          }
        }
      }
    }

    @Override
    public void stop() {
      throw new IllegalStateException("Core is offline");
    }

    @Override
    public ReconfigurationResult reconfigure(Config newConfig, Config changes) {
      // Offline, the change set is ignored and no restart check is made; the full new config is
      // stored and the result is always Success.
      config = newConfig;

      return ReconfigurationResult.Success;
    }

    @Override
    public List<ReconfAction> previewReconfiguration(Config changes) {
      // Nothing is running, so no change can disrupt connections.
      return Collections.emptyList();
    }

    @Override
    public ReconfigurationResult reloadBoosterList(Config boosterList) {
      boosterListConfig = boosterList;
      return ReconfigurationResult.Success;
    }

    @Override
    public ReconfigurationResult reloadChildBoosterList(Config childBoosterList) {
      childBoosterListConfig = childBoosterList;
      return ReconfigurationResult.Success;
    }

    @Override
    public Collection<EndpointInfo> getInternalEndpoints() {
      throw new IllegalStateException("Core is offline");
    }

    @Override
    public Collection<EndpointInfo> getExternalEndpoints() {
      throw new IllegalStateException("Core is offline");
    }


    @Override
    public int getBoosterId() {
      throw new IllegalStateException("Core is offline");
    }

    @Override
    public String getName() {
      throw new IllegalStateException("Core is offline");
    }

    @Override
    public VNodeAddress getLanConnectionPointAddress() {
      throw new IllegalStateException("Core is offline");
    }

    @Override
    public VNodeAddress getWanConnectionPointAddress() {
      throw new IllegalStateException("Core is offline");
    }

    @Override
    public String getTypeName(EndpointInfo endpointInfo) {
      throw new IllegalStateException("Core is offline");
    }

    @Override
    public Set<PeerBooster> getBoosterPeers() {
      throw new IllegalStateException("Core is offline");
    }

    @Override
    public PeerBooster getBoosterPeer(String address) {
      throw new IllegalStateException("Core is offline");
    }

    @Override
    public long ping(PeerBooster booster) {
      throw new IllegalStateException("Core is offline");
    }

    @Override
    public void purgeEndpoints(int boosterId) {
      throw new IllegalStateException("Core is offline");
    }

    @Override
    public CoreStatus getStatus() {
      return CoreStatus.Offline;
    }

    @Override
    public ImmutableBoosterStatus getBoosterStatus() {
      throw new IllegalStateException("Core is offline");
    }

    @Override
    public Set<PeerBoosterReport> getPeersReport() {
      throw new IllegalStateException("Core is offline");
    }

    @Override
    public Collection<ConnectionInfo> getInternalConnections() {
      throw new IllegalStateException("Core is offline");
    }

    @Override
    public Collection<ConnectionInfo> getExternalConnections() {
      throw new IllegalStateException("Core is offline");
    }

    @Override
    public void unregisterEndpoints(Collection<EndpointInfo> endpoints) {
      throw new IllegalStateException("Core is offline");
    }
  }

  /**
   * Owns the node and announcer created by a successful start; stop releases both and hands
   * control back to a fresh OfflineState.
   */
  private class OnlineState implements CoreApi {
    private final BoosterNode node;
    private final ServiceAnnouncer wrapper;

    private OnlineState(BoosterNode node, ServiceAnnouncer wrapper) {
      this.node = node;
      this.wrapper = wrapper;
    }

    @Override
    public void start() throws BoosterConfigurationException {
      throw new IllegalStateException("Core is already online");
    }

    @Override
    public void stop() {
      sink.log("Shutting down booster core");
      node.shutdown();
      wrapper.close();
      sink.log("Booster core is offline");
      // A new OfflineState is installed so a later start goes through the full checks and creates
      // new resources.
      state = new OfflineState();
    }

    @Override
    public ReconfigurationResult reconfigure(Config newConfig, Config changes) throws BoosterConfigurationException {
      // When the check passes, the node applies newConfig live and the stored config follows only
      // after the node accepts it.
      if (ConfigUtils.isReconfigurable(changes, restartRequiredKeys)) {
        node.reconfigure(newConfig);
        config = newConfig;
        return ReconfigurationResult.Success;
      } else {
        // Changes that cannot be applied live restart the core
        stop();
        config = newConfig;
        state.start();
        return ReconfigurationResult.Success;
      }
    }

    @Override
    public List<ReconfAction> previewReconfiguration(Config changes) {
      // Uses the same check as reconfigure, so the preview warns exactly when reconfigure would
      // restart.
      if (ConfigUtils.isReconfigurable(changes, restartRequiredKeys)) {
        return Collections.emptyList();
      } else {
        return ImmutableList.of(ReconfAction.of("Configuration change will disrupt connections to peers and applications"));
      }
    }

    @Override
    public ReconfigurationResult reloadBoosterList(Config boosterList) {
      // The node is updated before the field, so if it throws the stored list keeps its old value;
      // the child-list reload below stores the field first instead.
      node.reloadBoosterList(boosterList);
      boosterListConfig = boosterList;
      return ReconfigurationResult.Success;
    }

    @Override
    public ReconfigurationResult reloadChildBoosterList(Config childBoosterList) {
      childBoosterListConfig = childBoosterList;
      node.reloadChildBoosterList(childBoosterList);
      return ReconfigurationResult.Success;
    }

    /**
     * From here on, every query is answered directly by the node.
     */
    @Override
    public Collection<EndpointInfo> getInternalEndpoints() {
      return node.getInternalEndpoints();
    }

    @Override
    public Collection<EndpointInfo> getExternalEndpoints() {
      return node.getExternalEndpoints();
    }

    @Override
    public int getBoosterId() {
      return node.getBoosterId();
    }

    @Override
    public String getName() {
      return node.getName();
    }

    @Override
    public VNodeAddress getLanConnectionPointAddress() {
      return node.getLanConnectionPointAddress();
    }

    @Override
    public VNodeAddress getWanConnectionPointAddress() {
      return node.getWanConnectionPointAddress();
    }

    @Override
    public String getTypeName(EndpointInfo endpointInfo) {
      return node.getTypeName(endpointInfo);
    }

    @Override
    public Set<PeerBooster> getBoosterPeers() {
      return node.getBoosterPeers();
    }

    @Override
    public PeerBooster getBoosterPeer(String address) {
      return node.getBoosterPeer(address);
    }

    @Override
    public long ping(PeerBooster booster) throws IOException, InterruptedException {
      return node.ping(booster);
    }

    @Override
    public void purgeEndpoints(int boosterId) {
      node.purgeEndpoints(boosterId);
    }

    @Override
    public CoreStatus getStatus() {
      return CoreStatus.Online;
    }

    @Override
    public ImmutableBoosterStatus getBoosterStatus() {
      return node.getBoosterStatus();
    }

    @Override
    public Set<PeerBoosterReport> getPeersReport() {
      return node.getPeersReport();
    }

    @Override
    public Collection<ConnectionInfo> getInternalConnections() {
      return node.getInternalConnections();
    }

    @Override
    public Collection<ConnectionInfo> getExternalConnections() {
      return node.getExternalConnections();
    }

    @Override
    public void unregisterEndpoints(Collection<EndpointInfo> endpoints) {
      node.unregisterEndpoints(endpoints);
    }
  }
}
