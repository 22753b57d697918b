/*
 * Holds the decoded fields of one license. All fields except validLatestStartDate are final and
 * set once in the constructor.
 */
package se.zalvivex.license;

import java.io.Serializable;
import java.util.Date;

public class LicenseInfo implements Serializable {
    public final String user;
    public final int product;
    public final int features;
    public final short numberOfFederates;
    public final long hardwareId;
    public final Date date;
    public final short floatingLicenses;
    /**
     * This is the only mutable field, and it starts as true.
     */
    public boolean validLatestStartDate = true;

    public LicenseInfo(String user, int product, int features, short numberOfFederates, long hardwareId, Date date, short floatingLicenses) {
        this.user = user;
        this.product = product;
        this.features = features;
        this.numberOfFederates = numberOfFederates;
        this.hardwareId = hardwareId;
        this.date = date;
        this.floatingLicenses = floatingLicenses;
    }

    public boolean isExpired() {
        // decodeLicense maps a stored day value of 1 to Date(0), so such a license never expires.
        // Any other date counts as expired once the current time is past it.
        if (date.getTime() == 0) {
            // non expiring!
            return false;
        }
        Date today = new Date();
        return today.after(date);
    }
}
