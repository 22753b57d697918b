/*
 * Encodes and decodes the peer query request, message code 1002, as a NodeMsg payload. The field
 * constructor sizes the payload with payloadSize and then writes, in this order: the protocol
 * string "20", host, port, allowed and denied ranges, the capability count and each capability.
 * The payload constructor wraps bytes that were received. The getters decode those bytes lazily
 * through parse, which caches the decoded body on first use.
 */
package se.zalvivex.booster.impl.messages;

import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Set;

import se.zalvivex.booster.NodeMsg;
import se.zalvivex.booster.impl.Connection;
import se.zalvivex.booster.impl.message.Capabilities;
import se.zalvivex.booster.types.VNodeAddress;

public class PeerQueryRequest extends NodeMsg {

    private class Body {
        String name;
        VNodeAddress address;
        String allowedRanges;
        String deniedRanges;
        Set<String> capabilities;
    }

    private Body parsed;

    public PeerQueryRequest(
            VNodeAddress address,
            String allowedRanges,
            String deniedRanges,
            Set<String> capabilities
    ) {
        // The size given to super is computed from the same fields written below, so payloadSize
        // and the writes must list them in the same order and count.
        super(
                (short) 1002,
                payloadSize(
                        "20",
                        address,
                        allowedRanges,
                        deniedRanges,
                        capabilities));
        ByteBuffer bb = payloadBuffer();
        writeString("20", bb);
        writeString(address.getHost(), bb);
        writeInt(address.getPort(), bb);
        writeString(allowedRanges, bb);
        writeString(deniedRanges, bb);
        writeInt(capabilities.size(), bb);
        for (String capability : capabilities) {
            writeString(capability, bb);
        }
    }

    /**
     * Each sizeOf call mirrors one write in the constructor; adding a field in one place without
     * the other makes the declared size disagree with the bytes written.
     */
    private static int payloadSize(
            String protocol,
            VNodeAddress address,
            String allowedRanges,
            String deniedRanges,
            Set<String> capabilities
    ) {
        int size = sizeOf(protocol);
        size += sizeOf(address.getHost());
        size += sizeOf(address.getPort());
        size += sizeOf(allowedRanges);
        size += sizeOf(deniedRanges);
        size += sizeOf(capabilities.size());
        for (String capability : capabilities) {
            size += sizeOf(capability);
        }
        return size;
    }

    public PeerQueryRequest(
            byte[] payload,
            Connection connection
    ) {
        super(payload, connection);
        // Checked only when assertions are enabled; otherwise a payload with another code is still
        // decoded with this layout.
        assert getMessageCode() == 1002;
    }

    public String getName() {
        parse();
        return parsed.name;
    }

    public VNodeAddress getAddress() {
        parse();
        return parsed.address;
    }

    public String getAllowedRanges() {
        parse();
        return parsed.allowedRanges;
    }

    public String getDeniedRanges() {
        parse();
        return parsed.deniedRanges;
    }

    public Set<String> getCapabilities() {
        parse();
        return parsed.capabilities;
    }

    /**
     * Fields are read in the order they were written, and the first string goes to name, so on a
     * message built by the other constructor getName returns "20". Any layout change must be made
     * here and in the writing constructor together.
     */
    private void parse() {
        if (parsed == null) {
            ByteBuffer bb = payloadBuffer();
            Body b = new Body();
            b.name = readString(bb);
            b.address = VNodeAddress.createVNodeAddress(readString(bb), readInt(bb));
            b.allowedRanges = readString(bb);
            b.deniedRanges = readString(bb);
            // older senders omit the capability list
            if (bb.remaining() != 0) {
                int size = readInt(bb);
                // Capacity is clamped to the range from 0 to the remaining bytes: a count of
                // 1000000 with 40 bytes left gives capacity 40, and a negative count gives 0 and
                // the loop reads nothing.
                b.capabilities = new HashSet<>(Math.max(0, Math.min(size, bb.remaining())));
                for (int i = 0; i < size; i++) {
                    b.capabilities.add(readString(bb));
                }
            } else {
                // The shared basicCapabilities set is returned as it is, so callers get that same
                // set object.
                b.capabilities = Capabilities.basicCapabilities;
            }
            parsed = b;
        }
    }
}
