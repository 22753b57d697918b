package se.zalvivex.booster.decoder;

import se.zalvivex.booster.EndpointMessage;

/**
 * Names the endpoint types and messages of one endpoint protocol for display.
 */
public interface ProtocolDecoder {
    String getTypeName(int type);

    String decode(EndpointMessage message);
}
