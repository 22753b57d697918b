/*
 * Produces a LicenseRecord from a default record and the allowed editions.
 */
package se.zalvivex.plpp.storage;

public interface SettingsResolver {
  LicenseRecord resolve(LicenseRecord defaultSettings, String[] validEditions);
}
