/*
 * Callback for license outcomes: acceptance delivers the license, settings and a message; failure
 * delivers settings, a message and a FailReason category; onMessage carries other messages.
 */
package se.zalvivex.plpp;

import se.zalvivex.plpp.model.LicenseInfo2;
import se.zalvivex.plpp.storage.SettingsBundle;

public interface LicenseListener {

  void onLicenseAccepted(LicenseInfo2 license, SettingsBundle settings, Message message);

  void onLicenseFailed(SettingsBundle settingsBundle, Message failureMessage, FailReason failReason);

  void onMessage(Message message);

  public static enum FailReason {
    ILLEGAL_USAGE,
    CONFIG_ERROR, ACCESS_ERROR, LICENSE_INVALID
  }
}
