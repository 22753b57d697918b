/*
 * Decoded request to renew a lease, holding the lease id and a version 0.1 renewLease header built
 * from the session id.
 */
package se.zalvivex.lsa.protocol;

public class RenewLease {

    private final String leaseId;
    private final MessageHeader header;

    public RenewLease(String leaseId, String sessionId) {
        this.leaseId = leaseId;
        this.header = new MessageHeader("0.1", "renewLease", sessionId);
    }

    public String getLeaseId() {
        return leaseId;
    }

    public MessageHeader getHeader() {
        return header;
    }
}
