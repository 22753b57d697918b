/*
 * Pairs host info with a LicenseRecord; create builds one from request values with an empty host
 * id, an empty server URI and the default flag false.
 */
package se.zalvivex.plpp.storage;

public class SettingsBundle {
  public final HostInfo host;
  public final LicenseRecord settings;

  public SettingsBundle(HostInfo host, LicenseRecord settings) {
    this.host = host;
    this.settings = settings;
  }

  public static SettingsBundle create(
      String edition,
      int requiredFeatures,
      int forbiddenFeatures,
      int count) {
    return new SettingsBundle(
        new HostInfo(""),
        new LicenseRecord("", edition, requiredFeatures, forbiddenFeatures, count, false)
    );
  }
}
