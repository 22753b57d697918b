/*
 * Labels WebView protocol traffic generically. Any type becomes 'WebView <type>', return messages
 * become '<return>', and every other message becomes 'Other(code)', since no code has its own
 * name.
 */
package se.zalvivex.booster.decoder;

import se.zalvivex.booster.EndpointMessage;

public class ProtocolDecoderWebView implements ProtocolDecoder {

    @Override
    public String getTypeName(int type) {
        return "WebView " + type;
    }

    @Override
    public String decode(EndpointMessage m) {
        if (m.isReturnMessage())
            return "<return>";
        short messageCode = m.getMessageCode();
        switch (messageCode) {
        default:
            return "Other(" + messageCode + ")";
        }
    }

}
