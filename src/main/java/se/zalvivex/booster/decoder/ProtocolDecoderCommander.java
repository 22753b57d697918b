/*
 * Produces display labels for commander-protocol messages and endpoint types. decode checks the
 * return flag first, so a return message is '<return>' whatever its code. Otherwise codes 1–3, 10
 * and 11 map to names, and any other code becomes e.g. 'Other(7)'. getTypeName names types 1 and
 * 2.
 */
package se.zalvivex.booster.decoder;

import se.zalvivex.booster.EndpointMessage;

public class ProtocolDecoderCommander implements ProtocolDecoder {

    @Override
    public String getTypeName(int type) {
        switch (type) {

            case 1:
                return "Commander";

            case 2:
                return "Commander Agent";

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
                return "Wrapped XML-RPC Request";
            case 11:
                return "Wrapped XML-RPC Response";
            default:
                return "Other(" + messageCode + ")";
        }
    }

}
