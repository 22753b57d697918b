/*
 * Describes one peer booster as seen from the local node: its name, its address both as given and
 * as resolved, its link kind, its status with change times, its reported properties and
 * capabilities, its traffic reports and its security settings. BoosterNode returns these objects
 * from getBoosterPeer and getBoosterPeers.
 */
package se.zalvivex.booster;

import java.util.Collection;
import java.util.Properties;
import java.util.Set;

import se.zalvivex.booster.types.PeerInfo;
import se.zalvivex.booster.types.VNodeAddress;
import se.zalvivex.booster.util.RollingMax;

public interface PeerBooster
{
	String getName();
    VNodeAddress getAddress();
    String getAddressString();

	VNodeAddress getResolvedAddress();

	boolean isDirect();
	boolean isPreconfigured();

	boolean isAdjacent();

	String getStatus();
	long getLastStatusChange();
	long getLastUpdate();
	Properties getProperties();
	Set<String> getCapabilities();
	/**
	 * Unlike most members, these two update times and the booster id can be written through
	 * setters declared on the interface.
	 */
	long getLastBoosterUpdate();
	void setLastBoosterUpdate(long lbmc);
	long getLastRemoteBoosterUpdate();
	void setLastRemoteBoosterUpdate(long lbmc);

	void setBoosterId(int bmsgId);

	int getBoosterId();

	long getPingTime();

	Collection<PeerInfo> getPeers();

	String getAllowedRanges();

	String getDeniedRanges();

	String getExtAddress();

	String getIntAddress();

	RollingMax.RollingReport getInReport(int secs);

	RollingMax.RollingReport getOutReport(int secs);

	String getVersion();

	String getLicenseInfo();

	String getTimezone();

	boolean hasValues();

	int getConnectCount();

	boolean isChild();

	String getSecurityProtocol();
	String getSecurityLevel();
	String getAuthRole();
}
