/*
 * Reports hardware-key licensing as unavailable: isSupported returns false and checkUnsupported
 * returns a failed result with an error message.
 */
package se.zalvivex.plpp.dongle;

import se.zalvivex.plpp.Message;
import se.zalvivex.plpp.checker.LicenseResult;

public class Dongle {
    public LicenseResult checkUnsupported() {
        return new LicenseResult(false, Message.error("Initech licensing not supported"));
    }

    public static boolean isSupported() {
        return false;
    }
}
