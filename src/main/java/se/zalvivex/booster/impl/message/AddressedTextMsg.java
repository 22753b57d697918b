/*
 * Message carrying an endpoint followed by a text string, written in that order into a payload
 * sized by payloadSize and read back in the same order by the getters.
 */
package se.zalvivex.booster.impl.message;

import java.nio.ByteBuffer;

import se.zalvivex.booster.NodeMsg;
import se.zalvivex.booster.impl.Connection;
import se.zalvivex.booster.impl.EndpointInfoImpl;

public class AddressedTextMsg extends NodeMsg {

    public AddressedTextMsg(EndpointInfoImpl node, String text) {
        super((short) 2016, payloadSize(node, text));
        ByteBuffer buf = payloadBuffer();
        writeEndpoint(node, buf);
        writeString(text, buf);
    }

    public AddressedTextMsg(byte bytes[], Connection c) {
        super(bytes, c);
    }

    private static int payloadSize(EndpointInfoImpl node, String text) {
        int size = 0;
        size += sizeOfEndpoint(node);
        size += sizeOf(text);
        return size;
    }

    public EndpointInfoImpl getNode() {
        return readEndpoint(payloadBuffer());
    }

    /**
     * The endpoint comes before the text, so it is read and thrown away to reach the string.
     */
    public String getText() {
        ByteBuffer buf = payloadBuffer();
        readEndpoint(buf);
        return readString(buf);
    }
}
