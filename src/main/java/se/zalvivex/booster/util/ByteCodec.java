/*
 * Converts between Java values and big-endian bytes, either at an offset in a byte array or
 * through a ByteBuffer. Strings are written as a four-byte length followed by their bytes in the
 * default charset, with -1 marking null. encodedLength gives exactly what writeString emits, so
 * callers can size a buffer first.
 */
package se.zalvivex.booster.util;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class ByteCodec
{
    public static int readInt(byte[] data)
    {
        return readInt(data, 0);
    }
    
    /**
     * Bytes are read big-endian, so 00 00 01 02 gives 258. Masking with 0xFF stops a negative byte
     * from sign-extending over the higher bits, and the array must hold index offset+3.
     */
    public static int readInt(byte[] data, int offset)
    {
        int result = 0;
        result += (data[offset + 0] & 0xFF) << 24;
        result += (data[offset + 1] & 0xFF) << 16;
        result += (data[offset + 2] & 0xFF) << 8;
        result += (data[offset + 3] & 0xFF) << 0;
        return result;
    }

    public static short readShort(byte[] data, int offset)
    {
        short result = 0;
        // The int sum is narrowed back to short, so bytes FF FE give 65534, which is stored as -2.
        result += (data[offset + 0] & 0xFF) << 8;
        result += (data[offset + 1] & 0xFF) << 0;
        return result;
    }

    public static void writeInt(byte[] bytes, int offset, int value)
    {
        bytes[offset + 0] = (byte) ((value >>> 24) & 0xFF);
        bytes[offset + 1] = (byte) ((value >>> 16) & 0xFF);
        bytes[offset + 2] = (byte) ((value >>> 8) & 0xFF);
        bytes[offset + 3] = (byte) ((value >>> 0) & 0xFF);
    }

    public static final void writeShort(byte[] bytes, int offset, short value)
    {
        // The byte cast keeps only the low eight bits, so sign bits from the arithmetic shift drop
        // out.
        bytes[offset + 0] = (byte) (value >> 8);
        bytes[offset + 1] = (byte) (value >> 0);
    }

    public static int encodedLength(String value)
    {
        return 4 + (value != null ? value.getBytes().length : 0);
    }

    public static String readString(ByteBuffer buffer)
    {
        String result;
        int length = buffer.getInt();
        if (length != -1)
        {
            // Any other negative length, or a length beyond the remaining bytes, is rejected
            // before allocating, so a corrupt prefix cannot force a huge array.
            if (length < 0 || length > buffer.remaining())
            {
                throw new BufferUnderflowException();
            }
            byte[] buf = new byte[length];
            buffer.get(buf);
            result = new String(buf);
        }
        else
        {
            result = null;
        }
        return result;
    }

    public static void writeString(String value, ByteBuffer buffer)
    {
        if (value != null)
        {
            byte[] bytes = value.getBytes();
            buffer.putInt(bytes.length);
            buffer.put(bytes);
        }
        else
        {
            buffer.putInt(-1);
        }
    }
}
