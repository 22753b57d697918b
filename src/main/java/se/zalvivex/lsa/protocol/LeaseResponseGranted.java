/*
 * Decoded grant of a lease: the request parameters, the new lease id and the timeout and renew
 * deltas, plus a version 0.1 leaseResponseGranted header.
 */
package se.zalvivex.lsa.protocol;

public class LeaseResponseGranted {

    private final RequestParams params;
    private final String leaseId;
    private final MessageHeader header;
    private final long renewDelta;
    private final long timeoutDelta;

    /**
     * The constructor takes timeoutDelta before renewDelta, unlike the field order; swapped
     * arguments would compile but exchange the two values.
     */
    public LeaseResponseGranted(RequestParams params, String leaseId, long timeoutDelta, long renewDelta, String sessionId) {
        this.params = params;
        this.leaseId = leaseId;
        this.renewDelta = renewDelta;
        this.timeoutDelta = timeoutDelta;
        header = new MessageHeader("0.1", "leaseResponseGranted", sessionId);
    }

    public RequestParams getParams() {
        return params;
    }

    public String getLeaseId() {
        return leaseId;
    }

    public long getRenewDelta() {
        return renewDelta;
    }

    public long getTimeoutDelta() {
        return timeoutDelta;
    }
}
