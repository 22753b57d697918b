/*
 * Turns a key-value SimpleMessage into one of the typed protocol messages and hands it to a
 * MessageVisitor. dispatch reads the header first and rejects any protocol version other than 0.1
 * with code 505. It then picks a decoder by the header's message type. Each decodeX method reads
 * the header again and gets its fields through shared helpers for lease ids, deltas, request
 * parameters, user info and error info. A missing or non-numeric field raises
 * SimpleDecodeException with code 400. The decoder has no fields, so one instance can serve any
 * number of messages.
 */
package se.zalvivex.lsa.protocol;

import se.zalvivex.lsa.message.Marker;
import se.zalvivex.lsa.message.SimpleMessage;

public class MessageDecoder {

    /**
     * The marker is passed unchanged to whichever visit overload is chosen. If the body of a known
     * type fails to decode, the exception is thrown before any visit, so the visitor never
     * receives a partly built object.
     */
    public void dispatch(SimpleMessage message, MessageVisitor visitor, Marker marker) throws SimpleDecodeException {
        MessageHeader header = decodeHeader(message);
        // This is an exact string match: "0.1" passes, while "0.2" or "0.10" fail with 505. The
        // check runs after decodeHeader, so a message missing any header field gets 400 rather
        // than 505.
        if (!header.getVersion().equals("0.1")) {
            throw new SimpleDecodeException(505, "Version not supported");
        }
        String type = header.getType();

        // Types are compared case-sensitively, so "Hello" does not match "hello" and falls through
        // to the unknown-type visit at the end.
        if (type.equals("error")) {
            visitor.visit(decodeError(message), marker);
        } else if (type.equals("hello")) {
            visitor.visit(decodeHello(message), marker);
        } else if (type.equals("helloResponse")) {
            visitor.visit(decodeHelloResponse(message), marker);

        } else if (type.equals("requestLease")) {
            visitor.visit(decodeRequestLease(message), marker);
        } else if (type.equals("modifyLease")) {
            visitor.visit(decodeModifyLease(message), marker);
        } else if (type.equals("returnLease")) {
            visitor.visit(decodeReturnLease(message), marker);
        } else if (type.equals("renewLease")) {
            visitor.visit(decodeRenewLease(message), marker);

        } else if (type.equals("leaseResponseGranted")) {
            visitor.visit(decodeLeaseResponseGranted(message), marker);
        } else if (type.equals("leaseModified")) {
            visitor.visit(decodeLeaseModified(message), marker);

        } else if (type.equals("leaseResponseDenied")) {
            visitor.visit(decodeLeaseResponseDenied(message), marker);
        } else if (type.equals("leaseModificationDenied")) {
            visitor.visit(decodeLeaseModificationDenied(message), marker);


        } else if (type.equals("leaseExpired")) {
            visitor.visit(decodeLeaseExpired(message), marker);
        } else if (type.equals("refreshLease")) {
            visitor.visit(decodeRefreshLease(message), marker);
        } else {
            // An unrecognized type is not an error here: the visitor receives the raw type string
            // and the session id and decides what to do.
            visitor.visit(type, marker, header.getSessionId());
        }
    }

    /**
     * All three header fields are read with get, and a null from any of them gives code 400. The
     * version is not checked here, so callers other than dispatch get a header of any version.
     */
    public MessageHeader decodeHeader(SimpleMessage message) throws SimpleDecodeException {
        String type = message.get("MessageHeader.MessageType");
        String version = message.get("MessageHeader.ProtocolVersion");
        String sessionId = message.get("MessageHeader.SessionId");
        if (type == null || version == null || sessionId == null) {
            throw new SimpleDecodeException(400, "Message header is not correct");
        }
        return new MessageHeader(version, type, sessionId);
    }

    public ErrorMessage decodeError(SimpleMessage message) throws SimpleDecodeException {
        MessageHeader header = decodeHeader(message);
        // The text is read before the code, so a message lacking both reports the missing text. A
        // present but non-numeric code fails in parseInt with the generic int message.
        String text = decodeText(message, "Error.Text", "Error message");
        int code = decodeInt(message, "Error.Code", "Error code");
        return new ErrorMessage(header.getSessionId(), code, text);
    }

    public HelloMessage decodeHello(SimpleMessage message) throws SimpleDecodeException {
        MessageHeader header = decodeHeader(message);
        String capabilities = decodeText(message, "Caps", "Capabilities");
        return new HelloMessage(header.getSessionId(), capabilities);
    }

    public HelloResponse decodeHelloResponse(SimpleMessage message) throws SimpleDecodeException {
        MessageHeader header = decodeHeader(message);
        String capabilities = decodeText(message, "Caps", "Capabilities");
        return new HelloResponse(header.getSessionId(), capabilities);
    }

    public RequestLease decodeRequestLease(SimpleMessage message) throws SimpleDecodeException {
        MessageHeader header = decodeHeader(message);
        // Parameters are decoded before user info, so when both are broken the RequestParams error
        // is the one reported.
        RequestParams params = decodeRequestParams(message);
        UserInfo userInfo = decodeUserInfo(message);

        return new RequestLease(params, userInfo, header.getSessionId());
    }

    public ModifyLease decodeModifyLease(SimpleMessage message) throws SimpleDecodeException {
        MessageHeader header = decodeHeader(message);
        // The lease id is checked first, then the parameters, then the user info; the first
        // failing field decides which 400 message the caller sees.
        String leaseId = decodeLeaseId(message);

        RequestParams params = decodeRequestParams(message);
        UserInfo userInfo = decodeUserInfo(message);

        return new ModifyLease(leaseId, params, userInfo, header.getSessionId());
    }


    public LeaseResponseDenied decodeLeaseResponseDenied(SimpleMessage message) throws SimpleDecodeException {
        MessageHeader header = decodeHeader(message);
        RequestParams params = decodeRequestParams(message);
        ErrorInfo error = decodeErrorInfo(message);
        return new LeaseResponseDenied(params, error, header.getSessionId());
    }

    public LeaseModificationDenied decodeLeaseModificationDenied(SimpleMessage message) throws SimpleDecodeException {
        MessageHeader header = decodeHeader(message);
        RequestParams params = decodeRequestParams(message);
        String leaseId = decodeLeaseId(message);
        ErrorInfo error = decodeErrorInfo(message);
        return new LeaseModificationDenied(params, leaseId, error, header.getSessionId());
    }


    public LeaseResponseGranted decodeLeaseResponseGranted(SimpleMessage message) throws SimpleDecodeException {
        MessageHeader header = decodeHeader(message);
        RequestParams params = decodeRequestParams(message);
        String leaseId = decodeLeaseId(message);
        // The deltas are passed as timeout then renew, which is the constructor's parameter order.
        long timeoutDelta = decodeTimeoutDelta(message);
        long renewDelta = decodeRenewDelta(message);

        return new LeaseResponseGranted(params, leaseId, timeoutDelta, renewDelta, header.getSessionId());
    }

    public LeaseModified decodeLeaseModified(SimpleMessage message) throws SimpleDecodeException {
        MessageHeader header = decodeHeader(message);
        RequestParams params = decodeRequestParams(message);
        String leaseId = decodeLeaseId(message);
        // The new lease id comes from Lease.Id and the previous one from Old.Lease.Id; either one
        // missing reports the same LeaseInfo text.
        String oldLeaseId = decodeOldLeaseId(message);
        long timeoutDelta = decodeTimeoutDelta(message);
        long renewDelta = decodeRenewDelta(message);

        return new LeaseModified(params, oldLeaseId, leaseId, timeoutDelta, renewDelta, header.getSessionId());
    }

    public LeaseExpired decodeLeaseExpired(SimpleMessage message) throws SimpleDecodeException {
        MessageHeader header = decodeHeader(message);

        String leaseId = decodeLeaseId(message);
        return new LeaseExpired(leaseId, header.getSessionId());

    }

    public RenewLease decodeRenewLease(SimpleMessage message) throws SimpleDecodeException {
        MessageHeader header = decodeHeader(message);
        String leaseId = decodeLeaseId(message);
        return new RenewLease(leaseId, header.getSessionId());
    }

    public ReturnLease decodeReturnLease(SimpleMessage message) throws SimpleDecodeException {
        MessageHeader header = decodeHeader(message);
        String leaseId = decodeLeaseId(message);

        return new ReturnLease(leaseId, header.getSessionId());
    }

    public RefreshLease decodeRefreshLease(SimpleMessage message) throws SimpleDecodeException {
        MessageHeader header = decodeHeader(message);
        String leaseId = decodeLeaseId(message);
        long timeoutDelta = decodeTimeoutDelta(message);
        long renewDelta = decodeRenewDelta(message);

        return new RefreshLease(leaseId, timeoutDelta, renewDelta, header.getSessionId());

    }


    private long decodeTimeoutDelta(SimpleMessage message) throws SimpleDecodeException {
        try {
            // Long.parseLong throws NumberFormatException, which is an IllegalArgumentException,
            // so a value such as "10s" is caught and reported with code 400. Any
            // IllegalArgumentException from require is converted in the same way.
            return Long.parseLong(message.require("Lease.TimeoutDelta"));
        } catch (IllegalArgumentException exception) {
            throw new SimpleDecodeException(400, "Cannot decode renewPeriodMillis");
        }
    }

    private long decodeRenewDelta(SimpleMessage message) throws SimpleDecodeException {
        try {
            // Reads Lease.RenewDelta in the same way, with the same code and message as
            // decodeTimeoutDelta on failure.
            return Long.parseLong(message.require("Lease.RenewDelta"));
        } catch (IllegalArgumentException exception) {
            throw new SimpleDecodeException(400, "Cannot decode renewPeriodMillis");
        }
    }

    private String decodeLeaseId(SimpleMessage message) throws SimpleDecodeException {
        // Lease ids are plain text; only their presence is checked.
        return decodeText(message, "Lease.Id", "LeaseInfo");
    }

    /**
     * Only a null from get counts as missing; any non-null string is returned unchanged. The
     * description only shapes the error text: if "Caps" is absent, the message is "Cannot decode
     * Capabilities".
     */
    private String decodeText(SimpleMessage message, String key, String description) throws SimpleDecodeException {
        String value = message.get(key);
        if (value == null) {
            throw new SimpleDecodeException(400, "Cannot decode " + description);
        }
        return value;
    }

    /**
     * Presence is checked here and the number format in parseInt. A missing Error.Code gives
     * "Cannot decode Error code", while a value of "abc" gives "Failed to parse int value"; both
     * use code 400.
     */
    private int decodeInt(SimpleMessage message, String key, String description) throws SimpleDecodeException {
        String value = message.get(key);
        if (value == null) {
            throw new SimpleDecodeException(400, "Cannot decode " + description);
        }
        return parseInt(value);
    }

    private String decodeOldLeaseId(SimpleMessage message) throws SimpleDecodeException {
        return decodeText(message, "Old.Lease.Id", "LeaseInfo");
    }


    /**
     * Both fields must be present before either is parsed. The code then goes through parseInt, so
     * "42" becomes 42 and "4x2" raises 400.
     */
    private ErrorInfo decodeErrorInfo(SimpleMessage message) throws SimpleDecodeException {
        String code = message.get("Error.Code");
        String text = message.get("Error.Text");
        if (code == null || text == null) {
            throw new SimpleDecodeException(400, "Cannot decode Error message");
        }
        return new ErrorInfo(parseInt(code), text);
    }


    /**
     * Both the user name and the host id are required; if either is missing, one combined UserInfo
     * error is raised without saying which field.
     */
    private UserInfo decodeUserInfo(SimpleMessage message) throws SimpleDecodeException {
        String userName = message.get("UserInfo.UserName");
        String hostId = message.get("UserInfo.HostId");
        if (userName == null || hostId == null) {
            throw new SimpleDecodeException(400, "Cannot decode UserInfo");
        }
        return new UserInfo(userName, hostId);

    }

    /**
     * All four fields are checked for presence first, then parsed in order: required features,
     * forbidden features and finally the count. For example, RequiredFeatures "3",
     * ForbiddenFeatures "0" and Count "2" decode to 3, 0 and 2.
     */
    private RequestParams decodeRequestParams(SimpleMessage message) throws SimpleDecodeException {
        String productId = message.get("RequestParams.ProductId");
        String requiredFeatures = message.get("RequestParams.RequiredFeatures");
        String forbiddenFeatures = message.get("RequestParams.ForbiddenFeatures");
        String count = message.get("RequestParams.Count");

        if (productId == null || requiredFeatures == null || forbiddenFeatures == null || count == null) {
            throw new SimpleDecodeException(400, "Cannot decode RequestParams");
        }

        // A non-numeric feature value is reported with the RequestParams message. A non-numeric
        // count goes through parseInt and reads "Failed to parse int value" instead; both use code
        // 400.
        int requiredFeaturesValue;
        try {
            requiredFeaturesValue = Integer.parseInt(requiredFeatures);
        } catch (NumberFormatException e) {
            throw new SimpleDecodeException(400, "Cannot decode RequestParams");
        }
        int forbiddenFeaturesValue;
        try {
            forbiddenFeaturesValue = Integer.parseInt(forbiddenFeatures);

        } catch (NumberFormatException e) {
            throw new SimpleDecodeException(400, "Cannot decode RequestParams");
        }
        // A value beyond the int range, such as "3000000000", also fails Integer.parseInt and is
        // rejected with 400 instead of wrapping.
        return new RequestParams(productId, requiredFeaturesValue, forbiddenFeaturesValue, parseInt(count));
    }

    /**
     * Shared by decodeInt, decodeErrorInfo and the count in decodeRequestParams, so each of these
     * int failures carries code 400 and the same text.
     */
    private int parseInt(String value) throws SimpleDecodeException {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException ex) {
            throw new SimpleDecodeException(400, "Failed to parse int value");
        }
    }
}
