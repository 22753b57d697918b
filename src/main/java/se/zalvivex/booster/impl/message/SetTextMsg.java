/*
 * Message whose only payload is one text string. The constructor sizes and writes it, and getText
 * decodes it from the start of the payload on each call.
 */
package se.zalvivex.booster.impl.message;

import se.zalvivex.booster.NodeMsg;
import se.zalvivex.booster.impl.Connection;

public class SetTextMsg extends NodeMsg {

    public SetTextMsg(String text) {
        super((short) 2001, sizeOf(text));
        writeString(text, payloadBuffer());
    }

    public SetTextMsg(byte bytes[], Connection c) {
        super(bytes, c);
    }

    public String getText() {
        return readString(payloadBuffer());
    }
}
