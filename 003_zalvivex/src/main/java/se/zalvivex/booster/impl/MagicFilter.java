package se.zalvivex.booster.impl;

import se.zalvivex.booster.NodeMsg;

/**
 * Passes only messages carrying the expected magic number.
 */
public final class MagicFilter implements MessageFilter {

    @Override
    public final NodeMsg filter(NodeMsg msg) {
        // Any value other than NodeMsg.MAGIC_INT returns null, which makes the transport drop the
        // datagram.
        switch (msg.getMagicAsInt()) {
        case NodeMsg.MAGIC_INT:
            return msg;
        default:
            return null;
        }
    }
}
