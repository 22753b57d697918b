/*
 * Keeps one eagerly created instance whose constructor fills a map from protocol type code to
 * decoder. The map is filled only there, so getDecoder looks up a fixed set of five registrations.
 */
package se.zalvivex.booster.decoder;

import java.util.HashMap;
import java.util.Map;

/**
 * Finds the decoder of an endpoint protocol by its code; null for a protocol it does not know.
 */
public class ProtocolDecoderManager {
    /**
     * Created during class initialization, so the registration in the constructor runs once.
     */
    private static final ProtocolDecoderManager instance = new ProtocolDecoderManager();

    private final Map<Integer, ProtocolDecoder> decoders = new HashMap<Integer, ProtocolDecoder>();

    private ProtocolDecoderManager() {
        // If two protocols ever shared a type code, the later put would replace the earlier
        // decoder in the HashMap.
        decoders.put((int) Protocol.OBSOLETE_BOOSTER_PROTOCOL.getType(), new ProtocolDecoderBoosterObsolete());
        decoders.put((int) Protocol.RTI_PROTOCOL.getType(), new ProtocolDecoderRti());
        decoders.put((int) Protocol.BOOSTER_PROTOCOL.getType(), new ProtocolDecoderBoosterMngt());
        decoders.put((int) Protocol.COMMANDER_PROTOCOL.getType(), new ProtocolDecoderCommander());
        decoders.put((int) Protocol.WEBVIEW_PROTOCOL.getType(), new ProtocolDecoderWebView());
    }

    public static ProtocolDecoderManager getInstance() {
        return instance;
    }

    public ProtocolDecoder getDecoder(int protocol) {
        return decoders.get(protocol);
    }
}
