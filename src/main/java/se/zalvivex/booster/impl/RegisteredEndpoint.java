/*
 * Holds one registered endpoint's identity, address, id and a serialized Properties blob, and
 * keeps the hop count both in a field and under the blob's Booster.hopCount key. The constructors
 * decode the blob, read the home address and connection time once, and re-encode the blob with the
 * hop count set. The static factories build new instances from an existing one with a changed id,
 * address or hop count. Mutable fields are volatile, and the two methods that rewrite the blob are
 * synchronized so their read-modify-write steps do not interleave. Equality and hashing use the
 * guid alone.
 */
package se.zalvivex.booster.impl;

import java.util.Properties;

import net.jcip.annotations.ThreadSafe;

import se.zalvivex.booster.config.BoosterConfig;
import se.zalvivex.booster.types.EndpointAddress;
import se.zalvivex.booster.types.EndpointInfo;
import se.zalvivex.booster.types.VNodeAddress;
import se.zalvivex.booster.util.PropertiesSerializer;

@ThreadSafe
public final class RegisteredEndpoint implements EndpointInfo {

    private final int type;
    private final int protocol;
    private volatile String nickname; // Human readable node description. For logging etc.
    private final String guid;
    private volatile VNodeAddress address; // Host name/IP address and port number.
    private final int id;
    private volatile String description; // Human readable federate description
    /**
     * Every constructor and setHopCount keep this equal to the Booster.hopCount property.
     */
    private volatile int hopCount;
    /**
     * Read once at construction from Booster.homeAddress; later merges leave it unchanged.
     */
    private final String homeAddress;
    /**
     * Read at construction from Booster.connectedSince, 0 when absent, and fixed afterwards even
     * if mergeProperties brings a new value.
     */
    private final long connectedSince;
    /**
     * Replaced by a freshly serialized array on each change; getPropertyBytes returns this array
     * itself.
     */
    private volatile byte[] propertyBytes;

    public RegisteredEndpoint(int type, int protocol, String nickname, String guid, EndpointAddress endpointAddress, String description, byte[] propertyBytes) {
        this.type = type;
        this.protocol = protocol;
        this.nickname = nickname;
        this.guid = guid;
        address = endpointAddress.getAddress();
        this.id = endpointAddress.getId();
        this.description = description;
        this.propertyBytes = propertyBytes;

        Properties properties = PropertiesSerializer.deserialize(this.propertyBytes);
        homeAddress = properties.getProperty("Booster.homeAddress", "");
        // Long.parseLong throws NumberFormatException if the property holds anything but a number.
        connectedSince = Long.parseLong(properties.getProperty("Booster.connectedSince", "0"));
        // The hop count comes from the blob: Booster.hopCount=3 gives 3, and a missing key gives
        // 0. Writing it back makes sure the key is always present in propertyBytes.
        hopCount = Integer.parseInt(properties.getProperty("Booster.hopCount", "0"));
        properties.setProperty("Booster.hopCount", String.valueOf(hopCount));
        this.propertyBytes = PropertiesSerializer.serialize(properties);
    }

    /**
     * Used by withAddressAndHopCount; the explicit hop count overrides whatever Booster.hopCount
     * the bytes carry.
     */
    private RegisteredEndpoint(int type, int protocol, String nickname, String guid, EndpointAddress address, String description, byte[] propertyBytes, int hopCount) {
        this.type = type;
        this.protocol = protocol;
        this.nickname = nickname;
        this.guid = guid;
        this.address = address.getAddress();
        this.id = address.getId();
        this.description = description;
        this.hopCount = hopCount;

        Properties properties = PropertiesSerializer.deserialize(propertyBytes);
        homeAddress = properties.getProperty("Booster.homeAddress", "");
        connectedSince = Long.parseLong(properties.getProperty("Booster.connectedSince", "0"));
        properties.setProperty("Booster.hopCount", String.valueOf(hopCount));
        this.propertyBytes = PropertiesSerializer.serialize(properties);
    }

    /**
     * withId, withAddress and copy go through the public constructor, so the new instance takes
     * its hop count from the source's property bytes.
     */
    public static RegisteredEndpoint withId(RegisteredEndpoint regFed, int id) {
        return new RegisteredEndpoint(regFed.getType(),
                regFed.getProtocol(),
                regFed.getNickname(),
                regFed.getGuid(),
                new EndpointAddress(regFed.getAddress(), id),
                regFed.getDescription(),
                regFed.getPropertyBytes());
    }

    public static RegisteredEndpoint withAddress(RegisteredEndpoint regFed, VNodeAddress address) {
        return new RegisteredEndpoint(regFed.getType(),
                regFed.getProtocol(),
                regFed.getNickname(),
                regFed.getGuid(),
                new EndpointAddress(address, regFed.getId()),
                regFed.getDescription(),
                regFed.getPropertyBytes());
    }

    public static RegisteredEndpoint withAddressAndHopCount(RegisteredEndpoint regFed, VNodeAddress address, int hopCount) {
        return new RegisteredEndpoint(regFed.getType(),
                regFed.getProtocol(),
                regFed.getNickname(),
                regFed.getGuid(),
                new EndpointAddress(address, regFed.getId()),
                regFed.getDescription(),
                regFed.getPropertyBytes(), hopCount);
    }

    public static RegisteredEndpoint copy(RegisteredEndpoint regFed) {
        return new RegisteredEndpoint(regFed.getType(),
                regFed.getProtocol(),
                regFed.getNickname(),
                regFed.getGuid(),
                new EndpointAddress(regFed.getAddress(), regFed.getId()),
                regFed.getDescription(),
                regFed.getPropertyBytes());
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

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    @Override
    public String getGuid() {
        return guid;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        RegisteredEndpoint that = (RegisteredEndpoint) o;

        // Only the guid decides equality, so two instances with the same guid but different ids or
        // addresses collapse into one entry of a HashSet.
        if (!guid.equals(that.guid)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return guid.hashCode();
    }

    @Override
    public String toString() {
        // For example, nickname 'a', protocol 2, type 1 and hop count 3 give {'a'[p2t1],
        // <address>(3), <formatted id>}.
        return "{'" + nickname + '\'' + "[p" + protocol + 't' + type + ']' + ", " + address + "(" + hopCount + ")" + ", " + BoosterConfig.formatEndpointId(id) + '}';
    }

    @Override
    public VNodeAddress getAddress() {
        return address;
    }

    @Override
    public int getId() {
        return id;
    }

    /**
     * Updates the blob before the field. Being synchronized with mergeProperties, a merge cannot
     * re-serialize old bytes over this change.
     */
    public synchronized void setHopCount(int hopCount)
    {
        final Properties props = PropertiesSerializer.deserialize(propertyBytes);
        props.setProperty("Booster.hopCount", String.valueOf(hopCount));
        this.propertyBytes = PropertiesSerializer.serialize(props);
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

    /**
     * Not synchronized: address is volatile and kept apart from the property bytes.
     */
    public void setAddress(VNodeAddress address) {
        this.address = address;
    }

    public byte[] getPropertyBytes() {
        return propertyBytes;
    }

    /**
     * Incoming properties overwrite old ones of the same name and new names are added, but
     * Booster.hopCount is reset to the field's value, so a merge never changes the hop count;
     * homeAddress and connectedSince also stay as constructed.
     */
    public synchronized void mergeProperties(byte[] bytes) {
        Properties oldProperties = PropertiesSerializer.deserialize(propertyBytes);
        final Properties properties = PropertiesSerializer.deserialize(bytes);

        for (String name : properties.stringPropertyNames()) {
            oldProperties.setProperty(name, properties.getProperty(name));
        }
        oldProperties.setProperty("Booster.hopCount", String.valueOf(hopCount));
        propertyBytes = PropertiesSerializer.serialize(oldProperties);
    }

    @Override
    public Properties getProperties() {
        // Decoded from the current bytes on each call.
        return PropertiesSerializer.deserialize(propertyBytes);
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
