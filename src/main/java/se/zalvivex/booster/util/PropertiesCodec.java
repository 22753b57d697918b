/*
 * Serializes Properties as a four-byte entry count followed by key and value strings in
 * ByteCodec's length-prefixed form. encode sizes the buffer by walking the keys once through
 * encodedSize, then writes them in a second walk. decode reads the count and then that many key
 * and value pairs.
 */
package se.zalvivex.booster.util;

import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.Properties;

public class PropertiesCodec {

    public static byte[] encode(Properties props) {
        // The exact size means buffer.array() returns no trailing padding; for {a=bc} it is 4 +
        // (4+1) + (4+2) = 15 bytes.
        ByteBuffer buffer = ByteBuffer.allocate(encodedSize(props));

        buffer.putInt(props.size());
        for (Iterator iterator = props.keySet().iterator(); iterator.hasNext(); ) {
            String key = (String) iterator.next();
            String value = props.getProperty(key);
            ByteCodec.writeString(key, buffer);
            ByteCodec.writeString(value, buffer);
        }
        return buffer.array();
    }

    private static int encodedSize(Properties props) {
        int total = 0;
        total += 4; // int containing number of properties
        for (Iterator iterator = props.keySet().iterator(); iterator.hasNext(); ) {
            String key = (String) iterator.next();
            String value = props.getProperty(key);
            total += ByteCodec.encodedLength(key);
            total += ByteCodec.encodedLength(value);
        }
        return total;
    }

    public static Properties decode(byte[] bytes) {
        ByteBuffer buffer = ByteBuffer.wrap(bytes);

        // Truncated input throws BufferUnderflowException from getInt or readString.
        int numProps = buffer.getInt();
        Properties p = new Properties();
        for (int i = 0; i < numProps; ++i) {
            String key = ByteCodec.readString(buffer);
            String value = ByteCodec.readString(buffer);
            p.setProperty(key, value);
        }
        return p;
    }

}
