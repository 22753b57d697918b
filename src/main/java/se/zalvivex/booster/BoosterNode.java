/*
 * Declares the operations of a booster node: its lifecycle (init, start, reset, shutdown), its
 * peer boosters and master list, its internal and external connections and endpoints, traffic
 * reports, tracing, and reconfiguration from a typesafe Config. Peers are handed out as
 * PeerBooster objects, and callers pass those same objects back into ping, disconnect, disable and
 * enable. Event listeners are added and removed by reference.
 */
package se.zalvivex.booster;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.Properties;
import java.util.Set;

import se.zalvivex.booster.exceptions.BoosterConfigurationException;
import se.zalvivex.booster.impl.PeerBoosterReport;
import com.typesafe.config.Config;
import se.zalvivex.booster.types.EndpointInfo;
import se.zalvivex.booster.types.PeerInfo;
import se.zalvivex.booster.types.VNodeAddress;
import se.zalvivex.booster.util.RollingMax;

public interface BoosterNode
{
	void init() throws BoosterConfigurationException;
	/**
	 * Initializes the node from the console booster's settings as they are now.
	 */
	void init(Properties settings) throws BoosterConfigurationException;
	void reset();
	void shutdown();
	String getName();
	int getBoosterId();

	VNodeAddress getLanConnectionPointAddress();
	VNodeAddress getWanConnectionPointAddress();

	void addEventListener(BoosterEventListener listener);
	void removeEventListener(BoosterEventListener listener);

	PeerBooster getBoosterPeer(String name);
	Set<PeerBooster> getBoosterPeers();
	Set<PeerBoosterReport> getPeersReport();
	Set<BoosterInfo> getBoosters();

	/**
	 * Takes the peer address as a plain String and declares UnknownHostException, so an address
	 * that cannot be resolved fails at this call.
	 */
	void addPeerAtRuntime(String address, String protocol) throws UnknownHostException;
	void disconnect(PeerBooster peer);
	void purgeEndpoints(int purgeTo);

	Collection<ConnectionInfo> getInternalConnections();
	Collection<ConnectionInfo> getExternalConnections();
	Collection<EndpointInfo> getInternalEndpoints();
	Collection<EndpointInfo> getExternalEndpoints();
	/**
	 * Accepts a collection of any EndpointInfo subtype, so the result of getInternalEndpoints or
	 * getExternalEndpoints can be passed in directly.
	 */
	public void unregisterEndpoints(Collection<? extends EndpointInfo> endpoints);

	/**
	 * Declares InterruptedException as well as IOException, so the calling thread can be
	 * interrupted while this call waits.
	 */
	long ping(PeerBooster peer) throws IOException, InterruptedException;
	void enableTrace();
	void disableTrace();
    String getTypeName(EndpointInfo epInfo);
	void start();

	/**
	 * Uses the same int-argument signature and RollingMax.RollingReport type as the per-peer
	 * reports on PeerBooster.
	 */
	RollingMax.RollingReport getInReport(int secs);
	RollingMax.RollingReport getOutReport(int secs);
	boolean isInitialized();
    void sendHelloToPeers();
	void loadMasterList(Set<PeerInfo> peerSet);
    void activateMasterList() throws BoosterConfigurationException;

	Set<PeerInfo> getMasterlist();

	void sendExec(String target, String message);

	void disable(PeerBooster peer);
	void enable(PeerBooster peer);

	/**
	 * reconfigure, reloadBoosterList and reloadChildBoosterList all take a typesafe Config, but
	 * only reconfigure declares BoosterConfigurationException.
	 */
	void reconfigure(Config newCfg) throws BoosterConfigurationException;
	ImmutableBoosterStatus getBoosterStatus();
	void reloadBoosterList(Config newCfg);
	void reloadChildBoosterList(Config newCfg);
}
