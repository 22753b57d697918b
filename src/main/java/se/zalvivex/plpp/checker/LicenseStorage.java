/*
 * Persists a license key: reading yields decoded info plus the key, and either call may fail on
 * I/O or decoding.
 */
package se.zalvivex.plpp.checker;

import java.io.IOException;

import se.zalvivex.license.exceptions.DecodeException;

public interface LicenseStorage {
    LicenseInfoAndKey readLicense() throws IOException, DecodeException;

    void writeLicense(String licenseKey) throws IOException, DecodeException;
}
