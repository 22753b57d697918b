/*
 * Message holding a count followed by that many endpoints; the constructor writes the collection
 * in iteration order and getNodes reads the endpoints back into a list in that order.
 */
package se.zalvivex.booster.impl.message;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import se.zalvivex.booster.NodeMsg;
import se.zalvivex.booster.impl.Connection;
import se.zalvivex.booster.impl.EndpointInfoImpl;

public class NodeListMsg extends NodeMsg {

    public NodeListMsg(Collection<EndpointInfoImpl> nodes) {
        super((short) 2017, payloadSize(nodes));
        ByteBuffer buf = payloadBuffer();
        writeInt(nodes.size(), buf);
        for (EndpointInfoImpl node : nodes) {
            writeEndpoint(node, buf);
        }
    }

    public NodeListMsg(byte bytes[], Connection c) {
        super(bytes, c);
    }

    private static int payloadSize(Collection<EndpointInfoImpl> nodes) {
        int size = 0;
        size += 4; // size
        for (EndpointInfoImpl node : nodes) {
            size += sizeOfEndpoint(node);
        }
        return size;
    }

    public Collection<EndpointInfoImpl> getNodes() {
        ByteBuffer buf = payloadBuffer();
        int size = readInt(buf);
        // Capacity is clamped between 0 and the remaining byte count, so a negative or very large
        // count does not fail or over-allocate; a negative count gives an empty list.
        List<EndpointInfoImpl> nodes = new ArrayList<EndpointInfoImpl>(Math.max(0, Math.min(size, buf.remaining())));
        for (int i=0; i<size; ++i) {
            nodes.add(readEndpoint(buf));
        }
        return nodes;
    }
}
