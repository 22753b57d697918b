/*
 * Describes one endpoint: its type, protocol, guid, address, id, nickname and description, plus a
 * serialized property set. Each constructor parses the property bytes once to fix homeAddress and
 * connectedSince, then writes "Booster.hopCount" back so the stored bytes match the hopCount
 * field. setHopCount and mergeProperties keep that same match. The static factories build a new
 * instance from an existing one's getters instead of changing it. Equality and hashing use the
 * guid alone.
 */
package se.zalvivex.booster.impl;

import java.util.Properties;

import se.zalvivex.booster.config.BoosterConfig;
import se.zalvivex.booster.types.EndpointAddress;
import se.zalvivex.booster.types.EndpointInfo;
import se.zalvivex.booster.types.VNodeAddress;
import se.zalvivex.booster.util.PropertyUtils;

/**
 * The implementation of EndpointInfo.
 */
public final class EndpointInfoImpl implements EndpointInfo {
    private final int type;
    private final int protocol;
    private final String guid;
    /**
     * Not final because setAddress can replace it after construction.
     */
    private VNodeAddress address;
    private int hopCount;
    private final int id;
    private volatile String nickname;
    private volatile String description;
    private final String homeAddress;
    private final long connectedSince;
    /**
     * Each update assigns a newly serialized array rather than editing this one, so readers see
     * either the old or the new property set.
     */
    private volatile byte[] propertyBytes;

    /**
     * Constructs a new instance with the given parameters.
     *  @param type          the endpoint type.
     * @param protocol      the protocol.
     * @param nickname      the endpoint nickname.
     * @param guid          the node guid.
     * @param endpointAddress the endpoint address and id.
     */
    public EndpointInfoImpl(int type, final int protocol, String nickname, String guid, EndpointAddress endpointAddress, String description, byte[] propertyBytes) {
        this.type = type;
        this.protocol = protocol;
        this.nickname = nickname;
        this.guid = guid;
        this.address = endpointAddress.getAddress();
        this.id = endpointAddress.getId();
        this.description = description;
        this.propertyBytes = propertyBytes;
        // Missing keys fall back to defaults: homeAddress becomes "" and connectedSince becomes 0.
        final Properties props = PropertyUtils.fromBytes(propertyBytes);
        this.homeAddress = props.getProperty("Booster.homeAddress", "");

        // A stored value that is not numeric throws NumberFormatException, so construction fails.
        this.connectedSince = Long.parseLong(props.getProperty("Booster.connectedSince", "0"));
        // The hop count read from the bytes is written back, so bytes without the key come out
        // holding "Booster.hopCount=0".
        this.hopCount = Integer.parseInt(props.getProperty("Booster.hopCount", "0"));
        props.setProperty("Booster.hopCount", String.valueOf(hopCount));
        this.propertyBytes = PropertyUtils.toBytes(props);
    }

    /**
     * The hopCount argument overrides the value in the bytes. For example, bytes holding 3 and an
     * argument of 4 give a field of 4 and bytes rewritten to 4.
     */
    private EndpointInfoImpl(int type, final int protocol, final String nickname, String guid, EndpointAddress endpointAddress, String description, byte[] propertyBytes, int hopCount) {
        this.type = type;
        this.protocol = protocol;
        this.nickname = nickname;
        this.guid = guid;
        this.address = endpointAddress.getAddress();
        this.id = endpointAddress.getId();
        this.description = description;
        this.hopCount = hopCount;
        final Properties props = PropertyUtils.fromBytes(propertyBytes);
        this.homeAddress = props.getProperty("Booster.homeAddress", "");
        this.connectedSince = Long.parseLong(props.getProperty("Booster.connectedSince", "0"));
        props.setProperty("Booster.hopCount", String.valueOf(hopCount));
        this.propertyBytes = PropertyUtils.toBytes(props);
    }

    /**
     * The hop count survives because the public constructor reads it back from the copied property
     * bytes.
     */
    public static EndpointInfoImpl withId(EndpointInfoImpl ep, int id) {
        return new EndpointInfoImpl(ep.getType(), ep.getProtocol(), ep.getNickname(), ep.getGuid(), new EndpointAddress(ep.getAddress(), id), ep.getDescription(), ep.getPropertyBytes());
    }

    public static EndpointInfoImpl withAddress(EndpointInfoImpl ep, VNodeAddress address) {
        return new EndpointInfoImpl(ep.getType(), ep.getProtocol(), ep.getNickname(), ep.getGuid(), new EndpointAddress(address, ep.getId()), ep.getDescription(), ep.getPropertyBytes());
    }

    /**
     * Only this factory can change the hop count, since it alone reaches the private constructor.
     */
    public static EndpointInfoImpl withAddressAndHopCount(EndpointInfoImpl ep, VNodeAddress address, int hopCount) {
        return new EndpointInfoImpl(ep.getType(), ep.getProtocol(), ep.getNickname(), ep.getGuid(), new EndpointAddress(address, ep.getId()), ep.getDescription(), ep.getPropertyBytes(), hopCount);
    }

    /**
     * Copies the given instance and returns the copy.
     *
     * @param original the original to copy.
     * @return the copied instance.
     */
    public static EndpointInfoImpl copy(EndpointInfoImpl original) {
        return new EndpointInfoImpl(original.getType(), original.getProtocol(), original.getNickname(), original.getGuid(), new EndpointAddress(original.getAddress(), original.getId()), original.getDescription(), original.getPropertyBytes());
    }

    /**
     * Returns the type.
     *
     * @return the type.
     */
    @Override
    public int getType() {
        return type;
    }

    /**
     * @inheritDoc
     */
    @Override
    public int getProtocol() {
        return protocol;
    }

    /**
     * Returns the nickname.
     *
     * @return the nickname.
     */
    @Override
    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    /**
     * Returns the node guid.
     *
     * @return the node guid.
     */
    @Override
    public String getGuid() {
        return guid;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        EndpointInfoImpl that = (EndpointInfoImpl) o;

        // Two instances with the same guid but different id or address compare equal, so they
        // collide in sets and as map keys.
        if (!guid.equals(that.guid)) return false;

        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        return guid.hashCode();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        // Gives text such as {'name'[p1t2], address(3), formattedId}, where the number in
        // parentheses is the hop count.
        return "{'" + nickname + '\'' + "[p" + protocol + "t" + type + "]" + ", " + address + "(" + hopCount + ")" + ", " + BoosterConfig.formatEndpointId(id) + '}';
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
     * The property bytes are rewritten before the field, so getProperties and getHopCount stay in
     * agreement.
     */
    public void setHopCount(int hopCount) {
        Properties props = PropertyUtils.fromBytes(propertyBytes);
        props.setProperty("Booster.hopCount", String.valueOf(hopCount));
        propertyBytes = PropertyUtils.toBytes(props);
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
     * Keys in the incoming set overwrite existing ones. homeAddress and connectedSince are not
     * re-read, so merged values for those keys appear only through getProperties.
     */
    public void mergeProperties(byte[] props) {
        Properties confProps = PropertyUtils.fromBytes(propertyBytes);
        Properties mergeProps = PropertyUtils.fromBytes(props);
        for (String propName : mergeProps.stringPropertyNames()) {
            confProps.setProperty(propName, mergeProps.getProperty(propName));
        }
        // Re-applied after the loop so incoming bytes cannot change the hop count. An incoming 9
        // while the field holds 2 still stores 2.
        confProps.setProperty("Booster.hopCount", String.valueOf(hopCount));
        propertyBytes = PropertyUtils.toBytes(confProps);
    }

    @Override
    public Properties getProperties() {
        // Parses the bytes on every call, so changes to the returned object do not alter this
        // endpoint.
        return PropertyUtils.fromBytes(propertyBytes);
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
