/*
 * Refusal of a lease modification. It holds the request parameters, the affected lease id and the
 * error code and text, plus a version 0.1 leaseModificationDenied header built from the session
 * id.
 */
package se.zalvivex.lsa.protocol;

public class LeaseModificationDenied {

    private final RequestParams params;
    private final String leaseId;
    private final ErrorInfo error;
    private final MessageHeader header;

    public LeaseModificationDenied(RequestParams params, String leaseId, ErrorInfo error, String sessionId) {
        this.params = params;
        this.leaseId = leaseId;
        this.error = error;
        header = new MessageHeader("0.1", "leaseModificationDenied", sessionId);
    }

    public String getLeaseId() {
        return leaseId;
    }

    public ErrorInfo getError() {
        return error;
    }
}
