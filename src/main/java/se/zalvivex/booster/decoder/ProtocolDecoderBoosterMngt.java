/*
 * Turns management-protocol endpoint type numbers and message codes into readable labels for the
 * ProtocolDecoder interface. Neither method keeps state, so the same input always gives the same
 * label. decode checks the message's return flag before it looks at the code, and it needs nothing
 * else from the message.
 */
package se.zalvivex.booster.decoder;

import se.zalvivex.baseprotocol.BaseProtocol;
import se.zalvivex.booster.EndpointMessage;
import se.zalvivex.boostermanagement.BoosterManagementProtocol;

/**
 * Names management messages for display. A return message shows as "<return>" whatever its code.
 */
public class ProtocolDecoderBoosterMngt implements ProtocolDecoder {

    @Override
    public String getTypeName(int type) {
        // Type numbers not listed here show as "Unknown type" rather than failing.
        switch (type) {

            case BoosterManagementProtocol.ENDPOINT_TYPE_BOOSTER:
                return "Booster Mgmt";

            case BoosterManagementProtocol.ENDPOINT_TYPE_CLIENT:
                return "Booster Mgmt Client";

            default:
                return "Unknown type";
        }
    }

    /**
     * A null message would fail on the first call to isReturnMessage, since there is no null
     * check.
     */
    @Override
    public String decode(EndpointMessage m) {
        if (m.isReturnMessage())
            return "<return>";
        short messageCode = m.getMessageCode();
        switch (messageCode) {
            // Shared base-protocol codes sit in the same switch as the management codes. Java
            // requires each constant case label in a switch to be distinct, so these values cannot
            // overlap, or the class would not compile.
            case BaseProtocol.HELLO:
                return "Hello";
            case BaseProtocol.HELLO_RESPONSE:
                return "Hello Response";
            case BaseProtocol.ERROR:
                return "Error";
            case BoosterManagementProtocol.REQUEST_BOOSTER_NETWORK:
                return "Request Booster Network";
            case BoosterManagementProtocol.REPORT_BOOSTER_NETWORK:
                return "Report Booster Network";
            case BoosterManagementProtocol.REQUEST_BOOSTER_DYNAMIC:
                return "Request Booster Dynamic";
            case BoosterManagementProtocol.REPORT_BOOSTER_DYNAMIC:
                return "Report Booster Dynamic";
            case BoosterManagementProtocol.REQUEST_EVENTS:
                return "Request Events";
            case BoosterManagementProtocol.REPORT_EVENTS:
                return "Report Events";
            case BoosterManagementProtocol.REQUEST_ENDPOINTS:
                return "Request Endpoints";
            case BoosterManagementProtocol.REPORT_ENDPOINTS:
                return "Report Endpoints";
            // Unlisted codes are shown by number, e.g. code 12 gives "Other(12)".
            default:
                return "Other(" + messageCode + ")";
        }
    }

}
