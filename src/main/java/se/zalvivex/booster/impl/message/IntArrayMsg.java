/*
 * Message holding an int array as a count followed by that many ints; the first getValues call
 * decodes the payload and later calls reuse the result.
 */
package se.zalvivex.booster.impl.message;

import java.nio.ByteBuffer;

import se.zalvivex.booster.NodeMsg;
import se.zalvivex.booster.impl.Connection;

/**
 * A message that contains an array of integers.
 */
public class IntArrayMsg extends NodeMsg {

    private int[] values;
    private boolean decoded = false;

    public IntArrayMsg(int[] values) {
        super((short) 2007, payloadSize(values));
        ByteBuffer buf = payloadBuffer();
        buf.putInt(values.length);
        for (int v : values) {
            writeInt(v, buf);
        }
    }

    public IntArrayMsg(byte bytes[], Connection c) {
        super(bytes, c);
    }

    private static int payloadSize(int values[]) {
        int size = 0;
        size += 4; // count
        size += values.length * 4;
        return size;
    }

    private void decode() {
        if (!decoded) {
            ByteBuffer buf = payloadBuffer();
            int length = buf.getInt();
            // Each value needs four bytes, so with 12 bytes left after the count the largest
            // accepted length is 3; a negative count is rejected too.
            if (length < 0 || length > buf.remaining() / 4) {
                throw new IllegalArgumentException("Invalid array length: " + length);
            }
            values = new int[length];
            for (int i = 0; i < length; ++i) {
                values[i] = readInt(buf);
            }
            decoded = true;
        }
    }

    /**
     * Returns the cached array itself, so changes a caller makes show up in later calls.
     */
    public int[] getValues() {
        decode();
        return values;
    }
}
