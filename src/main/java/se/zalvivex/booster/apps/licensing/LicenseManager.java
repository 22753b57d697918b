/*
 * Holds process-wide license state in static fields: a LicenseChecker for local keys and a
 * LicenseRecord for the license-server setting, kept in a ServerSettingsStore. initialize picks
 * one of three storage backends from flags on the util LicenseManager and must run first, since
 * every other method reads the fields it sets. A record whose isDefault is true counts as valid
 * whatever the local key. Saving a local key turns the server flag off; saving an address replaces
 * the record.
 */
package se.zalvivex.booster.apps.licensing;

import java.io.File;
import java.io.IOException;
import java.util.prefs.Preferences;

import se.zalvivex.plpp.checker.LicenseChecker;
import se.zalvivex.plpp.checker.LicenseChecker.LicenseCheckerFactory;
import se.zalvivex.plpp.checker.LicenseInfoAndKey;
import se.zalvivex.plpp.storage.LicenseRecord;
import se.zalvivex.plpp.storage.ServerSettingsStore;
import se.zalvivex.plpp.storage.SettingsBundle;

public class LicenseManager
{
    private static LicenseChecker licenseChecker;
    private static LicenseRecord currentRecord;
    private static ServerSettingsStore licenseStore;

    public static void initialize()
    {
        // The branches differ only in where data lives: a named store and key, two files under
        // ../conf relative to the working directory, or system and user preference nodes; all pass
        // the checker the same numeric arguments.
        if (se.zalvivex.booster.util.LicenseManager.USE_LICENSE_FILE)
        {
            licenseStore = new ServerSettingsStore("booster");
            licenseChecker = LicenseCheckerFactory.createFromKey("booster.license", 128, 256, 1024, new int[]{7000});
        }
        else if (se.zalvivex.booster.util.LicenseManager.USE_SYSTEM_WIDE_LICENSE_FILE)
        {
            File licenseServerFile = new File("../conf/booster.server_license");
            File installedLicenseFile = new File("../conf/booster.license");

            licenseStore = new ServerSettingsStore(licenseServerFile);
            licenseChecker = LicenseCheckerFactory.createFromFile(installedLicenseFile, 128, 256, 1024,
                                                                  new int[]{7000});
        }
        else
        {
            licenseStore = new ServerSettingsStore(Preferences.systemRoot().node(se.zalvivex.booster.util.LicenseManager
                                                                                     .PREFERENCES_PATH));
            licenseChecker =
                    LicenseCheckerFactory.createFromPreferences(
                            Preferences.systemRoot().node(se.zalvivex.booster.util.LicenseManager.PREFERENCES_PATH),
                            Preferences.userRoot().node(se.zalvivex.booster.util.LicenseManager.PREFERENCES_PATH),
                            128, 256, 1024, new int[]{7000});
        }

        licenseChecker.isValid();

        SettingsBundle args = SettingsBundle.create(String.valueOf(7000), 0, 0, 1);
        String [] attributes = new String[] {String.valueOf(7000)};
        LicenseRecord result = licenseStore.resolve(args.settings, attributes);

        // Replaced only here and in saveServerLicense; saveLocalLicense changes it in place.
        currentRecord = result;
    }

    /**
     * A server record returns true without consulting the checker; otherwise the checker's stored
     * result decides.
     */
    public static boolean isValid()
    {
        if (currentRecord != null && currentRecord.isDefault())
        {
            return true;
        }

        return licenseChecker.getResult().valid;
    }

    /**
     * Requiring a license first makes "no license at all" read as not expired, which
     * refreshLicenseInfo then shows as invalid.
     */
    public static boolean isExpired()
    {
        return licenseChecker.hasLicense() && licenseChecker.isExpired();
    }

    public static LicenseInfoAndKey getLicenseInfo()
    {
        return licenseChecker.getLicenseInfo();
    }

    public static String getServerAddress()
    {
        return currentRecord.getServerUri();
    }

    public static boolean isServerLicense()
    {
        return currentRecord.isDefault();
    }

    /**
     * The record is saved with the server disabled before the key is installed, so the server
     * stays off even when installLicense returns false; an IOException from the save prevents
     * installation.
     */
    public static boolean saveLocalLicense(String code) throws IOException
    {
        currentRecord.setServerEnabled(false);
        licenseStore.save(currentRecord);
        return licenseChecker.installLicense(code);
    }

    /**
     * Copies edition, features and seat count from the current record; currentRecord is replaced
     * only after the save succeeds.
     */
    public static void saveServerLicense(String address) throws IOException
    {
        LicenseRecord newRecord = new LicenseRecord(address,
                                                    currentRecord.getEdition(),
                                                    currentRecord.getSelectedFeatures(),
                                                    currentRecord.getForbiddenFeatures(),
                                                    currentRecord.getSeatCount(),
                                                    true);
        licenseStore.save(newRecord);
        currentRecord = newRecord;
    }

    public static LicenseRecord getServerRecord()
    {
        return currentRecord;
    }

    /**
     * Unlike the save methods above, failures are printed to standard output and returned as false
     * instead of thrown.
     */
    public static boolean writeServerRecord(LicenseRecord item)
    {
        try
        {
            licenseStore.save(item);
            return true;
        }
        catch (IOException e)
        {
            System.out.println("Failed to write to server license file.");
            return false;
        }
        catch (SecurityException e)
        {
            System.out.println("Failed to write to preferences. Not running with admin privileges.");
            return false;
        }
    }
}
