/*
 * Decoded request for a new lease, holding the request parameters and the requesting user's info.
 * The constructor builds a version 0.1 requestLease header from the session id.
 */
package se.zalvivex.lsa.protocol;

public class RequestLease {

    private final RequestParams params;
    private final UserInfo userInfo;
    private final MessageHeader header;

    public RequestLease(RequestParams params, UserInfo userInfo, String sessionId) {
        this.params = params;
        this.userInfo = userInfo;
        this.header = new MessageHeader("0.1", "requestLease", sessionId);
    }

    public RequestParams getParams() {
        return params;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public MessageHeader getHeader() {
        return header;
    }
}
