/*
 * Message with an int count followed by a peer endpoint; the constructor writes them in that order
 * and each getter reads from the start of the payload.
 */
package se.zalvivex.booster.impl.message;

import java.nio.ByteBuffer;

import se.zalvivex.booster.NodeMsg;
import se.zalvivex.booster.impl.Connection;
import se.zalvivex.booster.impl.EndpointInfoImpl;

/**
 * A message carrying a count followed by a peer endpoint.
 */
public class ChannelMsg extends NodeMsg {
    public ChannelMsg(int count, EndpointInfoImpl peer) {
        super((short) 2006, payloadSize(peer));
        ByteBuffer buf = payloadBuffer();
        writeInt(count, buf);
        writeEndpoint(peer, buf);
    }

    public ChannelMsg(byte[] bytes, Connection c) {
        super(bytes, c);
    }

    private static int payloadSize(EndpointInfoImpl peer) {
        int size = 0;
        // Four bytes for the count, which writeInt writes before the endpoint.
        size += 4;
        size += sizeOfEndpoint(peer);
        return size;
    }

    public int getCount() {
        ByteBuffer buf = payloadBuffer();
        return readInt(buf);
    }

    public EndpointInfoImpl getPeer() {
        ByteBuffer buf = payloadBuffer();
        // Skips the count to reach the endpoint.
        readInt(buf);
        return readEndpoint(buf);
    }
}
