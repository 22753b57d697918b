/*
 * Represents a host:port pair and interns every instance, so each distinct host and port maps to
 * exactly one object. Both factory methods build a candidate with a private constructor and pass
 * it through intern, which keeps the first equal instance stored in a concurrent map. That is what
 * lets isSameAddress compare by reference. Instances also serialize as a UTF host plus an int
 * port, and order themselves by their text form.
 */
package se.zalvivex.booster.types;

import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import net.jcip.annotations.Immutable;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Immutable
public class VNodeAddress {

  /**
   * Keys and values are the same objects, and entries are never removed, so the map holds every
   * address ever created.
   */
  private static final ConcurrentMap<VNodeAddress, VNodeAddress> interned = new ConcurrentHashMap<VNodeAddress, VNodeAddress>();

  public static final VNodeAddress NO_ADDRESS = createVNodeAddress(null, 0);

  @NonNls
  private final String host;
  private final int port;

  private VNodeAddress(String host, int port) {
    this.host = host;
    this.port = port;
  }

  /**
   * Splits at the first colon, so "localhost:8080" becomes the local host's IP with port 8080,
   * while "host" or "host:abc" raises UnknownHostException.
   */
  private VNodeAddress(String address) throws UnknownHostException {
    int index = address.indexOf(':');
    if (index == -1) {
      throw new UnknownHostException(address + " has no port number");
    }
    String host = address.substring(0, index);
    // Only the literal name localhost is rewritten; other host names are kept as typed, so two
    // spellings of one machine intern as different addresses.
    if (host.equalsIgnoreCase("localhost")) {
      host = InetAddress.getLocalHost().getHostAddress();
    }
    this.host = host;
    try {
      this.port = Integer.parseInt(address.substring(index + 1));
    } catch (NumberFormatException e) {
      throw new UnknownHostException(address);
    }
  }

  @NotNull
  public static VNodeAddress createVNodeAddress(String host, int port) {
    return intern(new VNodeAddress(host, port));
  }

  @NotNull
  public static VNodeAddress createVNodeAddress(String address) throws UnknownHostException {
    return intern(new VNodeAddress(address));
  }

  @NotNull
  private static VNodeAddress intern(VNodeAddress address) {
    // putIfAbsent returns the stored instance when an equal one already exists, and the fresh
    // candidate is then dropped.
    VNodeAddress old = interned.putIfAbsent(address, address);
    if (old != null) address = old;
    return address;

  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    VNodeAddress that = (VNodeAddress) o;

    if (port != that.port) return false;
    if (host != null ? !host.equals(that.host) : that.host != null) return false;

    return true;
  }

  @Override
  public int hashCode() {
    int result = host != null ? host.hashCode() : 0;
    result = 31 * result + port;
    return result;
  }

  @Override
  public String toString() {
    return host + ':' + port;
  }

  public boolean overrides(VNodeAddress other) {
    // more lower compares true
    final int compareTo = toString().compareTo(other.toString());
    return compareTo < 0;
  }

  public static boolean isSameAddress(VNodeAddress a, VNodeAddress b) {
    // In practice, only one instance of a VNodeAddress is ever created for any host:port value. Let's exploit this
    // invariant and do reference equality
    return a == b;
  }

  public void write(DataOutputStream stream) throws IOException {
    stream.writeUTF(host);
    stream.writeInt(port);
  }

  @NotNull
  public static VNodeAddress read(DataInput input) throws IOException {
    return createVNodeAddress(input.readUTF(), input.readInt());
  }

  @Nullable
  public String getHost() {
    return host;
  }

  public int getPort() {
    return port;
  }
}
