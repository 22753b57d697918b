/*
 * Labels the single endpoint type 97 and the two message codes 2013 and 2014 of this protocol;
 * everything else falls back to Unknown type or Other(code).
 */
package se.zalvivex.booster.decoder;

import se.zalvivex.booster.EndpointMessage;

public class ProtocolDecoderBoosterObsolete implements ProtocolDecoder {

    @Override
    public String getTypeName(int endpointType) {
        switch (endpointType) {
            case 97: return "Booster Mgmt";
            default: return "Unknown type";
        }
    }

    @Override
    public String decode(EndpointMessage message) {
        // Return messages short-circuit to <return> whatever their code.
        if (message.isReturnMessage()) return "<return>";
        short messageCode = message.getMessageCode();
        switch (messageCode) {
            case 2013: return "Request Booster Info";
            case 2014: return "Provide Booster Info";
            default: return "Other(" + messageCode + ")";
        }
    }
}
