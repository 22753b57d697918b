/*
 * Pairs decoded license info with the exact key string it came from, so the key can be reused as a
 * host id or reinstalled. Expiry is overridden: a date of zero milliseconds means no expiry, and
 * otherwise the license is expired once the current time is after that date.
 */
package se.zalvivex.plpp.checker;

import java.util.Date;

import se.zalvivex.license.LicenseInfo;

public final class LicenseInfoAndKey extends LicenseInfo {
    public final String licenseKey;

    LicenseInfoAndKey(LicenseInfo info, String licenseKey) {
        this(info.user, info.product, info.features, info.numberOfFederates, info.hardwareId, info.date, info.floatingLicenses, licenseKey);
    }

    LicenseInfoAndKey(String user, int product, int features, short numberOfFederates, long hardwareId, Date date, short floatingLicenses, String licenseKey) {
        super(user, product, features, numberOfFederates, hardwareId, date, floatingLicenses);
        this.licenseKey = licenseKey;
    }

    @Override
    public boolean isExpired() {
        // check expiration date
        if (date.getTime() == 0L) {
            // no expiration date; always valid
        } else {
            // valid if current date <= expiration date

            Date curDate = new Date();
            // A current time equal to the date is still valid; one millisecond later the license
            // counts as expired.
            if (curDate.after(date)) {
                // expired
                return true;
            }
        }
        return false;
    }
}
