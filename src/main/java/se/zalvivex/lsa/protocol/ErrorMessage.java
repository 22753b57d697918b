/*
 * Decoded error holding a numeric code and text; the constructor builds a version 0.1 error header
 * from the given session id.
 */
package se.zalvivex.lsa.protocol;

public class ErrorMessage {

    private final MessageHeader header;
    private final int code;
    private final String text;

    public ErrorMessage(String sessionId, int code, String text) {
        this.code = code;
        this.text = text;
        header = new MessageHeader("0.1", "error", sessionId);
    }

    public int getCode() {
        return code;
    }

    public String getText() {
        return text;
    }

}
