/*
 * Decoded request to change an existing lease. It holds the lease id, the new request parameters
 * and the user info, plus a version 0.1 modifyLease header.
 */
package se.zalvivex.lsa.protocol;

public class ModifyLease {

    private final String leaseId;
    private final RequestParams params;
    private final UserInfo userInfo;
    private final MessageHeader header;

    public ModifyLease(String leaseId, RequestParams params, UserInfo userInfo, String sessionId) {
        this.leaseId = leaseId;
        this.params = params;
        this.userInfo = userInfo;
        this.header = new MessageHeader("0.1", "modifyLease", sessionId);
    }

}
