/*
 * Decoded return of a lease, holding the lease id and a version 0.1 returnLease header built from
 * the session id.
 */
package se.zalvivex.lsa.protocol;

public class ReturnLease {

    private final String leaseId;
    private final MessageHeader header;

    public ReturnLease(String leaseId, String sessionId) {
        this.leaseId = leaseId;
        this.header = new MessageHeader("0.1", "returnLease", sessionId);
    }

    public String getLeaseId() {
        return leaseId;
    }

    public MessageHeader getHeader() {
        return header;
    }
}
