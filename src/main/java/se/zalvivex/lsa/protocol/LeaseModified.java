/*
 * An immutable server message saying that a lease was replaced. It carries the request parameters,
 * the old and new lease ids, two long deltas and a header built from the session id.
 */
package se.zalvivex.lsa.protocol;

/**
 * Server notice that a lease was replaced by a new one; the header type is fixed to
 * "leaseModified".
 */
public class LeaseModified {

    private final RequestParams params;
    private final String oldLeaseId;
    private final String leaseId;
    private final long timeoutDelta;
    private final long renewDelta;
    private final MessageHeader header;

    public LeaseModified(RequestParams params, String oldLeaseId, String leaseId, long timeoutDelta, long renewDelta, String sessionId) {
        this.params = params;
        this.oldLeaseId = oldLeaseId;
        this.leaseId = leaseId;
        this.timeoutDelta = timeoutDelta;
        this.renewDelta = renewDelta;
        // Version "0.1" and the type are fixed; only the session id comes from the caller.
        header = new MessageHeader("0.1", "leaseModified", sessionId);
    }

    public RequestParams getParams() {
        return params;
    }

    public String getOldLeaseId() {
        return oldLeaseId;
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
