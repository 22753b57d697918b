/*
 * Message type 2016 carrying an endpoint's node info followed by a label string. computeSize adds
 * the two encoded sizes so that the buffer matches the writes, and the getters decode from the
 * payload on every call without caching.
 */
package se.zalvivex.booster.impl.msgs;

import java.nio.ByteBuffer;

import se.zalvivex.booster.NodeMsg;
import se.zalvivex.booster.impl.EndpointInfoImpl;
import se.zalvivex.booster.impl.Connection;

public final class EndpointQueryMsg extends NodeMsg {

  public EndpointQueryMsg(EndpointInfoImpl node, String label) {
    super((short) 2016, computeSize(node, label));
    ByteBuffer buffer = getPayloadBuffer();
    writeNodeInfo(node, buffer);
    writeString(label, buffer);
  }

  public EndpointQueryMsg(byte[] bytes, Connection connection) {
    super(bytes, connection);
  }

  private static int computeSize(EndpointInfoImpl node, String label ) {
    int size = 0;
    size += sizeOfNodeInfo(node);
    size += sizeOf(label);
    return size;
  }

  public final EndpointInfoImpl getNode() {
    ByteBuffer buffer = getPayloadBuffer();
    return readNodeInfo(buffer);
  }

  public final String getLabel() {
    ByteBuffer buffer = getPayloadBuffer();
    // The label follows the node info in the payload, so the node info is read and discarded to
    // reach it.
    readNodeInfo(buffer);
    return readString(buffer);
  }
}
