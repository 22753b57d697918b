/*
 * Decoded hello holding the capabilities text from the Caps field; the constructor builds a
 * version 0.1 hello header from the session id.
 */
package se.zalvivex.lsa.protocol;

public class HelloMessage {

    private final MessageHeader header;
    private final String capabilities;

    public HelloMessage(String sessionId, String capabilities) {
        this.capabilities = capabilities;
        header = new MessageHeader("0.1", "hello", sessionId);
    }

    public String getCapabilities() {
        return capabilities;
    }

    public MessageHeader getHeader() {
        return header;
    }
}
