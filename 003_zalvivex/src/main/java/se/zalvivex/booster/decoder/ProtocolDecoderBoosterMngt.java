package se.zalvivex.booster.decoder;

import se.zalvivex.booster.EndpointMessage;

/**
 * Names management messages for display. A return message shows as "<return>" whatever its code.
 */
public class ProtocolDecoderBoosterMngt implements ProtocolDecoder {

    @Override
    public String getTypeName(int type) {
        // Type numbers not listed here show as "Unknown type" rather than failing.
        switch (type) {

            case 1:
                return "Booster Mgmt";

            case 2:
                return "Booster Mgmt Client";

            default:
                return "Unknown type";
        }
    }

    @Override
    public String decode(EndpointMessage m) {
        if (m.isReturnMessage())
            return "<return>";
        short messageCode = m.getMessageCode();
        switch (messageCode) {
            case 1:
                return "Hello";
            case 2:
                return "Hello Response";
            case 3:
                return "Error";
            case 10:
                return "Request Booster Network";
            case 11:
                return "Report Booster Network";
            case 20:
                return "Request Booster Dynamic";
            case 21:
                return "Report Booster Dynamic";
            case 30:
                return "Request Events";
            case 31:
                return "Report Events";
            case 40:
                return "Request Endpoints";
            case 41:
                return "Report Endpoints";
            // Unlisted codes are shown by number, e.g. code 12 gives "Other(12)".
            default:
                return "Other(" + messageCode + ")";
        }
    }

}
