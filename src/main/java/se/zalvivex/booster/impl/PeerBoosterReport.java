/*
 * Captures one PeerState as a fixed PeerBooster view: the constructor reads each value once and
 * the getters return the stored fields. The traffic reports are taken for a single window, given
 * in seconds when the report is built. The period argument later passed to getInReport or
 * getOutReport therefore has no effect. The three setters throw IllegalStateException instead of
 * changing anything, so the report's own fields keep their construction-time values.
 */
package se.zalvivex.booster.impl;

import java.util.Collection;
import java.util.Properties;
import java.util.Set;

import se.zalvivex.booster.PeerBooster;
import se.zalvivex.booster.types.PeerInfo;
import se.zalvivex.booster.types.VNodeAddress;
import se.zalvivex.booster.util.RollingMax;

public class PeerBoosterReport implements PeerBooster {

    private final String name;
    private final int boosterId;
    private final VNodeAddress address;
    private final VNodeAddress resolvedAddress;
    private final String status;
    private final long lastStatusChange;
    private final long lastUpdate;
    private final Properties properties;
    private final Set<String> capabilities;
    private final long lastBoosterUpdate;
    private final long lastRemoteBoosterUpdate;
    private final long pingTime;
    private final Collection<PeerInfo> peers;
    private final String allowedRanges;
    private final String deniedRanges;
    private final String extAddress;
    private final String intAddress;
    /**
     * Both traffic reports come from the seconds value given to the constructor and are never
     * recomputed per call.
     */
    private final RollingMax.RollingReport inReport;
    private final RollingMax.RollingReport outReport;
    private final String version;
    private final String licenseInfo;
    private final String timezone;
    private final int connectCount;
    /**
     * child, values, adjacent, preconfigured and direct hold the results of PeerState's flag
     * methods at construction time.
     */
    private final boolean child;
    private final boolean values;
    private final boolean adjacent;
    private final boolean preconfigured;
    private final boolean direct;
    private final String securityProtocol;
    private final String securityLevel;
    private final String authRole;

    /**
     * Calls each PeerState getter once; seconds chooses the window for the in and out traffic
     * reports, and nothing here is read again later.
     */
    public PeerBoosterReport(PeerState peerState, int seconds) {
        this.name = peerState.getName();
        this.boosterId = peerState.getBoosterId();
        this.address = peerState.getAddress();
        this.resolvedAddress = peerState.getResolvedAddress();
        this.status = peerState.getStatus();
        this.lastStatusChange = peerState.getLastStatusChange();
        this.lastUpdate = peerState.getLastUpdate();
        this.properties = peerState.getProperties();
        this.capabilities = peerState.getCapabilities();
        this.lastBoosterUpdate = peerState.getLastBoosterUpdate();
        this.lastRemoteBoosterUpdate = peerState.getLastRemoteBoosterUpdate();
        this.pingTime = peerState.getPingTime();
        this.peers = peerState.getPeers();
        this.allowedRanges = peerState.getAllowedRanges();
        this.deniedRanges = peerState.getDeniedRanges();
        this.extAddress = peerState.getExtAddress();
        this.intAddress = peerState.getIntAddress();
        // The window is fixed here; getInReport returns this same report whatever period it is
        // later given.
        this.inReport = peerState.getInReport(seconds);
        this.outReport = peerState.getOutReport(seconds);
        this.version = peerState.getVersion();
        this.licenseInfo = peerState.getLicenseInfo();
        this.timezone = peerState.getTimezone();
        this.connectCount = peerState.getConnectCount();
        this.child = peerState.isChild();
        this.values = peerState.hasValues();
        this.adjacent = peerState.isAdjacent();
        this.preconfigured = peerState.isPreconfigured();
        this.direct = peerState.isDirect();
        this.securityProtocol = peerState.getSecurityProtocol();
        this.securityLevel = peerState.getSecurityLevel();
        this.authRole = peerState.getAuthRole();
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public VNodeAddress getAddress() {
        return address;
    }

    @Override
    public String getAddressString() {
        // A null address yields the string "indirect" instead of a NullPointerException.
        return address != null ? address.toString() : "indirect";
    }

    @Override
    public VNodeAddress getResolvedAddress() {
        return resolvedAddress;
    }

    @Override
    public boolean isDirect() {
        return direct;
    }

    @Override
    public boolean isPreconfigured() {
        return preconfigured;
    }

    @Override
    public boolean isAdjacent() {
        return adjacent;
    }

    @Override
    public String getStatus() {
        return status;
    }

    @Override
    public long getLastStatusChange() {
        return lastStatusChange;
    }

    @Override
    public long getLastUpdate() {
        return lastUpdate;
    }

    @Override
    public Properties getProperties() {
        return properties;
    }

    @Override
    public Set<String> getCapabilities() {
        return capabilities;
    }

    @Override
    public long getLastBoosterUpdate() {
        return lastBoosterUpdate;
    }

    @Override
    public void setLastBoosterUpdate(long l) {
        // PeerBooster mutators are rejected, so a report cannot be used to change booster
        // timestamps or ids.
        throw new IllegalStateException("report is immutable");
    }

    @Override
    public long getLastRemoteBoosterUpdate() {
        return lastRemoteBoosterUpdate;
    }

    @Override
    public void setLastRemoteBoosterUpdate(long l) {
        // Rejected for the same reason as setLastBoosterUpdate.
        throw new IllegalStateException("report is immutable");
    }

    @Override
    public void setBoosterId(int i) {
        // The id stays the value read from PeerState at construction.
        throw new IllegalStateException("report is immutable");
    }

    @Override
    public int getBoosterId() {
        return boosterId;
    }

    @Override
    public long getPingTime() {
        return pingTime;
    }

    @Override
    public Collection<PeerInfo> getPeers() {
        // Returns the collection reference taken from PeerState at construction, without wrapping
        // it.
        return peers;
    }

    @Override
    public String getAllowedRanges() {
        return allowedRanges;
    }

    @Override
    public String getDeniedRanges() {
        return deniedRanges;
    }

    @Override
    public String getExtAddress() {
        return extAddress;
    }

    @Override
    public String getIntAddress() {
        return intAddress;
    }

    @Override
    public RollingMax.RollingReport getInReport(int period) {
        // period is ignored: a report built with seconds = 60 returns the report taken for 60 even
        // when called as getInReport(10).
        return inReport;
    }

    @Override
    public RollingMax.RollingReport getOutReport(int period) {
        // Like getInReport, period is ignored and the construction-time report is returned.
        return outReport;
    }

    @Override
    public String getVersion() {
        return version;
    }

    @Override
    public String getLicenseInfo() {
        return licenseInfo;
    }

    @Override
    public String getTimezone() {
        return timezone;
    }

    @Override
    public boolean hasValues() {
        // Stored result of PeerState.hasValues, not a check of the properties held here.
        return values;
    }

    @Override
    public int getConnectCount() {
        return connectCount;
    }

    @Override
    public boolean isChild() {
        return child;
    }

    /**
     * The three security strings are returned exactly as PeerState gave them, including null.
     */
    @Override
    public String getSecurityProtocol() {
        return securityProtocol;
    }

    @Override
    public String getSecurityLevel() {
        return securityLevel;
    }

    @Override
    public String getAuthRole() {
        return authRole;
    }
}
