/*
 * Public entry point to license checking: the interface declares a lifecycle, listener
 * registration and access to the current license, and the nested factory assembles the
 * implementation. Each factory method builds a managed checker from a settings file or
 * preferences, a ServerSettingsStore as settings resolver and a LicenseClientFactoryImpl, then
 * hands them to createChecker, which returns a CompoundLicenseCheckerImpl. CheckingMode tells that
 * checker whether to keep checking after a license failure.
 */
package se.zalvivex.plpp;

import java.io.File;
import java.util.prefs.Preferences;

import se.zalvivex.lsa.lscc.LicenseClientFactory;
import se.zalvivex.lsa.lscc.LicenseClientFactoryImpl;
import se.zalvivex.plpp.checker.CompoundLicenseCheckerImpl;
import se.zalvivex.plpp.checker.DongleLicenseChecker;
import se.zalvivex.plpp.checker.LicenseChecker;
import se.zalvivex.plpp.checker.ManagedLicenseChecker;
import se.zalvivex.plpp.dongle.Dongle;
import se.zalvivex.plpp.model.LicenseInfo2;
import se.zalvivex.plpp.storage.ServerSettingsStore;
import se.zalvivex.plpp.storage.SettingsFiles;
import se.zalvivex.plpp.storage.SettingsResolver;

public interface LicenseValidation {

  void start();

  void stop();

  void addListener(LicenseListener listener);

  void removeListener(LicenseListener listener);

  void check();

  /* Access to model objects */
  LicenseInfo2 getLicense();

  public static enum CheckingMode {
    STOP_CHECKING_ON_LICENSE_FAILURE,
    CONTINUE_CHECKING_ON_LICENSE_FAILURE;

    /**
     * True only for STOP_CHECKING_ON_LICENSE_FAILURE; CONTINUE_CHECKING_ON_LICENSE_FAILURE gives
     * false.
     */
    public boolean stopChecking() {
      return this == STOP_CHECKING_ON_LICENSE_FAILURE;
    }
  }

  public static class LicenseValidationFactory {

    public static LicenseValidation create(
        String product,
        int features,
        int forbiddenFeatures,
        int seatCount,
        final int[] editions,
        boolean autodetectDongleLicense,
        CheckingMode checkingMode)

    {
      // The cast requires the file-based factory to return a ManagedLicenseChecker, otherwise a
      // ClassCastException is thrown here. The license file is "<product>.license" in the
      // directory SettingsFiles resolves, while the resolver below uses "<product>.server_license"
      // in that same directory.
      final ManagedLicenseChecker managedLicenseChecker = (ManagedLicenseChecker) LicenseChecker.LicenseCheckerFactory.createFromFile(
          new SettingsFiles().settingsFile(product + ".license"),
          features, forbiddenFeatures, seatCount, editions);
      SettingsResolver resolver = new ServerSettingsStore(product);
      LicenseClientFactory licenseClientFactory = new LicenseClientFactoryImpl();
      return createChecker(editions, resolver, licenseClientFactory, autodetectDongleLicense, checkingMode, managedLicenseChecker);
    }

    public static LicenseValidation createFromFiles(
        File standardSettingsFile,
        File serverSettingsFile,
        int features,
        int forbiddenFeatures,
        int seatCount,
        final int[] editions,
        boolean autodetectDongleLicense,
        CheckingMode checkingMode)
    {
      // Unlike create, both file locations come from the caller, so nothing is derived from a
      // product name.
      SettingsResolver resolver = new ServerSettingsStore(serverSettingsFile);
      LicenseClientFactory licenseClientFactory = new LicenseClientFactoryImpl();
      final ManagedLicenseChecker managedLicenseChecker = (ManagedLicenseChecker) LicenseChecker.LicenseCheckerFactory.createFromFile(
          standardSettingsFile,
          features, forbiddenFeatures, seatCount, editions);
      return createChecker(editions, resolver, licenseClientFactory, autodetectDongleLicense, checkingMode, managedLicenseChecker);
    }

    public static LicenseValidation createFromPreferences(
        Preferences preferences,
        Preferences settingsPreferences,
        int features,
        int forbiddenFeatures,
        int seatCount,
        final int[] editions,
        boolean autodetectDongleLicense,
        CheckingMode checkingMode) {

      // The resolver reads server settings from preferences, the same node that is also passed to
      // the checker factory together with settingsPreferences.
      SettingsResolver resolver = new ServerSettingsStore(preferences);
      LicenseClientFactory clientFactory = new LicenseClientFactoryImpl();

      ManagedLicenseChecker managedLicenseChecker = (ManagedLicenseChecker) LicenseChecker.LicenseCheckerFactory.createFromPreferences(
          preferences, settingsPreferences, features, forbiddenFeatures, seatCount, editions);
      return createChecker(editions, resolver, clientFactory, autodetectDongleLicense, checkingMode, managedLicenseChecker);
    }

    private static LicenseValidation createChecker(
        int[] editions,
        SettingsResolver resolver,
        LicenseClientFactory clientFactory,
        boolean autodetectDongleLicense,
        CheckingMode checkingMode,
        ManagedLicenseChecker managedLicenseChecker)
    {
      // When Dongle.isSupported() is true, a DongleLicenseChecker over a new Dongle is passed in
      // place of the managed checker; otherwise the managed checker is used. Editions, resolver,
      // client factory and checking mode reach the compound checker unchanged.
      return new CompoundLicenseCheckerImpl(
          editions,
          autodetectDongleLicense,
          resolver,
          clientFactory,
          checkingMode,
          Dongle.isSupported() ?
              new DongleLicenseChecker(new Dongle()) : managedLicenseChecker);
    }
  }
}
