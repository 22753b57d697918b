/*
 * Flattens protocol request objects into SimpleMessage key/value entries. Each public encoder
 * starts with the three header entries from encodeHeader and then adds its own: a lease request
 * adds request parameters and user info, the two lease-id encoders add only Lease.Id, and the two
 * caps encoders add only Caps. Keys other than Caps are dotted "Section.Field" strings, so a
 * decoder must use exactly these names.
 */
package se.zalvivex.lsa.protocol;

import se.zalvivex.lsa.message.SimpleMessage;

public class RequestEncoder {

  public SimpleMessage encodeLicenseRequest(RequestLease request) {
    SimpleMessage.Builder builder = new SimpleMessage.Builder();
    MessageHeader header = request.getHeader();
    RequestParams params = request.getParams();
    UserInfo userInfo = request.getUserInfo();

    // Each helper builds its own SimpleMessage, which putAll merges into this builder; the three
    // sections use distinct key prefixes, so no section's keys collide with another's.
    builder.putAll(encodeHeader(header))
      .putAll(encodeRequestParams(params))
      .putAll(encodeUserInfo(userInfo));

    return builder.build();
  }

  /**
   * Takes a ReturnLease and emits the header plus its lease id under Lease.Id, the same keys
   * encodeLeaseRequest produces, so only the header's message type tells the two apart.
   */
  public SimpleMessage encodeLeaseRenewal(ReturnLease request) {
    SimpleMessage.Builder builder = new SimpleMessage.Builder();
    MessageHeader header = request.getHeader();
    String leaseId = request.getLeaseId();

    builder.putAll(encodeHeader(header))
      .put("Lease.Id", leaseId);

    return builder.build();
  }

  public SimpleMessage encodeLeaseRequest(RenewLease request) {
    SimpleMessage.Builder builder = new SimpleMessage.Builder();
    MessageHeader header = request.getHeader();
    String leaseId = request.getLeaseId();

    builder.putAll(encodeHeader(header))
            .put("Lease.Id", leaseId);

    return builder.build();
  }

  private SimpleMessage encodeHeader(MessageHeader header) {
    String messageType = header.getMessageType();
    String protocolVersion = header.getProtocolVersion();
    String sessionId = header.getSessionId();
    SimpleMessage.Builder builder = new SimpleMessage.Builder();
    builder.put("MessageHeader.ProtocolVersion", protocolVersion)
      .put("MessageHeader.MessageType", messageType)
      .put("MessageHeader.SessionId", sessionId);
    return builder.build();
  }

  private SimpleMessage encodeUserInfo(UserInfo userInfo) {
    SimpleMessage.Builder builder = new SimpleMessage.Builder();
    builder
      .put("UserInfo.HostId", userInfo.hostId)
      .put("UserInfo.UserName", userInfo.userName)
      ;
    return builder.build();
  }

  private SimpleMessage encodeRequestParams(RequestParams p) {
    SimpleMessage.Builder builder = new SimpleMessage.Builder();
    builder
      .put("RequestParams.ProductId", p.productId)
      .put("RequestParams.RequiredFeatures", String.valueOf(p.requiredFeatures))
      .put("RequestParams.ForbiddenFeatures", String.valueOf(p.forbiddenFeatures))
      .put("RequestParams.Count", Integer.toString(p.count));

    return builder.build();
  }

  public SimpleMessage encodeCapsRequest(HelloMessage message) {
    SimpleMessage.Builder builder = new SimpleMessage.Builder();
    MessageHeader header = message.getHeader();
    String caps = message.getCapabilities();

    return builder.putAll(encodeHeader(header))
            .put("Caps", caps)
            .build();
  }

  /**
   * Produces the same keys as encodeCapsRequest; the header's message type distinguishes a
   * response from a request.
   */
  public SimpleMessage encodeCapsResponse(HelloResponse message) {
    SimpleMessage.Builder builder = new SimpleMessage.Builder();
    MessageHeader header = message.getHeader();
    String caps = message.getCapabilities();

    return builder.putAll(encodeHeader(header))
            .put("Caps", caps)
            .build();
  }
}
