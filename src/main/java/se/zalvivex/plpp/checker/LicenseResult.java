/*
 * Immutable pair of a validity flag and the message explaining it.
 */
package se.zalvivex.plpp.checker;

import se.zalvivex.plpp.Message;

public class LicenseResult {
    public final boolean valid;
    public final Message message;

    public LicenseResult(boolean valid, Message message) {
        this.valid = valid;
        this.message = message;
    }
}
