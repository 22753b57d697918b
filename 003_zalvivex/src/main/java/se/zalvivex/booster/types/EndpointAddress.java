/*
 * Immutable pair of a node address and an integer endpoint id. Its binary form is written by write
 * and parsed back by read in the same order: first the node address bytes, then a 4-byte id.
 */
package se.zalvivex.booster.types;

import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;

import net.jcip.annotations.Immutable;

import se.zalvivex.booster.config.BoosterConfig;

@Immutable
public class EndpointAddress {

  private final VNodeAddress address;
  private final int endpointId;

  public EndpointAddress(VNodeAddress address, int endpointId) {
    this.address = address;
    this.endpointId = endpointId;
  }

  public void write(DataOutputStream stream) throws IOException {
    address.write(stream);
    stream.writeInt(endpointId);
  }

  /**
   * The node address comes back through VNodeAddress.read, so an equal host and port yields the
   * shared interned instance rather than a new object.
   */
  public static EndpointAddress read(DataInput input) throws IOException {
    VNodeAddress nodeAddress = VNodeAddress.read(input);
    int id = input.readInt();
    return new EndpointAddress(nodeAddress, id);
  }

  @Override
  public String toString() {
    final StringBuffer sb = new StringBuffer();
    sb.append("EndpointAddress");
    sb.append("{_nodeAddress=").append(address);
    sb.append(", _id=").append(BoosterConfig.formatEndpointId(endpointId));
    sb.append('}');
    return sb.toString();
  }

  public VNodeAddress getAddress() {
    return address;
  }

  public int getId() {
    return endpointId;
  }
}
