/*
 * Defines a NodeMsg subclass with no fields, built only through its no-argument constructor.
 */
package se.zalvivex.booster.impl.message;

import se.zalvivex.booster.NodeMsg;

public class FeatureMsg  extends NodeMsg {

    public FeatureMsg() {
        // Code 2009 with a zero-length payload.
        super((short) 2009, payloadSize());
    }

    private static int payloadSize() {
        return 0;
    }
}
