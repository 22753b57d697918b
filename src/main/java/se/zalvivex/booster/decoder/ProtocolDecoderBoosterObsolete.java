/*
 * Turns messages of the obsolete booster protocol into display labels. Return messages become
 * '<return>', codes 2013 and 2014 get names, and any other code shows as 'Other(code)'.
 * getTypeName names only type 97.
 */
package se.zalvivex.booster.decoder;

import se.zalvivex.booster.EndpointMessage;

public class ProtocolDecoderBoosterObsolete implements ProtocolDecoder {

    @Override
    public String getTypeName(int type) {
        switch (type) {

            case 97:
                return "Booster Mgmt";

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
            case 2013:
                return "Request Booster Info";
            case 2014:
                return "Provide Booster Info";
            default:
                return "Other(" + messageCode + ")";
        }
    }

}
