/*
 * Contract shared by BoosterCore and its offline and online state objects, so the core can forward
 * each call unchanged to whichever state is current. It covers lifecycle, live reconfiguration and
 * booster-list reloads that report a ReconfigurationResult, and queries for endpoints,
 * connections, peers and status that, in the shown implementations, only the online state answers.
 */
package se.zalvivex.booster.apps;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import se.zalvivex.booster.ConnectionInfo;
import se.zalvivex.booster.ImmutableBoosterStatus;
import se.zalvivex.booster.PeerBooster;
import se.zalvivex.booster.exceptions.BoosterConfigurationException;
import se.zalvivex.booster.impl.PeerBoosterReport;
import com.typesafe.config.Config;
import se.zalvivex.booster.types.EndpointInfo;
import se.zalvivex.booster.types.VNodeAddress;
import se.zalvivex.cli.ReconfAction;

public interface CoreApi {
  void start() throws BoosterConfigurationException;
  void stop();
  /**
   * newConfig is the full resulting configuration and changes only the delta; the online
   * implementation decides from changes whether to apply live or restart.
   */
  BoosterCore.ReconfigurationResult reconfigure(Config newConfig, Config changes) throws BoosterConfigurationException;
  /**
   * Returns messages describing disruption the change set would cause; an empty list means none is
   * expected.
   */
  List<ReconfAction> previewReconfiguration(Config changes);
  BoosterCore.ReconfigurationResult reloadBoosterList(Config boosterList);
  BoosterCore.ReconfigurationResult reloadChildBoosterList(Config childBoosterList);
  Collection<EndpointInfo> getInternalEndpoints();
  Collection<EndpointInfo> getExternalEndpoints();
  int getBoosterId();
  String getName();
  VNodeAddress getLanConnectionPointAddress();
  VNodeAddress getWanConnectionPointAddress();
  String getTypeName(EndpointInfo endpointInfo);
  Set<PeerBooster> getBoosterPeers();
  PeerBooster getBoosterPeer(String address);
  long ping(PeerBooster booster) throws IOException, InterruptedException;
  void purgeEndpoints(int i);
  BoosterCore.CoreStatus getStatus();
  ImmutableBoosterStatus getBoosterStatus();
  Set<PeerBoosterReport> getPeersReport();
  Collection<ConnectionInfo> getInternalConnections();
  Collection<ConnectionInfo> getExternalConnections();
  void unregisterEndpoints(Collection<EndpointInfo> endpoints);
}
