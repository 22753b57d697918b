package se.zalvivex.plpp.storage;

/**
 * Licence-server settings as stored by ServerSettingsStore: server address, edition (product id),
 * selected and forbidden feature bits, seat count, and whether the licence server is used (the
 * stored "default" flag).
 */
public class LicenseRecord {

  private final String serverUri;
  private final String edition;
  private final int selectedFeatures;
  private final int forbiddenFeatures;
  private final int seatCount;
  private boolean isDefault;

  public LicenseRecord(String serverUri, String edition, int selectedFeatures, int forbiddenFeatures, int seatCount, boolean isDefault) {
    this.serverUri = serverUri;
    this.edition = edition;
    this.selectedFeatures = selectedFeatures;
    this.forbiddenFeatures = forbiddenFeatures;
    this.seatCount = seatCount;
    this.isDefault = isDefault;
  }

  public String getServerUri() {
    return serverUri;
  }

  public String getEdition() {
    return edition;
  }

  public int getSelectedFeatures() {
    return selectedFeatures;
  }

  public int getForbiddenFeatures() {
    return forbiddenFeatures;
  }

  public int getSeatCount() {
    return seatCount;
  }

  public boolean isDefault() {
    return isDefault;
  }

  public void setServerEnabled(boolean enabled) {
    this.isDefault = enabled;
  }
}
