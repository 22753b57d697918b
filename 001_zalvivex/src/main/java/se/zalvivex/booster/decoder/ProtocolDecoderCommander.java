/*
 * Maps the Commander protocol's endpoint types 1 and 2 and its message codes to display labels.
 * Return messages and unknown codes get the same fallback texts as in the management decoder.
 */
package se.zalvivex.booster.decoder;

import se.zalvivex.booster.EndpointMessage;

public class ProtocolDecoderCommander implements ProtocolDecoder {

    @Override
    public String getTypeName(int endpointType) {
        switch (endpointType) {
            case 1: return "Commander";
            case 2: return "Commander Agent";
            default: return "Unknown type";
        }
    }

    @Override
    public String decode(EndpointMessage message) {
        // Checked first, so a return message is never matched against the codes below.
        if (message.isReturnMessage()) return "<return>";
        short messageCode = message.getMessageCode();
        switch (messageCode) {
            case 1: return "Hello";
            case 2: return "Hello Response";
            case 3: return "Error";
            case 10: return "Wrapped XML-RPC Request";
            case 11: return "Wrapped XML-RPC Response";
            // An unlisted code such as 12 is shown as Other(12).
            default: return "Other(" + messageCode + ")";
        }
    }
}
