/*
 * Message with no payload fields: the constructor asks for a zero-size payload and no getter reads
 * it.
 */
package se.zalvivex.booster.impl.message;

import se.zalvivex.booster.NodeMsg;
import se.zalvivex.booster.impl.Connection;

public class PingMsg extends NodeMsg {

    public PingMsg() {
        super((short) 2011, 0);
    }

    public PingMsg(byte bytes[], Connection c) {
        super(bytes, c);
    }

    @Override
    public String toString() {
        return "PingMsg{" +
                '}';
    }
}
