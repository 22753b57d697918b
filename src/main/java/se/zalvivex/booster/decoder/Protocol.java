/*
 * Enumerates the protocol kinds with their numeric type codes, which are stored and returned as
 * short values.
 */
package se.zalvivex.booster.decoder;

enum Protocol {
    OBSOLETE_BOOSTER_PROTOCOL(1),
    RTI_PROTOCOL(2),
    BOOSTER_PROTOCOL(3),
    COMMANDER_PROTOCOL(4),
    WEBVIEW_PROTOCOL(104);

    private final short _type;

    private Protocol(int type) {
        _type = (short) type;
    }

    public final short getType() {
        return _type;
    }
}
