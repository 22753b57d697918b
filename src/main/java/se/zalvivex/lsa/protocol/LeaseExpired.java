/*
 * Notice that a lease has expired, holding the lease id and a version 0.1 leaseExpired header for
 * the given session.
 */
package se.zalvivex.lsa.protocol;

public class LeaseExpired {

    private final String leaseId;
    private final MessageHeader header;

    public LeaseExpired(String leaseId, String sessionId) {
        this.leaseId = leaseId;
        header = new MessageHeader("0.1", "leaseExpired", sessionId);
    }

    public String getLeaseId() {
        return leaseId;
    }
}
