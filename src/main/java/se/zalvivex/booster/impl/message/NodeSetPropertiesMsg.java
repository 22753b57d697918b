/*
 * Message with endpoints and string properties. The payload holds a count and that many endpoints,
 * then a count and that many key/value string pairs. payloadSize walks the same fields as the
 * constructor so that the buffer is sized for them. getProperties has to decode the endpoint
 * section first to reach the pairs.
 */
package se.zalvivex.booster.impl.message;

import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

import se.zalvivex.booster.NodeMsg;
import se.zalvivex.booster.impl.Connection;
import se.zalvivex.booster.impl.EndpointInfoImpl;

/**
 * A message that has a list of nodes and a set of properties.
 */
public class NodeSetPropertiesMsg extends NodeMsg {

    public NodeSetPropertiesMsg(Collection<EndpointInfoImpl> nodes, Properties properties) {
        super((short) 2010, payloadSize(nodes, properties));
        ByteBuffer buf = payloadBuffer();

        writeInt(nodes.size(), buf);
        for (EndpointInfoImpl node : nodes) {
            writeEndpoint(node, buf);
        }

        // The Properties size counts the same table entries that keySet iterates below, so the
        // count matches the pairs written.
        buf.putInt(properties.size());
        Iterator<?> it = properties.keySet().iterator();
        while(it.hasNext()) {
            String key = (String)it.next();
            String val = properties.getProperty(key);
            writeString(key, buf);
            writeString(val, buf);
        }
    }

    public NodeSetPropertiesMsg(byte bytes[], Connection c) {
        super(bytes, c);
    }

    private static int payloadSize(Collection<EndpointInfoImpl> nodes, Properties properties) {
        int size = 0;
        // Covers the int written for the number of nodes.
        size += sizeOf(nodes.size());
        for (EndpointInfoImpl node : nodes) {
            size += sizeOfEndpoint(node);
        }
        size += 4; // length
        Iterator<?> it = properties.keySet().iterator();
        while(it.hasNext()) {
            String key = (String)it.next();
            String val = properties.getProperty(key);
            size += sizeOf(key);
            size += sizeOf(val);
        }

        return size;
    }

    /**
     * Returns an unmodifiable set, so equal endpoints in the payload appear only once and callers
     * cannot change the result.
     */
    public Set<EndpointInfoImpl> getNodes() {
        ByteBuffer buf = payloadBuffer();
        Set<EndpointInfoImpl> nodes = new HashSet<EndpointInfoImpl>();
        int size = readInt(buf);
        for (int i = 0; i < size; ++i) {
            nodes.add(readEndpoint(buf));
        }
        return Collections.unmodifiableSet(nodes);
    }

    public Properties getProperties() {
        ByteBuffer buf = payloadBuffer();

        // The endpoints are decoded only to move the buffer past them; the set is discarded.
        Set<EndpointInfoImpl> nodes = new HashSet<EndpointInfoImpl>();
        int size = readInt(buf);
        for (int i = 0; i < size; ++i) {
            nodes.add(readEndpoint(buf));
        }

        int len = readInt(buf);
        Properties values = new Properties();
        for (int i = 0; i < len; i++) {
            String key = readString(buf);
            String val = readString(buf);
            // If a key repeats, the value read last is kept.
            values.setProperty(key, val);
        }

        return values;
    }
}
