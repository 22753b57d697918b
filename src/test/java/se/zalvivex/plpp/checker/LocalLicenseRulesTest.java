/*
 * Builds a StoreLicenseChecker over an in-memory storage that returns one fixed record and never
 * writes. It also uses a dongle from the dongle factory and 7000 as the only allowed product.
 * Loading an expired record, or one for product 7001, must give an invalid result with a matching
 * message. A made-up key must neither validate nor install, and it must leave no licence info
 * behind.
 */
package se.zalvivex.plpp.checker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Date;

import org.junit.jupiter.api.Test;

import se.zalvivex.license.LicenseCodec;

/**
 * The rules a stored licence must pass before any hardware check: it decodes, names an allowed
 * product and has not expired. No valid key is used; the records below are refused.
 */
class LocalLicenseRulesTest {

    /**
     * Milliseconds in a day: 24 × 3600 × 1000 = 86,400,000. The 24L keeps the product in long.
     */
    private static final long DAY = 24L * 3600 * 1000;

    private static StoreLicenseChecker checkerReading(LicenseInfoAndKey stored) {
        LicenseStorage storage = new LicenseStorage() {
            @Override
            public LicenseInfoAndKey readLicense() {
                return stored;
            }

            @Override
            public void writeLicense(String licenseKey) {
            }
        };
        // The storage, the dongle and the allowed products are fixed here, so each test varies
        // only the stored record.
        return new StoreLicenseChecker(storage,
                se.zalvivex.plpp.dongle.LicenseChecker.DongleFactory.createDongle(128, 256, 1024),
                new int[] {7000}, LicenseCodec.createDefault());
    }

    @Test
    void expiredOrForeignRecordIsRefused() {
        // The expiry is one day in the past, and the product 7000 is allowed, so only the date can
        // refuse it.
        StoreLicenseChecker expired = checkerReading(new LicenseInfoAndKey("user", 7000, 0, (short) 1, 0L,
                new Date(System.currentTimeMillis() - DAY), (short) 0, "key"));
        expired.loadLicense();
        LicenseResult result = expired.getResult();
        assertFalse(result.valid);
        assertEquals("Local license has expired", result.message.text);

        StoreLicenseChecker foreign = checkerReading(new LicenseInfoAndKey("user", 7001, 0, (short) 1, 0L,
                new Date(0), (short) 0, "key"));
        foreign.loadLicense();
        result = foreign.getResult();
        assertFalse(result.valid);
        assertEquals("Local license is not valid", result.message.text);
    }

    @Test
    void madeUpKeyIsNeitherAcceptedNorInstalled() {
        // The storage holds nothing, so no licence info can come from it.
        StoreLicenseChecker checker = checkerReading(null);
        assertFalse(checker.validateLicense("ABCD-EFGH-IJKL-MNOP"));
        assertFalse(checker.installLicense("ABCD-EFGH-IJKL-MNOP"));
        assertNull(checker.getLicenseInfo());
    }
}
