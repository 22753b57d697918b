/*
 * Message carrying an int, two strings and a byte array, written in that order; each getter starts
 * at the payload start and reads past the earlier fields to reach its own.
 */
package se.zalvivex.booster.impl.message;

import java.nio.ByteBuffer;

import se.zalvivex.booster.NodeMsg;
import se.zalvivex.booster.impl.Connection;

public class NamedBlobMsg extends NodeMsg {

    public NamedBlobMsg(int index, String group, String name, byte array[]) {
        super((short) 2013, payloadSize(index, group, name, array));
        ByteBuffer buf = payloadBuffer();
        writeInt(index, buf);
        writeString(group, buf);
        writeString(name, buf);
        writeBuf(array, buf);
    }

    public NamedBlobMsg(byte bytes[], Connection c) {
        super(bytes, c);
    }

    private static int payloadSize(int index, String group, String name, byte array[]) {
        int size = 0;
        size += sizeOf(index);
        size += sizeOf(group);
        size += sizeOf(name);
        size += sizeOf(array);
        return size;
    }

    /**
     * Returns the leading int, which the constructor fills from index.
     */
    public int getSize() {
        ByteBuffer buf = payloadBuffer();
        return readInt(buf);
    }

    /**
     * Returns the group string, the first one written.
     */
    public String getFirstString() {
        ByteBuffer buf = payloadBuffer();
        readInt(buf);
        return readString(buf);
    }

    /**
     * Returns the name string, after skipping the int and the group.
     */
    public String getSecondString() {
        ByteBuffer buf = payloadBuffer();
        readInt(buf);
        readString(buf);
        return readString(buf);
    }

    /**
     * Returns the array written by writeBuf, after skipping the int and both strings.
     */
    public byte[] getData() {
        ByteBuffer buf = payloadBuffer();
        readInt(buf);
        readString(buf);
        readString(buf);
        return readBuf(buf);
    }
}
