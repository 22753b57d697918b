/*
 * Decoded refresh of an existing lease, holding the lease id with new timeout and renew deltas and
 * a version 0.1 refreshLease header.
 */
package se.zalvivex.lsa.protocol;

public class RefreshLease {

    private final String leaseId;
    private final long timeoutDelta;
    private final long renewDelta;
    private final MessageHeader header;

    /**
     * Takes the timeout before the renew delta, the order in which decodeRefreshLease passes them.
     */
    public RefreshLease(String leaseId, long timeoutDelta, long renewDelta, String sessionId) {
        this.leaseId = leaseId;
        this.timeoutDelta = timeoutDelta;
        this.renewDelta = renewDelta;

        header = new MessageHeader("0.1", "refreshLease", sessionId);
    }
    public String getLeaseId() {
        return leaseId;
    }

    public long getTimeoutDelta() {
        return timeoutDelta;
    }

    public long getRenewDelta() {
        return renewDelta;
    }
}
