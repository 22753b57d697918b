package se.zalvivex.booster.impl;

import java.net.UnknownHostException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import se.zalvivex.booster.NodeMsg;
import se.zalvivex.booster.PeerBooster;
import se.zalvivex.booster.config.SecurityLevel;
import se.zalvivex.booster.types.PeerInfo;
import se.zalvivex.booster.types.VNodeAddress;
import se.zalvivex.booster.util.KeyValueSets;
import se.zalvivex.booster.util.Log;
import se.zalvivex.booster.util.RollingMax;
import se.zalvivex.booster.util.SequenceCounter;

/**
 * Mutable state of a peer booster.
 */
class PeerState implements PeerBooster {
    /**
     * Status and the update timestamps are read and written under lock; the other fields are not
     * guarded by it.
     */
    private final String name;
    private final VNodeAddress address;
    /* Resolved address */
    private volatile VNodeAddress resolvedAddress = null;
    private Properties properties = new Properties();
    private String status;
    private long lastUpdate;
    private long lastStatusChange;
    private long lastBoosterUpdate;
    private long lastRemoteBoosterUpdate;
    private int retryCount;
    private final Object lock = new Object();
    private final AtomicReference<Connection> connectionRef = new AtomicReference<Connection>();
    private int boosterId = 0;
    private volatile boolean boosterUpdatePending = false;
    private volatile boolean remoteUpdatePending = false;
    private long pingTime = -1;
    private int messageSeq = 0;
    private final SequenceCounter messageCounter = new SequenceCounter(Integer.MAX_VALUE);
    private final Map<String, PeerInfo> peers = new HashMap<String, PeerInfo>();
    private String allowedRanges;
    private String deniedRanges;
    private String extAddress;
    private String intAddress;
    private String version;
    private String licenseInfo;
    private String timezone;
    private volatile boolean hasValues = false;
    /**
     * The report docs describe one-second (1000 ms) buckets; 61 of them cover the last minute.
     */
    private final RollingMax inRolling = new RollingMax(61, 1000);
    private final RollingMax outRolling = new RollingMax(61, 1000);
    private final RollingMax pingRolling = new RollingMax(61, 1000);
    private final ReceiveListener connectionListener = new ReceiveListener();
    private final TimeSource clock;
    private final AtomicInteger connectCount = new AtomicInteger();
    private final AtomicInteger failedConnects = new AtomicInteger();
    private long lastRetryTime;
    private boolean child;
    private boolean preconfigured;
    private boolean adjacent;
    private boolean hidden;

    PeerState(String name, VNodeAddress address, TimeSource clock, boolean preconfigured, boolean adjacent) {
        this.name = name;
        this.address = address;
        this.clock = clock;
        this.preconfigured = preconfigured;
        this.adjacent = adjacent;
        // A direct peer starts as "Offline", and a peer without an address as "Indirect".
        this.status = this.address != null ? "Offline" : "Indirect";
        this.child = false;
        // All timestamps start at construction time, so age checks run from creation rather than
        // from 0.
        long now = currentTime();
        lastUpdate = now;
        lastStatusChange = now;
        lastBoosterUpdate = now;
        lastRemoteBoosterUpdate = now;
        retryCount = 0;

    }

    private long currentTime() {
        return clock.currentMillis();
    }

    /**
     * @return A descriptive (but not necessarily unique) name for the peer.
     */
    @Override
    public String getName() {
        return name;
    }

    /**
     * @return The address for the peer if forced, null otherwise.
     */
    @Override
    public VNodeAddress getAddress() {
        return address;
    }

    @Override
    public String getAddressString() {
        return address != null ? address.toString() : "indirect";
    }

    /**
     * Resolves the address using the transport.
     *
     * @param transport Instance of transport for the address resolution
     * @throws UnknownHostException if the specified address couldn't be resolved
     */
    public void resolveAddress(ConnectionManager transport) throws UnknownHostException {
        // An indirect peer has no resolved address. A lookup failure and a null result both raise
        // UnknownHostException naming the address and the peer.
        if (address == null) {
            resolvedAddress = null;
        } else {
            VNodeAddress result;
            final String errorMessage = "Cannot resolve address " + address + " for peer " + name;
            try {
                result = transport.resolveAddress(address);
            } catch (UnknownHostException e) {
                throw new UnknownHostException(errorMessage);
            }
            if (result != null) {
                resolvedAddress = result;
            } else {
                throw new UnknownHostException(errorMessage);
            }
        }
    }

    /**
     * @return The address resolved by the connection manager.
     * @see #resolveAddress(ConnectionManager)
     */
    @Override
    public VNodeAddress getResolvedAddress() {
        return resolvedAddress;
    }

    /**
     * @return True if the address is forced.
     */
    @Override
    public boolean isDirect() {
        return address != null;
    }

    /**
     * @return True if the peer is preconfigured.
     */
    @Override
    public boolean isPreconfigured() {
        return preconfigured;
    }

    public void setPreconfigured(boolean preconfigured) {
        this.preconfigured = preconfigured;
    }

    /**
     * @return True if the peer is adjacent.
     */
    @Override
    public boolean isAdjacent() {
        return adjacent;
    }

    /**
     * @return The current (open) connection to this peer, may be null.
     */
    public Connection getConnection() {
        return connectionRef.get();
    }

    /**
     * Sets a new connection to this peer, returning the old connection, may be null.
     */
    public Connection swapConnection(Connection connection) {
        // Atomic, so concurrent swaps each receive a distinct previous connection.
        return connectionRef.getAndSet(connection);
    }

    /**
     * @return The current status of the peer, "Online" is all okay.
     */
    @Override
    public String getStatus() {
        synchronized (lock) {
            return status;
        }
    }

    /**
     * Updates the status of the peer. The lastUpdate field is set to the current time; if the status
     * is different from before, the change is logged and lastStatusChange is updated too.
     *
     * @param expectedStatus The status value expected before the update, if non-null, and not matched, the status is not updated.
     * @param status         The new status value.
     * @return true if the new status is different from the old.
     */
    public boolean updateStatus(String expectedStatus, String status) {
        // The time is read before taking the lock.
        long now = currentTime();
        synchronized (lock) {
            // Acts as compare-and-set: a non-null expectedStatus that does not match leaves every
            // field untouched.
            if (expectedStatus != null && !this.status.equals(expectedStatus)) {
                return false;
            }
            // The finally block stores the new status on both returns below. lastStatusChange
            // moves, and the change is logged, only when the value actually differs.
            try {
                lastUpdate = now;
                if (this.status.equals(status)) {
                    return false;
                }
                Log.info(name + " is " + status);
                lastStatusChange = lastUpdate;
                return true;
            } finally {
                this.status = status;
            }
        }
    }

    /**
     * @return The current retry count.
     */
    public int getRetryCount() {
        return retryCount;
    }

    /**
     * @return The last time a retry was attempted, taken from the time source.
     */
    public long getLastRetryTime() {
        return lastRetryTime;
    }

    /**
     * Increments the retry counter. Also sets the last retry time to the current time.
     */
    public void incrementRetry() {
        retryCount++;
        lastRetryTime = currentTime();
    }

    /**
     * Resets the retry counter.
     */
    public void resetRetry() {
        retryCount = 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        synchronized (lock) {
            return "PeerBooster{" + "_name='" + name + '\'' + ", _address=" + address + ", _status='" + status + '\'' + ", _connection='" + connectionRef.get() + '\'' + '}';
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PeerState that = (PeerState) o;

        // Equality and hash use the name only; address and status are ignored.
        if (!name.equals(that.name)) return false;

        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        return name.hashCode();
    }

    /**
     * Returns the last time the status was updated.
     *
     * @return The last status update time.
     */
    @Override
    public long getLastUpdate() {
        synchronized (lock) {
            return lastUpdate;
        }
    }

    /**
     * Returns the last time the status field was changed.
     *
     * @return The last status field change time.
     */
    @Override
    public long getLastStatusChange() {
        synchronized (lock) {
            return lastStatusChange;
        }
    }

    /**
     * Sets the properties as a clone of the given properties.
     *
     * @param props Properties to set
     */
    public void setProperties(Properties props) {
        // A clone is stored, so later changes to the caller's object do not leak in.
        properties = (Properties) props.clone();
    }

    /**
     * Returns a clone of the properties so that concurrent modifications will be safe from conflict.
     *
     * @return The clone of the properties, changes on this object do not change the peer's properties.
     */
    @Override
    public Properties getProperties() {
        return (Properties) properties.clone();
    }

    /**
     * @return The capability set of the (connected) peer, or the empty set if not connected.
     */
    @Override
    public Set<String> getCapabilities() {
        final Connection conn = connectionRef.get();
        if (conn == null) {
            return Collections.emptySet();
        } else {
            return conn.getCapabilities();
        }
    }

    /**
     * @return The security protocol of the (connected) peer, or - if not connected.
     */
    @Override
    public String getSecurityProtocol() {
        final Connection conn = connectionRef.get();
        if (conn == null) {
            return "-";
        } else {
            return conn.getSecurity();
        }
    }

    /**
     * @return The security level of the (connected) peer, or - if not connected.
     */
    @Override
    public String getSecurityLevel() {
        final Connection conn = connectionRef.get();
        if (conn == null) {
            return "-";
        } else {
            // Read from the connection's capability headers. A connected peer without the header
            // reports OPEN.
            final String result = KeyValueSets.getValue(conn.getCapabilities(), "SecurityLevel=");
            return result != null ? result : SecurityLevel.OPEN.toString();
        }
    }

    /**
     * @return The authentication role of the (connected) peer, or - if not connected.
     */
    @Override
    public String getAuthRole() {
        final Connection conn = connectionRef.get();
        if (conn == null) {
            return "-";
        } else {
            final String result = KeyValueSets.getValue(conn.getCapabilities(), "AuthRole=");
            return result != null ? result : "None";
        }
    }

    @Override
    public long getLastBoosterUpdate() {
        synchronized (lock) {
            return lastBoosterUpdate;
        }
    }

    @Override
    public void setLastBoosterUpdate(long lastBoosterUpdate) {
        // Recording an update clears the pending flag under the same lock.
        synchronized (lock) {
            this.lastBoosterUpdate = lastBoosterUpdate;
            boosterUpdatePending = false;
        }
    }

    @Override
    public long getLastRemoteBoosterUpdate() {
        synchronized (lock) {
            return lastRemoteBoosterUpdate;
        }
    }

    public void setBoosterUpdatePending(boolean boosterUpdatePending) {
        this.boosterUpdatePending = boosterUpdatePending;
    }

    public boolean isBoosterUpdatePending() {
        return boosterUpdatePending;
    }

    @Override
    public void setLastRemoteBoosterUpdate(long lastRemoteBoosterUpdate) {
        synchronized (lock) {
            this.lastRemoteBoosterUpdate = lastRemoteBoosterUpdate;
            remoteUpdatePending = false;
        }
    }

    @Override
    public void setBoosterId(int boosterId) {
        this.boosterId = boosterId;
    }

    @Override
    public long getPingTime() {
        return pingTime;
    }

    @Override
    public int getBoosterId() {
        return boosterId;
    }

    public boolean isRemoteUpdatePending() {
        return remoteUpdatePending;
    }

    public void setRemoteUpdatePending(boolean remoteUpdatePending) {
        this.remoteUpdatePending = remoteUpdatePending;
    }

    public void setPingTime(long pingTime) {
        this.pingTime = pingTime;
    }
    
    /**
     * Returns how many sequence numbers were skipped since the last message and records the next
     * expected one.
     */
    public int computeSeqGap(NodeMsg msg) {
        final int msgSeq = msg.getMessageSeq();
        // Messages without a sequence number leave the expected value unchanged.
        if (msgSeq == -1) {
            // No sequence number.
            return 0;
        }
        final int gap;
        // Zero counts as a restart of the sequence, so no gap is reported.
        if (msgSeq == 0) {
            gap = 0;
        } else {
            // Example: expected 5, received 8 gives 3. Received 4 gives -1 for a repeated or
            // reordered message.
            gap = msgSeq - messageSeq;
        }
        // Masking keeps the value non-negative: MAX_VALUE + 1 overflows to MIN_VALUE and masks to
        // 0.
        messageSeq = (msgSeq + 1) & Integer.MAX_VALUE;
        return gap;
    }

    public int getMessageCount() {
        return messageCounter.next();
    }

    public boolean addPeer(PeerInfo info) {
        // True only when the name is new. An existing entry with the same name is replaced either
        // way.
        return peers.put(info._name, info) == null;
    }

    @Override
    public Collection<PeerInfo> getPeers() {
        // A live view of the map values, not a copy.
        return peers.values();
    }

    public void setAllowedRanges(String allowedRanges) {
        this.allowedRanges = allowedRanges;
    }

    public void setDeniedRanges(String deniedRanges) {
        this.deniedRanges = deniedRanges;
    }

    @Override
    public String getAllowedRanges() {
        return allowedRanges;
    }

    @Override
    public String getDeniedRanges() {
        return deniedRanges;
    }

    public void setExtAddress(String extAddress) {
        this.extAddress = extAddress;
    }

    @Override
    public String getExtAddress() {
        return extAddress;
    }

    public void setIntAddress(String intAddress) {
        this.intAddress = intAddress;
    }

    @Override
    public String getIntAddress() {
        return intAddress;
    }

    public void recordInbound(NodeMsg msg, long timestamp) {
        inRolling.add(msg.getMessageSize(), timestamp);
    }

    public void recordOutbound(NodeMsg msg, long timestamp) {
        outRolling.add(msg.getMessageSize(), timestamp);
    }

    public void recordPing(long val, long timestamp) {
        // The cast truncates values above Integer.MAX_VALUE.
        pingRolling.add((int) val, timestamp);
    }

    /**
     * The report index goes from 0 to the number of buckets. Each bucket is one second (1000 milliseconds).
     *
     * @param reportIndex The index of the report reaching back from the previous second boundary to get the last minute of report.
     * @return the inbound report for the given index.
     */
    @Override
    public RollingMax.RollingReport getInReport(int reportIndex) {
        return inRolling.getReport(reportIndex);
    }

    /**
     * @param reportIndex The index of the report reaching back from the previous second boundary to get the last minute of report.
     * @return the outbound report for the given index.
     * @see #getInReport(int)
     */
    @Override
    public RollingMax.RollingReport getOutReport(int reportIndex) {
        return outRolling.getReport(reportIndex);
    }

    /**
     * @param reportIndex The index of the report reaching back from the previous second boundary to get the last minute of report.
     * @return the ping report for the given index.
     * @see #getInReport(int)
     */
    public RollingMax.RollingReport getPingReport(int reportIndex) {
        return pingRolling.getReport(reportIndex);
    }

    public void setVersion(String version) {
        this.version = version;
    }

    @Override
    public String getVersion() {
        return version;
    }

    public void setLicenseInfo(String licenseInfo) {
        this.licenseInfo = licenseInfo;
    }

    @Override
    public String getLicenseInfo() {
        return licenseInfo;
    }

    @Override
    public String getTimezone() {
        return timezone;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public ConnectionListener getListener() {
        return connectionListener;
    }

    /**
     * The next expected sequence number, not the last one received.
     */
    public int getSeqNumber() {
        return messageSeq;
    }

    /**
     * Feeds the rolling statistics. The value of a connection event is recorded as a ping time.
     */
    private class ReceiveListener implements ConnectionListener {
        @Override
        public void onMessage(NodeMsg msg, Connection connection, long timestamp) {
            recordInbound(msg, timestamp);
        }

        @Override
        public void onOutgoing(NodeMsg msg, Connection connection, long timestamp) {
            recordOutbound(msg, timestamp);
        }

        @Override
        public void onConnectionEvent(Connection connection, long timestamp, long value) {
            recordPing(value, timestamp);
        }
    }

    @Override
    public boolean hasValues() {
        return hasValues;
    }

    public void markHasValues() {
        hasValues = true;
    }

    public void incrementConnectCount() {
        connectCount.incrementAndGet();
    }

    @Override
    public int getConnectCount() {
        return connectCount.get();
    }

    public void incrementFailedConnects() {
        failedConnects.incrementAndGet();
    }

    public void setChild(boolean child) {
        this.child = child;
    }

    @Override
    public boolean isChild() {
        return child;
    }

    public void setAdjacent(boolean adjacent) {
        this.adjacent = adjacent;
    }

    /**
     * Short-hand check of the status.
     *
     * @return True if the status is 'Online'.
     */
    public boolean isOnline() {
        return getStatus().equals("Online");
    }


    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public boolean isHidden() {
        return hidden;
    }
}
