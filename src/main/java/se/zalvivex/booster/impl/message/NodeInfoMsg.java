/*
 * Message whose payload is a single endpoint. It is built under its own message code and decoded
 * afresh from the start of the payload on each getNode call.
 */
package se.zalvivex.booster.impl.message;

import se.zalvivex.booster.NodeMsg;
import se.zalvivex.booster.impl.Connection;
import se.zalvivex.booster.impl.EndpointInfoImpl;

public class NodeInfoMsg extends NodeMsg {

    public NodeInfoMsg(EndpointInfoImpl node) {
        super((short) 2005, payloadSize(node));
        writeEndpoint(node, payloadBuffer());
    }

    public NodeInfoMsg(byte bytes[], Connection c) {
        super(bytes, c);
    }

    private static int payloadSize(EndpointInfoImpl node) {
        int size = 0;
        size += sizeOfEndpoint(node);
        return size;
    }

    public EndpointInfoImpl getNode() {
        return readEndpoint(payloadBuffer());
    }
}
