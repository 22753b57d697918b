/*
 * Starts the licence manager with no stored licence and records every listener callback. Exactly
 * one invalid report is expected, with no valid or lost event. It then checks that the manager
 * still reports itself unlicensed, and that its summary and licence text show an empty user and a
 * dash for the expiry. The static block must run before LicenseManager is first used, and stop
 * runs in finally so the manager does not keep running.
 */
package se.zalvivex.booster.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The booster's licence gate on a machine with no licence: the Java preference stores and the home
 * directory are pointed at an empty temporary folder before LicenseManager is first loaded.
 */
class LicenseGateNoLicenseTest {

    static {
        LicenseTestSandbox.redirectPreferencesAndHome();
    }

    @Test
    @Timeout(30)
    void startWithoutLicenseReportsInvalidAndStaysUnlicensed() {
        // Copy-on-write lists, since a callback may come from a thread other than the test's.
        List<String> invalid = new CopyOnWriteArrayList<>();
        List<String> other = new CopyOnWriteArrayList<>();
        // Checked before start, so the unlicensed state is shown not to depend on start having
        // run.
        assertFalse(LicenseManager.isLicensed());
        try {
            LicenseManager.start(new LicenseManager.LicenseStatusListener.LicenseStatusAdapter() {
                @Override
                public void onInvalid(String message) {
                    invalid.add(message);
                }

                @Override
                public void onValid() {
                    other.add("valid");
                }

                @Override
                public void onLost(String message) {
                    other.add("lost " + message);
                }
            });

            // Asserted right after start returns with no wait, so the invalid callback must
            // already have fired by then.
            assertEquals(List.of("No license is configured yet"), invalid);
            assertTrue(other.isEmpty(), other.toString());
            assertFalse(LicenseManager.isLicensed());
            // Matches only the tail: an empty user name leaves "licensed to ." with nothing before
            // the full stop.
            assertTrue(LicenseManager.describe().endsWith(", licensed to . Expires at -"), LicenseManager.describe());
            assertEquals("User: \nExpiration date: -\nLicense lost!\n"
                    + "New connections will not be accepted, and the Booster core may not be started.",
                    LicenseManager.getLicenseText());
        } finally {
            LicenseManager.stop();
        }
    }
}
