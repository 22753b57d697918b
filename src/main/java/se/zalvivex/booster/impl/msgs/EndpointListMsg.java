/*
 * Message type 1003 carrying an endpoint's name, address, type, description and tag set. The
 * outgoing constructor sizes the payload with computeSize and then writes the fields in the same
 * order. The incoming constructor only keeps the raw bytes, and the first getter call decodes
 * everything once into a Decoded holder that later calls reuse.
 */
package se.zalvivex.booster.impl.msgs;

import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Set;

import se.zalvivex.booster.NodeMsg;
import se.zalvivex.booster.impl.Connection;
import se.zalvivex.booster.types.VNodeAddress;

public class EndpointListMsg extends NodeMsg {

  private Decoded decoded;

  private final class Decoded {
    String name;
    VNodeAddress address;
    String type;
    String description;
    Set<String> tags;
  }

  public EndpointListMsg(VNodeAddress address, String type, String description, Set<String> tags) {
    // computeSize must list the same fields in the same order as the writes below, or the payload
    // size will not match what is written; the name is always the literal "20" here.
    super((short) 1003, computeSize("20", address, type, description, tags));
    ByteBuffer buffer = getPayloadBuffer();
    writeString("20", buffer);
    writeString(address.getHost(), buffer);
    writeInt(address.getPort(), buffer);
    writeString(type, buffer);
    writeString(description, buffer);
    writeInt(tags.size(), buffer);
    for (String cap : tags) {
      writeString(cap, buffer);
    }
  }

  private static int computeSize(String name, VNodeAddress address, String type, String description,
                                 Set<String> tags) {
    int size = sizeOf(name) + sizeOf(address.getHost()) + sizeOf(address.getPort()) + sizeOf(type) + sizeOf(description);
    size += sizeOf(tags.size());
    for (String cap : tags) {
      size += sizeOf(cap);
    }
    return size;
  }

  public EndpointListMsg(byte[] bytes, Connection connection) {
    super(bytes, connection);
    assert getMessageCode() == 1003;
  }

  public final String getName() {
    ensureDecoded();
    return decoded.name;
  }

  public final VNodeAddress getAddress() {
    ensureDecoded();
    return decoded.address;
  }

  public final String getType() {
    ensureDecoded();
    return decoded.type;
  }

  public final String getDescription() {
    ensureDecoded();
    return decoded.description;
  }

  public final Set<String> getTags() {
    ensureDecoded();
    return decoded.tags;
  }

  private void ensureDecoded() {
    if (decoded == null) {
      ByteBuffer buffer = getPayloadBuffer();
      Decoded m = new Decoded();
      m.name = readString(buffer);
      m.address = VNodeAddress.createVNodeAddress(readString(buffer), readInt(buffer));
      m.type = readString(buffer);
      m.description = readString(buffer);
      if (buffer.remaining() != 0) {
        int count = readInt(buffer);
        // The initial capacity is bounded by the bytes left, so a corrupt count of 1,000,000 with
        // 40 bytes remaining sizes the set for 40, and a negative count gives 0 and skips the
        // loop.
        m.tags = new HashSet<String>(Math.max(0, Math.min(count, buffer.remaining())));
        for (int i = 0; i < count; i++) {
          m.tags.add(readString(buffer));
        }
      } else {
        m.tags = Capabilities.basicCapabilities;     // no tag list in the message
      }
      decoded = m;
    }
  }
}
