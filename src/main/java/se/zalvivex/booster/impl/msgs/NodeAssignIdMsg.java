/*
 * Message type 2006 that pairs an assigned integer id with node info. The payload is the 4-byte
 * id, counted explicitly in computeSize, followed by the node info.
 */
package se.zalvivex.booster.impl.msgs;

import java.nio.ByteBuffer;

import se.zalvivex.booster.NodeMsg;
import se.zalvivex.booster.impl.EndpointInfoImpl;
import se.zalvivex.booster.impl.Connection;

public final class NodeAssignIdMsg extends NodeMsg {

  public NodeAssignIdMsg(int id, EndpointInfoImpl node) {
    super((short) 2006, computeSize(node));
    ByteBuffer buf = getPayloadBuffer();
    writeInt(id, buf);
    writeNodeInfo(node, buf);
  }

  public NodeAssignIdMsg(byte[] bytes, Connection connection) {
    super(bytes, connection);
  }

  private static int computeSize(EndpointInfoImpl node) {
    int size = 0;
    size += 4;
    size += sizeOfNodeInfo(node);
    return size;
  }

  public final int getId() {
    ByteBuffer buffer = getPayloadBuffer();
    return readInt(buffer);
  }

  public final EndpointInfoImpl getNode() {
    ByteBuffer buffer = getPayloadBuffer();
    // The id is read and thrown away only to move past its 4 bytes to the node info.
    readInt(buffer);
    return readNodeInfo(buffer);
  }
}
