/*
 * Base wire message: a byte array starting with a 14-byte header (magic, size with a reliability
 * flag, sequence number and message code), followed by a payload. A message is built either by
 * allocating a new array and writing the header, or by wrapping a received array together with its
 * source connection. Static helpers give subclasses a length-prefixed format on a ByteBuffer for
 * strings, byte arrays, ints and longs. Matching sizeOf methods must agree with the writers, and
 * endpoint records are read, written and sized on top of these helpers.
 */
package se.zalvivex.booster;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Arrays;

import se.zalvivex.booster.impl.Connection;
import se.zalvivex.booster.impl.EndpointInfoImpl;
import se.zalvivex.booster.types.EndpointAddress;
import se.zalvivex.booster.types.VNodeAddress;
import se.zalvivex.booster.util.ByteCodec;

public class NodeMsg {

    public static final byte[] MAGIC = new byte[]{'B', 'S', 'T', 'R'};
    public static final int MAGIC_INT = ByteCodec.readInt(MAGIC);
    /**
     * Header layout: magic at bytes 0-3, size and flags at 4-7, sequence number at 8-11, message
     * code at 12-13.
     */
    public static final int NODE_HEADER_SIZE = 14;

    protected final byte[] data;
    /**
     * Total byte count including the header. For a sent message it is the size argument plus the
     * header; for a received one it is the array length.
     */
    protected final int length;
    /**
     * Connection a received message arrived on; null for locally built messages until setSource is
     * called.
     */
    private Connection source;

    protected NodeMsg(final short type, final int size) {
        this(type, size, Transport.RELIABLE);
    }

    protected NodeMsg(final short type, final int size, final Transport transport) {
        this.length = NODE_HEADER_SIZE + size;
        this.data = buildHeader(type, this.length, transport);
    }

    private static byte[] buildHeader(final short type, final int size, final Transport transport) {
        final byte[] nodeData = new byte[size];
        System.arraycopy(MAGIC, 0, nodeData, 0, 4);

        // The low 24 bits hold the total length and bit 24 the reliable flag, so a 44-byte
        // reliable message stores 0x0100002C. Sequence bytes 8-11 stay zero until setMessageSeq
        // writes them.
        final int sizeAndFlags = size | ((transport == Transport.RELIABLE) ? 0x01000000 : 0x00000000);
        ByteCodec.writeInt(nodeData, 4, sizeAndFlags);
        ByteCodec.writeShort(nodeData, 12, type);
        return nodeData;
    }

    public NodeMsg(byte[] data, Connection source) {
        // Wraps the received array without copying, so later changes to that array show through
        // this message.
        this.data = data;
        this.length = data.length;
        this.source = source;
    }

    /**
     * @return the offset of the payload
     */
    public final int getNodeMsgPayloadOffset() {
        return NODE_HEADER_SIZE;
    }

    protected final ByteBuffer payloadBuffer() {
        final int offset = getNodeMsgPayloadOffset();
        return ByteBuffer.wrap(data, offset, (this.length - offset));
    }

    /**
     * The name the 003 message classes read and write their payload by.
     */
    protected final ByteBuffer getPayloadBuffer() {
        return payloadBuffer();
    }

    public final byte[] toByteArray() {
        // Copies only the first length bytes; unlike getBuffer, the result is independent of this
        // message.
        final byte[] out = new byte[length];
        System.arraycopy(data, 0, out, 0, out.length);
        return out;
    }

    /**
     * Returns the underlying data-buffer for the full message to facilitate
     * speedy sending over e.g. UDP sockets or buffer dumps.
     */
    public final byte[] getBuffer() {
        return this.data;
    }

    /**
     * Get the magic code of this message
     *
     * @return a four byte array
     */
    public byte[] getMagic() {
        return new byte[]{data[0], data[1], data[2], data[3]};
    }

    public int getMagicAsInt() {
        return ByteCodec.readInt(data, 0);
    }

    /**
     * Get the type of this message
     *
     * @return two bytes converted to a short
     */
    public short getMessageCode() {
        return getMessageCode(data);
    }

    public static short getMessageCode(final byte[] data) {
        return ByteCodec.readShort(data, 12);
    }

    public int getMessageSize() {
        return getMessageSize(data);
    }

    public static int getMessageSize(final byte[] data) {
        // Strips the flag byte, which caps expressible sizes at 16,777,215 bytes.
        return ByteCodec.readInt(data, 4) & 0x00ffffff;
    }

    public int getMessageSeq() {
        return getMessageSeq(data);
    }

    public void setMessageSeq(int seq) {
        // Writes straight into the shared buffer, so the change is visible to anyone holding
        // getBuffer().
        ByteCodec.writeInt(this.data, 8, seq);
    }

    public static int getMessageSeq(final byte[] data) {
        return ByteCodec.readInt(data, 8);
    }

    public static void setMessageSeq(final byte[] data, int seq) {
        ByteCodec.writeInt(data, 8, seq);
    }

    public boolean isReliable() {
        return (ByteCodec.readInt(data, 4) & 0x01000000) != 0;
    }

    public Connection getSource() {
        return source;
    }

    public void setSource(Connection source) {
        this.source = source;
    }

    // "bytecodec" helpers...!

    public static void writeString(final String s, final ByteBuffer buffer) {
        // Encodes a 4-byte length followed by the bytes from getBytes() in the platform default
        // charset. Null is written as length -1 with no bytes, and sizeOf(String) and readString
        // follow the same rules.
        if (s != null) {
            final byte[] b = s.getBytes();
            buffer.putInt(b.length);
            buffer.put(b);
        }
        else {
            buffer.putInt(-1);
        }
    }

    public static void writeBuf(final byte[] buf, final ByteBuffer buffer) {
        if (buf != null) {
            buffer.putInt(buf.length);
            buffer.put(buf);
        }
        else {
            buffer.putInt(-1);
        }
    }

    public static String readString(final ByteBuffer buffer) {
        final int len = buffer.getInt();
        // -1 restores null; any other length is checked by checkLength before the array is
        // allocated.
        if (len != -1) {
            checkLength(len, buffer);
            final byte[] b = new byte[len];
            buffer.get(b);
            return new String(b);
        }
        return null;
    }

    public static byte[] readBuf(final ByteBuffer buffer) {
        final int len = buffer.getInt();
        if (len != -1) {
            checkLength(len, buffer);
            final byte[] b = new byte[len];
            buffer.get(b);
            return b;
        }
        return null;
    }

    private static void checkLength(final int len, final ByteBuffer buffer) {
        // Rejects negative lengths and lengths larger than what remains. For example, a prefix of
        // 5 with 3 bytes remaining throws BufferUnderflowException before any allocation.
        if (len < 0 || len > buffer.remaining()) {
            throw new BufferUnderflowException();
        }
    }

    public static int sizeOf(final int i) {
        // Every int field takes 4 bytes; the argument only selects the overload.
        return 4;
    }

    public static int sizeOf(final String str) {
        int size = 4;
        // Null costs only the 4-byte prefix, matching the -1 that writeString writes.
        size += ((str != null) ? str.getBytes().length : 0);
        return size;
    }

    public static int sizeOf(final byte[] buf) {
        int size = 4;
        size += ((buf != null) ? buf.length : 0);
        return size;
    }

    protected static void writeInt(final int val, final ByteBuffer buf) {
        buf.putInt(val);
    }

    protected static int readInt(final ByteBuffer buf) {
        return buf.getInt();
    }

    protected static void writeLong(final long val, final ByteBuffer buf) {
        buf.putLong(val);
    }

    protected static long readLong(final ByteBuffer buf) {
        return buf.getLong();
    }

    protected static int sizeOfEndpoint(EndpointInfoImpl endpoint) {
        // Must match writeEndpoint field for field. With all strings and properties null it totals
        // 40 bytes: ten 4-byte slots, the last one for the trailing int.
        int size = 0;
        size += sizeOf(endpoint.getType());
        size += sizeOf(endpoint.getProtocol());
        size += sizeOf(endpoint.getNickname());
        size += sizeOf(endpoint.getGuid());
        size += sizeOf(endpoint.getAddress().getHost());
        size += sizeOf(endpoint.getAddress().getPort());
        size += sizeOf(endpoint.getId());
        size += sizeOf(endpoint.getDescription());
        size += sizeOf(endpoint.getPropertyBytes());
        size += 4;
        return size;
    }

    protected static void writeEndpoint(EndpointInfoImpl endpoint, ByteBuffer buf) {
        writeInt(endpoint.getType(), buf);
        writeInt(endpoint.getProtocol(), buf);
        writeString(endpoint.getNickname(), buf);
        writeString(endpoint.getGuid(), buf);
        writeString(endpoint.getAddress().getHost(), buf);
        writeInt(endpoint.getAddress().getPort(), buf);
        writeInt(endpoint.getId(), buf);
        writeString(endpoint.getDescription(), buf);
        writeBuf(endpoint.getPropertyBytes(), buf);
        writeInt(1, buf);
    }

    protected static int sizeOfNodeInfo(EndpointInfoImpl endpoint) {
        return sizeOfEndpoint(endpoint);
    }

    protected static void writeNodeInfo(EndpointInfoImpl endpoint, ByteBuffer buf) {
        writeEndpoint(endpoint, buf);
    }

    protected static EndpointInfoImpl readNodeInfo(ByteBuffer buffer) {
        return readEndpoint(buffer);
    }

    protected static EndpointInfoImpl readEndpoint(ByteBuffer buffer) {
        // Reads in exactly the order writeEndpoint writes. The address is rebuilt from host and
        // port, then combined with the id.
        final int type = readInt(buffer);
        final int proto = readInt(buffer);
        final String nick = readString(buffer);
        final String guid = readString(buffer);
        final String host = readString(buffer);
        final int port = readInt(buffer);
        final int id = readInt(buffer);
        final String descr = readString(buffer);
        final byte[] properties = readBuf(buffer);
        // trailing flag written by writeEndpoint, not used
        readInt(buffer);
        final VNodeAddress vna = VNodeAddress.createVNodeAddress(host, port);
        final EndpointAddress addr = new EndpointAddress(vna, id);
        return new EndpointInfoImpl(type, proto, nick, guid, addr, descr, properties);
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final NodeMsg nodeMsg = (NodeMsg) o;

        // Equal only when of the same class and holding identical bytes; the source connection is
        // ignored, and hashCode uses the same fields.
        if (length != nodeMsg.length) return false;
        if (!Arrays.equals(data, nodeMsg.data)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = Arrays.hashCode(data);
        result = 31 * result + length;
        return result;
    }

    @Override
    public String toString() {
        // Reports the size stored in the header rather than the array length.
        return "NodeMsg(size=" + getMessageSize(data) + ", type=" + getMessageCode() + ")";
    }

}
