/*
 * Holds one endpoint's identity (type, protocol, guid, id), its current VNodeAddress and hop
 * count, and a property blob encoded by PropertiesCodec. Both constructors decode the blob, read
 * homeAddress and connectedSince from it once, and re-encode it with a Booster.hopCount entry, so
 * the blob and the hopCount field agree; setHopCount and mergeProperties keep them in step. The
 * static factories build new instances from an existing one, replacing the id, the address, or the
 * address and hop count. Equality and hashing use the guid alone.
 */
package se.zalvivex.booster.impl;

import java.util.Properties;
import java.util.Set;

import se.zalvivex.booster.config.BoosterConfig;
import se.zalvivex.booster.types.EndpointAddress;
import se.zalvivex.booster.types.EndpointInfo;
import se.zalvivex.booster.types.VNodeAddress;
import se.zalvivex.booster.util.PropertiesCodec;

public final class EndpointInfoImpl implements EndpointInfo {

  /**
   * Not final: setAddress lets EndpointRegistryImpl move a stored endpoint, or reset it to
   * NO_ADDRESS, in place.
   */
  private VNodeAddress address;
  private final int type;
  private final int protocol;
  private final String guid;
  private final int id;
  private final String homeAddress;
  private final long connectedSince;

  private volatile String nickname;
  private volatile String description;
  private volatile byte[] propertyBytes;
  private int hopCount;

  /**
   * Keeps the address and takes the new id; the hop count carries over because the public
   * constructor reads it back from the copied property bytes.
   */
  public static EndpointInfoImpl withId(EndpointInfoImpl other, int id) {
    return new EndpointInfoImpl(other.getType(), other.getProtocol(), other.getNickname(), other.getGuid(), new EndpointAddress(other.getAddress(), id), other.getDescription(), other.getPropertyBytes());
  }

  public static EndpointInfoImpl withAddress(EndpointInfoImpl other, VNodeAddress address) {
    return new EndpointInfoImpl(other.getType(), other.getProtocol(), other.getNickname(), other.getGuid(), new EndpointAddress(address, other.getId()), other.getDescription(), other.getPropertyBytes());
  }

  /**
   * Goes through the private constructor, so the given hop count wins over any Booster.hopCount
   * already in the property bytes.
   */
  public static EndpointInfoImpl withAddressAndHopCount(EndpointInfoImpl other, VNodeAddress address, int hopCount) {
    return new EndpointInfoImpl(other.getType(), other.getProtocol(), other.getNickname(), other.getGuid(), new EndpointAddress(address, other.getId()), other.getDescription(), other.getPropertyBytes(), hopCount);
  }

  public static EndpointInfoImpl copy(EndpointInfoImpl other) {
    return new EndpointInfoImpl(other.getType(), other.getProtocol(), other.getNickname(), other.getGuid(), new EndpointAddress(other.getAddress(), other.getId()), other.getDescription(), other.getPropertyBytes());
  }

  public EndpointInfoImpl(int type, int protocol, String nickname, String guid, EndpointAddress endpointAddress, String description,
                          byte[] propertyBytes) {
    this.type = type;
    this.protocol = protocol;
    this.nickname = nickname;
    this.guid = guid;
    this.address = endpointAddress.getAddress();
    this.id = endpointAddress.getId();
    this.description = description;
    this.propertyBytes = propertyBytes;
    // homeAddress and connectedSince are fixed here, and a later mergeProperties changes only the
    // blob. Missing keys fall back to an empty home address and zero; a connectedSince or hopCount
    // value that is not a decimal number makes Long.parseLong or Integer.parseInt throw
    // NumberFormatException.
    Properties properties = PropertiesCodec.decode(this.propertyBytes);
    homeAddress = properties.getProperty("Booster.homeAddress", "");
    connectedSince = Long.parseLong(properties.getProperty("Booster.connectedSince", "0"));
    hopCount = Integer.parseInt(properties.getProperty("Booster.hopCount", "0"));
    // Writes the count back so the stored bytes always carry the key, as 0 when the input lacked
    // it.
    properties.setProperty("Booster.hopCount", String.valueOf(hopCount));
    this.propertyBytes = PropertiesCodec.encode(properties);
  }

  private EndpointInfoImpl(int type, int protocol, String nickname, String guid, EndpointAddress endpointAddress, String description,
                           byte[] propertyBytes, int hopCount) {
    this.type = type;
    this.protocol = protocol;
    this.nickname = nickname;
    this.guid = guid;
    this.address = endpointAddress.getAddress();
    this.id = endpointAddress.getId();
    this.description = description;
    this.hopCount = hopCount;
    Properties properties = PropertiesCodec.decode(propertyBytes);
    this.homeAddress = properties.getProperty("Booster.homeAddress", "");
    connectedSince = Long.parseLong(properties.getProperty("Booster.connectedSince", "0"));
    // The hopCount argument overrides the blob: bytes holding hopCount 1 passed with hopCount 3
    // leave 3 in both the field and the bytes.
    properties.setProperty("Booster.hopCount", String.valueOf(hopCount));
    this.propertyBytes = PropertiesCodec.encode(properties);
  }

  @Override
  public int getType() {
    return type;
  }

  @Override
  public int getProtocol() {
    return protocol;
  }

  @Override
  public String getNickname() {
    return nickname;
  }

  public void setNickname(String newNick) {
    nickname = newNick;
  }

  @Override
  public String getGuid() {
    return guid;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null || getClass() != obj.getClass()) return false;
    EndpointInfoImpl that = (EndpointInfoImpl) obj;
    // Only the guid decides equality, so two instances with one guid but different ids or
    // addresses are equal and collapse to one element in the registry's result sets.
    if (!guid.equals(that.guid)) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    return guid.hashCode();
  }

  @Override
  public String toString() {
    return "{'" + nickname + '\'' + "[p" + protocol + "t" + type + "], " + address + "(" + hopCount + "), " + BoosterConfig.formatEndpointId(id) + '}';
  }

  @Override
  public VNodeAddress getAddress() {
    return address;
  }

  @Override
  public int getId() {
    return id;
  }

  public void setHopCount(int hopCount) {
    // Rewrites the Booster.hopCount entry as well as the field, so instances later built from
    // getPropertyBytes keep this count.
    Properties properties = PropertiesCodec.decode(propertyBytes);
    properties.setProperty("Booster.hopCount", String.valueOf(hopCount));
    propertyBytes = PropertiesCodec.encode(properties);
    this.hopCount = hopCount;
  }

  @Override
  public int getHopCount() {
    return hopCount;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  @Override
  public String getDescription() {
    return description;
  }

  public void setAddress(VNodeAddress address) {
    this.address = address;
  }

  public byte[] getPropertyBytes() {
    return propertyBytes;
  }

  /**
   * Entries from otherBytes overwrite same-named entries here; all other entries are kept.
   */
  public void mergeProperties(byte[] otherBytes) {
    Properties properties = PropertiesCodec.decode(propertyBytes);
    Properties other = PropertiesCodec.decode(otherBytes);
    Set<String> names = other.stringPropertyNames();
    for (String name : names) {
      String value = other.getProperty(name);
      properties.setProperty(name, value);
    }
    // Re-applies this instance's count after the merge, so an incoming Booster.hopCount never
    // changes it: with 2 here and 5 in otherBytes, the result still says 2.
    properties.setProperty("Booster.hopCount", String.valueOf(hopCount));
    propertyBytes = PropertiesCodec.encode(properties);
  }

  @Override
  public Properties getProperties() {
    return PropertiesCodec.decode(propertyBytes);
  }

  @Override
  public String getHomeAddress() {
    return homeAddress;
  }

  @Override
  public long getConnectedSince() {
    return connectedSince;
  }
}
