/*
 * Decoded reply to a hello holding the capabilities text from Caps; the constructor builds a
 * version 0.1 helloResponse header from the session id.
 */
package se.zalvivex.lsa.protocol;

public class HelloResponse {

    private final MessageHeader header;
    private final String capabilities;

    public HelloResponse(String sessionId, String capabilities) {
        this.capabilities = capabilities;
        header = new MessageHeader("0.1", "helloResponse", sessionId);
    }

    public String getCapabilities() {
        return capabilities;
    }

    public MessageHeader getHeader() {
        return header;
    }

}
