/*
 * Turns endpoint type numbers and message codes of the booster management protocol into readable
 * labels for display. The two methods are independent lookups with fixed fallbacks.
 */
package se.zalvivex.booster.decoder;

import se.zalvivex.booster.EndpointMessage;

public class ProtocolDecoderBoosterMngt implements ProtocolDecoder {

    @Override
    public String getTypeName(int endpointType) {
        // Only types 1 and 2 are named; any other number, including 0, gives Unknown type.
        switch (endpointType) {
            case 1: return "Booster Mgmt";
            case 2: return "Booster Mgmt Client";
            default: return "Unknown type";
        }
    }

    @Override
    public String decode(EndpointMessage message) {
        // Return messages are labeled before the code is read, so their code never affects the
        // result.
        if (message.isReturnMessage()) return "<return>";
        short messageCode = message.getMessageCode();
        switch (messageCode) {
            case 1: return "Hello";
            case 2: return "Hello Response";
            case 3: return "Error";
            case 10: return "Request Booster Network";
            case 11: return "Report Booster Network";
            case 20: return "Request Booster Dynamic";
            case 21: return "Report Booster Dynamic";
            case 30: return "Request Events";
            case 31: return "Report Events";
            case 40: return "Request Endpoints";
            case 41: return "Report Endpoints";
            // Unlisted codes keep their number in the label, so code 42 becomes Other(42).
            default: return "Other(" + messageCode + ")";
        }
    }
}
