package se.zalvivex.booster.impl.msgs;

import java.nio.ByteBuffer;

import se.zalvivex.booster.NodeMsg;
import se.zalvivex.booster.impl.RegisteredEndpoint;
import se.zalvivex.booster.impl.Connection;

public final class NodeAssignIdMsg extends NodeMsg {

  public NodeAssignIdMsg(int id, RegisteredEndpoint node) {
    super((short) 2006, computeSize(node));
    ByteBuffer buf = getBuffer();
    writeInt(id, buf);
    writeNodeInfo(node, buf);
  }

  public NodeAssignIdMsg(byte[] bytes, Connection connection) {
    super(bytes, connection);
  }

  private static int computeSize(RegisteredEndpoint node) {
    int size = 0;
    // Four bytes for the int id, which is written before the node info.
    size += 4;
    size += sizeOfNodeInfo(node);
    return size;
  }

  public final int getId() {
    ByteBuffer buffer = getBuffer();
    return readInt(buffer);
  }

  public final RegisteredEndpoint getNode() {
    ByteBuffer buffer = getBuffer();
    // Read past the id to reach the node info.
    readInt(buffer);
    return readNodeInfo(buffer);
  }
}
