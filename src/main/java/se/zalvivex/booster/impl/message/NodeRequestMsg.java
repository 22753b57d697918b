/*
 * Message whose payload is a single endpoint. The constructor receives it as client, and getNode
 * returns it.
 */
package se.zalvivex.booster.impl.message;

import se.zalvivex.booster.NodeMsg;
import se.zalvivex.booster.impl.Connection;
import se.zalvivex.booster.impl.EndpointInfoImpl;

public class NodeRequestMsg extends NodeMsg {

    public NodeRequestMsg(EndpointInfoImpl client) {
        super((short) 2015, payloadSize(client));
        writeEndpoint(client, payloadBuffer());
    }

    public NodeRequestMsg(byte bytes[], Connection c) {
        super(bytes, c);
    }

    /**
     * The payload is the endpoint alone, so its size is just the endpoint's size.
     */
    private static int payloadSize(EndpointInfoImpl node) {
        int size = 0;
        size += sizeOfEndpoint(node);
        return size;
    }

    public EndpointInfoImpl getNode() {
        return readEndpoint(payloadBuffer());
    }
}
