/*
 * Refusal of a new lease request. It holds the request parameters and the error code and text,
 * plus a version 0.1 leaseResponseDenied header built from the session id.
 */
package se.zalvivex.lsa.protocol;

public class LeaseResponseDenied {

    private final RequestParams params;
    private final ErrorInfo error;
    private final MessageHeader header;

    public LeaseResponseDenied(RequestParams params, ErrorInfo error, String sessionId) {
        this.params = params;
        this.error = error;
        header = new MessageHeader("0.1", "leaseResponseDenied", sessionId);
    }

    public ErrorInfo getError() {
        return error;
    }
}
