/*
 * Message whose payload is a single name string; the constructor sizes it with sizeOf and writes
 * it, and getName reads it back from the payload start.
 */
package se.zalvivex.booster.impl.message;

import se.zalvivex.booster.NodeMsg;
import se.zalvivex.booster.impl.Connection;

public class SetNameMsg extends NodeMsg {

    public SetNameMsg(String name) {
        super((short) 2002, sizeOf(name));
        writeString(name, payloadBuffer());
    }

    public SetNameMsg(byte bytes[], Connection c) {
        super(bytes, c);
    }

    public String getName() {
        return readString(payloadBuffer());
    }
}
