package se.zalvivex.lsa.protocol;

/**
 * The three header fields every message carries: protocol version, message type and the
 * sender's session id.
 */
public class MessageHeader {

    private final String version;
    private final String type;
    private final String sessionId;

    public MessageHeader(String version, String type, String sessionId) {
        this.version = version;
        this.type = type;
        this.sessionId = sessionId;
    }

    public String getVersion() {
        return version;
    }

    public String getProtocolVersion() {
        return version;
    }

    public String getType() {
        return type;
    }

    public String getMessageType() {
        return type;
    }

    public String getSessionId() {
        return sessionId;
    }

    /**
     * The session id of the client that sent the message.
     */
    public String getClientId() {
        return sessionId;
    }
}
