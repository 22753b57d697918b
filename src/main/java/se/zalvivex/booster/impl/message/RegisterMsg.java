/*
 * Registration request message built the same way as the reply but with its own code. It writes
 * "20", the host, the port, the token, the realm and the tags with their count. The first getter
 * call decodes every field once into RegisterFields, and later calls reuse them.
 */
package se.zalvivex.booster.impl.message;

import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Set;

import se.zalvivex.booster.NodeMsg;
import se.zalvivex.booster.impl.Connection;
import se.zalvivex.booster.types.VNodeAddress;

public class RegisterMsg extends NodeMsg {

    /**
     * Cache of decoded fields; name receives the leading string, which the constructor writes as
     * "20".
     */
    private class RegisterFields{
        String name;
        VNodeAddress address;
        String token;
        String realm;
        Set<String> tags;
    }

    public RegisterMsg(VNodeAddress address, String token, String realm, Set<String> tags) {
        super((short) 1002, payloadSize("20", address, token, realm, tags));
        ByteBuffer buf = payloadBuffer();
        writeString("20", buf);
        writeString(address.getHost(), buf);
        writeInt(address.getPort(), buf);
        writeString(token, buf);
        writeString(realm, buf);
        writeInt(tags.size(), buf);
        for (String tag : tags ) {
            writeString(tag, buf);
        }
    }

    /**
     * Must count the same fields in the same order as the constructor writes them, since the
     * payload buffer is allocated from this total.
     */
    private static int payloadSize(String transportId, VNodeAddress address, String token, String realm, Set<String> tags) {
        int size = 0;
        size += sizeOf(transportId);
        size += sizeOf(address.getHost());
        size += sizeOf(address.getPort());
        size += sizeOf(token);
        size += sizeOf(realm);
        size += sizeOf(tags.size());
        for (String tag : tags) {
            size += sizeOf(tag);
        }
        return size;
    }

    public RegisterMsg(byte bytes[], Connection c) {
        super(bytes, c);
        assert getMessageCode() == 1002;
    }

    public String getName() {
        loadFields(); return fields.name;
    }

    public VNodeAddress getAddress() {
        loadFields(); return fields.address;
    }

    public String getToken() {
        loadFields(); return fields.token;
    }

    public String getRealm() {
        loadFields(); return fields.realm;
    }

    public Set<String> getTags() {
        loadFields(); return fields.tags;
    }


    private void loadFields() {
        if(fields == null ) {
            ByteBuffer buf = payloadBuffer();
            RegisterFields f = new RegisterFields();
            f.name = readString(buf);
            // Arguments are evaluated left to right, so the host is read before the port, in the
            // order they were written.
            f.address = VNodeAddress.createVNodeAddress(readString(buf), readInt(buf));
            f.token = readString(buf);
            f.realm = readString(buf);
            // A payload that stops after the realm has no tag count; its tags become
            // basicCapabilities.
            if(buf.remaining() != 0) {
                int nbrTags = readInt(buf);
                // Clamping the capacity to the remaining bytes keeps a negative or huge count from
                // failing or over-allocating before the reads.
                f.tags = new HashSet<String>(Math.max(0, Math.min(nbrTags, buf.remaining())));
                for(int i=0;i<nbrTags;i++)
                    f.tags.add(readString(buf));
            } else {
                f.tags = Capabilities.basicCapabilities;
            }
            fields = f;
        }
    }

    private RegisterFields fields;
}
