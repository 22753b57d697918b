/*
 * Interface for a license check from key info to a result, with a factory building a
 * FeatureLicenseChecker from three ids.
 */
package se.zalvivex.plpp.dongle;

import se.zalvivex.plpp.checker.LicenseInfoAndKey;
import se.zalvivex.plpp.checker.LicenseResult;

public interface LicenseChecker {
    LicenseResult check(LicenseInfoAndKey licenseInfoAndKey);

    class DongleFactory {
        public static LicenseChecker createDongle(int serverId, int hardwareId, int productId) {
            return new FeatureLicenseChecker(serverId, hardwareId, productId);
        }
    }
}
