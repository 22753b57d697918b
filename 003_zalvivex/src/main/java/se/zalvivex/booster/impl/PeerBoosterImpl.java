/*
 * Holds what the local node knows about one peer booster: its configured and resolved address, a
 * status string with timestamps, failure counters, the current connection, sequence checks, a peer
 * list and values the peer reported about itself. Status and the booster-update timestamps are
 * read and written under statusLock, most flags are volatile, and the connection is swapped
 * atomically. A peer created without a configured address is indirect: it starts as "Indirect",
 * resolve leaves its resolved address null, and its address string is "indirect". Message sizes
 * reach inStats and outStats through the inner listener returned by getListener. Equality and
 * hashing use only the name.
 */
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

import net.jcip.annotations.GuardedBy;

import org.jetbrains.annotations.Nullable;

import se.zalvivex.booster.NodeMsg;
import se.zalvivex.booster.PeerBooster;
import se.zalvivex.booster.types.PeerInfo;
import se.zalvivex.booster.types.VNodeAddress;
import se.zalvivex.booster.util.DebugLog;
import se.zalvivex.booster.util.IdGenerator;
import se.zalvivex.booster.util.RollingStats;

/**
 * Represents a peer booster.
 */
final class PeerBoosterImpl implements PeerBooster {

    private final String name;
    private final VNodeAddress configuredAddress;
    /**
     * Null until resolve succeeds; stays null for indirect peers.
     */
    private volatile VNodeAddress resolvedAddress = null;
    private Properties properties = new Properties();
    /**
     * status, lastUpdate, lastStatusChange and both booster-update times are accessed under
     * statusLock by the methods of this class.
     */
    @GuardedBy("_lock")
    private String status;
    @GuardedBy("_lock")
    private long lastUpdate;
    @GuardedBy("_lock")
    private long lastStatusChange;
    @GuardedBy("_lock")
    private long lastBoosterUpdate;
    @GuardedBy("_lock")
    private long lastRemoteBoosterUpdate;
    /**
     * Raised by recordFailure, zeroed by resetFailures, and returned by getFailureCount.
     */
    private int retryCount;
    private final Object statusLock = new Object();
    /**
     * Holds the current connection or null; swapConnection sets a new one and returns the previous
     * one in one atomic step.
     */
    private volatile AtomicReference<Connection> connection = new AtomicReference<Connection>();
    private int boosterId = 0;
    /**
     * Set through setLocalUpdatePending and cleared by setLastBoosterUpdate.
     */
    private volatile boolean localUpdatePending = false;
    private volatile boolean verified = false;
    /**
     * Set through setRemoteUpdatePending and cleared by setLastRemoteBoosterUpdate.
     */
    private volatile boolean remoteUpdatePending = false;
    private long pingTime = 0;
    /**
     * The sequence number expected next from this peer, kept by checkSequence.
     */
    private int lastSeq = 0;
    private final IdGenerator sequenceCounter = new IdGenerator(Integer.MAX_VALUE);
    /**
     * Keyed by PeerInfo name, so a later entry with the same name replaces the earlier one.
     */
    private Map<String,PeerInfo> peers = new HashMap<String,PeerInfo>();
    private String allowedRanges;
    private String deniedRanges;
    private String extAddress;
    private String intAddress;
    private String version;
    private String licenseInfo;
    private String timezone;
    private volatile boolean valuesPresent = false;
    private final RollingStats inStats = new RollingStats(60, 1000L);    // 1 min rolling period with 1 sec granularity
    private final RollingStats outStats = new RollingStats(60, 1000L);
    private final PeerConnectionListener listener = new PeerConnectionListener();
    /**
     * Source of every timestamp this object takes, through currentTime.
     */
    private Clock clock;
    private AtomicInteger connectCount = new AtomicInteger();
    private AtomicInteger disconnectCount = new AtomicInteger();

    private long lastFailureTime;
    private boolean child;

    private final boolean preconfigured;

    private boolean adjacent;

    private boolean marked;

    /**
     * Create booster object representing a peer
     *
     * @param name name of the peer
     * @param configuredAddress address as given by a configuration, or null if indirect
     * @param clock a clock
     * @param preconfigured whether the peer is preconfigured
     * @param adjacent whether the peer is adjacent
     */
    PeerBoosterImpl(String name, VNodeAddress configuredAddress, Clock clock, boolean preconfigured, boolean adjacent) {
        this.name = name;
        this.configuredAddress = configuredAddress;
        this.clock = clock;
        this.preconfigured = preconfigured;
        this.adjacent = adjacent;
        // A missing configured address means the peer is reached indirectly.
        this.status = this.configuredAddress != null ? "Offline" : "Indirect";
        this.child = false;
        // All four timestamps start at the same construction time read from the clock.
        final long now = currentTime();
        lastUpdate = now;
        lastStatusChange = now;
        lastBoosterUpdate = now;
        lastRemoteBoosterUpdate = now;
        retryCount = 0;
    }


    private long currentTime() {
        return clock.now();
    }


    @Override
    public final String getName() {
        return this.name;
    }


    @Override
    @Nullable
    public final VNodeAddress getAddress() {
        return configuredAddress;
    }


    @Override
    public final String getAddressString() {
        if (configuredAddress != null) {
            return configuredAddress.toString();
        }
        return "indirect";
    }


    /**
     * Indirect peers clear resolvedAddress and return without asking the node; a null result from
     * resolveAddress becomes UnknownHostException and leaves the previous resolved address as it
     * was.
     */
    public final void resolve(BoosterNode2 node) throws UnknownHostException {

        if (configuredAddress == null) {
            resolvedAddress = null;
            return;
        }

        VNodeAddress address = node.resolveAddress(configuredAddress);
        if (address == null) {
            throw new UnknownHostException("Cannot resolve " + configuredAddress);
        }
        resolvedAddress = address;
    }


    @Override
    public final VNodeAddress getResolvedAddress() {
        return resolvedAddress;
    }


    @Override
    public final boolean isDirect() {
        // Direct exactly when a configured address exists.
        return configuredAddress == null ? false : true;
    }


    @Override
    public final boolean isPreconfigured() {
        return preconfigured;
    }


    @Override
    public final boolean isAdjacent() {
        return adjacent;
    }


    public final Connection getConnection() {
        return connection.get();
    }


    public final Connection swapConnection(Connection conn) {
        return connection.getAndSet(conn);
    }


    @Override
    public final String getStatus() {
        synchronized(statusLock) {
            return status;
        }
    }


    /**
     * Works like a compare-and-set on the status: it returns true only when the status really
     * changes. From "Offline", updateStatus("Offline", "Online") returns true and sets
     * lastStatusChange; a second updateStatus("Online", "Online") returns false but still
     * refreshes lastUpdate; updateStatus("Offline", "Online") while "Online" returns false and
     * changes nothing.
     */
    public final boolean updateStatus(String ifCurrent, String newStatus) {
        final long now = currentTime();
        synchronized(statusLock) {
            // A null ifCurrent matches whatever the current status is.
            if(ifCurrent == null || status.equals(ifCurrent)) {
                try {
                    lastUpdate = now;
                    if(status.equals(newStatus)) {
                        return false;
                    } else {
                        DebugLog.debug(name + " is " + newStatus);
                        lastStatusChange = lastUpdate;
                        return true;
                    }
                } finally {
                    // The finally block stores newStatus for both returns inside the try, so a
                    // matching call always leaves the status set to newStatus.
                    status = newStatus;
                }
            }

            return false;
        }
    }





    public final int getFailureCount() {
        return this.retryCount;
    }


    public final long getLastFailureTime() {
        return this.lastFailureTime;
    }


    /**
     * Each failure raises the count and stamps the time; resetFailures zeroes the count but keeps
     * the last failure time.
     */
    public final void recordFailure() {
        retryCount++;
        lastFailureTime = currentTime();
    }


    public final void resetFailures() {
        retryCount = 0;
    }


    @Override
    public final String toString() {
        String currentStatus;
        synchronized(statusLock) {
            currentStatus = status;
        }
        return "PeerBooster{" +
                "_name='" + name + '\'' +
                ", _address=" + configuredAddress +
                ", _status='" + currentStatus + '\'' +
                ", _connection='" + connection.get() + '\'' +
                '}';
    }


    @Override
    public final boolean equals(Object o) {
        // Two peers are equal when their names match; address, status and connection are ignored,
        // in line with hashCode.
        if(this == o) return true;
        if(o == null || getClass() != o.getClass()) return false;

        PeerBoosterImpl that = (PeerBoosterImpl) o;

        if(!name.equals(that.name)) return false;

        return true;
    }


    @Override
    public final int hashCode() {
        return name.hashCode();
    }


    @Override
    public final long getLastUpdate() {
        synchronized(statusLock) {
            return lastUpdate;
        }
    }


    @Override
    public final long getLastStatusChange() {
        synchronized(statusLock) {
            return lastStatusChange;
        }
    }


    public final void setProperties(Properties properties) {
        // Properties are copied on the way in and on the way out, so changing the caller's object
        // or a returned one does not change the stored values.
        this.properties = (Properties) properties.clone();
    }


    @Override
    public final Properties getProperties() {
        return (Properties) this.properties.clone();
    }


    @Override
    public final Set<String> getCapabilities() {
        // Taken from the current connection; with no connection the result is an empty immutable
        // set.
        Connection conn = connection.get();

        if(conn == null) {
            return Collections.emptySet();
        }

        return conn.getCapabilities();
    }


    @Override
    public final long getLastBoosterUpdate() {
        synchronized(statusLock) {
            return lastBoosterUpdate;
        }
    }


    @Override
    public final void setLastBoosterUpdate(long lastBoosterUpdate) {
        // Recording a new local booster update also clears the pending flag under the same lock.
        synchronized(statusLock) {
            this.lastBoosterUpdate = lastBoosterUpdate;
            this.localUpdatePending = false;
        }
    }


    @Override
    public final long getLastRemoteBoosterUpdate() {
        synchronized(statusLock) {
            return lastRemoteBoosterUpdate;
        }
    }


    public final void setLocalUpdatePending(boolean localUpdatePending) {
        this.localUpdatePending = localUpdatePending;
    }


    public final boolean isLocalUpdatePending() {
        return localUpdatePending;
    }


    @Override
    public final void setLastRemoteBoosterUpdate(long lastRemoteBoosterUpdate) {
        // Recording a new remote booster update also clears the remote pending flag under the same
        // lock.
        synchronized(statusLock) {
            this.lastRemoteBoosterUpdate = lastRemoteBoosterUpdate;
            this.remoteUpdatePending = false;
        }
    }


    public final boolean isVerified() {
        return verified;
    }


    public final void setVerified(boolean verified) {
        this.verified = verified;
    }


    @Override
    public final void setBoosterId(int remoteId) {
        boosterId = remoteId;
    }


    @Override
    public final long getPingTime() {
        return pingTime;
    }


    @Override
    public final int getBoosterId() {
        return boosterId;
    }


    public final boolean isRemoteUpdatePending() {
        return remoteUpdatePending;
    }


    public final void setRemoteUpdatePending(boolean remoteUpdatePending) {
        this.remoteUpdatePending = remoteUpdatePending;
    }


    public final void setPingTime(long pingTime) {
        this.pingTime = pingTime;
    }


    /** Check message sequence number for out of order messages */
    public final int checkSequence(NodeMsg msg) {
        // Returns how far seq is ahead of the expected number; -1 marks an unsequenced message and
        // 0 restarts the count, and both give 0. With lastSeq 5, seq 5 gives 0 (in order), seq 8
        // gives 2 (two missed), and a repeated seq 4 gives -1; in each sequenced case lastSeq
        // becomes seq + 1.
        int seq = msg.getMessageSeq();

        if (seq == -1) {
            return 0;
        }

        int seqDiff = seq == 0 ? 0 : (seq - lastSeq);       // Calculate sequence delta and save new sequence counter
        // The mask keeps the expected number non-negative: after seq Integer.MAX_VALUE, seq + 1
        // overflows to Integer.MIN_VALUE and the mask turns it into 0.
        lastSeq = (seq + 1) & 0x7fffffff;

        return seqDiff;
    }


    public final int nextSequence() {
        return sequenceCounter.nextId();
    }


    public final boolean addPeer(PeerInfo p) {
        // Returns true only when no peer with this name was stored before; an existing entry is
        // replaced either way.
        return peers.put(p._name, p) == null;
    }


    @Override
    public final Collection<PeerInfo> getPeers() {
        // Returns the map's live values view, not a copy.
        return peers.values();
    }


    public final void setAllowedRanges(String ran) {
        allowedRanges = ran;
    }


    public final void setDeniedRanges(String ran) {
        deniedRanges = ran;
    }


    @Override
    public final String getAllowedRanges() {
        return allowedRanges;
    }


    @Override
    public final String getDeniedRanges() {
        return deniedRanges;
    }


    public final void setExtAddress(String address) {
        extAddress = address;
    }


    @Override
    public final String getExtAddress() {
        return extAddress;
    }


    public final void setIntAddress(String address) {
        intAddress = address;
    }


    @Override
    public final String getIntAddress() {
        return intAddress;
    }


    public final void recordInbound(NodeMsg msg, long millis) {
        inStats.add(msg.getMessageSize(), millis);
    }


    public final void recordOutbound(NodeMsg msg, long millis) {
        outStats.add(msg.getMessageSize(), millis);
    }


    @Override
    public final RollingStats.RollingReport getInReport(int delta) {
        return inStats.report(delta);
    }


    @Override
    public final RollingStats.RollingReport getOutReport(int delta) {
        return outStats.report(delta);
    }


    public final void setVersion(String version) {
        this.version = version;
    }


    @Override
    public final String getVersion() {
        return version;
    }


    public final void setLicenseInfo(String p) {
        this.licenseInfo = p;
    }


    @Override
    public final String getLicenseInfo() {
        return this.licenseInfo;
    }


    @Override
    public final String getTimezone() {
        return timezone;
    }


    public final void setTimezone(String timezone) {
        this.timezone = timezone;
    }



    /**
     * The listener writes message sizes into this peer's inStats and outStats.
     */
    public final MessageStatsListener getListener() {
        return listener;
    }

    /**
     * This is the number expected next, one past the last sequenced message received.
     */
    public final int getLastSequence() {
        return lastSeq;
    }


    public final void incrementConnectCount() {
        connectCount.incrementAndGet();
    }


    @Override
    public final int getConnectCount() {
        return connectCount.get();
    }


    public final void incrementDisconnectCount() {
        disconnectCount.incrementAndGet();
    }


    public final void setChild(boolean b) {
        child = b;
    }


    @Override
    public final boolean isChild() {
        return child;
    }


    public final void setAdjacent(boolean b) {
        adjacent = b;
    }


    /**
     * Online means the status string is exactly "Online".
     */
    public final boolean isOnline() {
        synchronized(statusLock) {
            return status.equals("Online");
        }
    }


    public final void setMarked(boolean b) {
        marked = b;
    }


    public final boolean isMarked() {
        return marked;
    }



    private final class PeerConnectionListener implements MessageStatsListener {

        @Override
        public final void onMessageReceived(NodeMsg msg, Connection connection, long receiverTimestamp) {
            recordInbound(msg, receiverTimestamp);
        }


        @Override
        public final void onMessageSent(NodeMsg msg, Connection connection, long senderTimestamp) {
            recordOutbound(msg, senderTimestamp);
        }
    }


    /** True once values have been marked present */
	@Override
	public final boolean hasValues() {
	    // Once markValuesPresent has run, this flag is never cleared in this class.
	    return valuesPresent;
	}


	public final void markValuesPresent() {
	    valuesPresent = true;
	}

}
