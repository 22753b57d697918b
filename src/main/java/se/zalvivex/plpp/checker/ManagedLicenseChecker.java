/*
 * Adds explicit loading from storage and decode-only key validation to LicenseChecker.
 */
package se.zalvivex.plpp.checker;

public interface ManagedLicenseChecker extends LicenseChecker {
    void loadLicense();

    boolean validateLicense(String value);
}
