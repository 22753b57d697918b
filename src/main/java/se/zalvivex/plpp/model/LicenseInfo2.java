/*
 * Value object with final fields describing an accepted license: default flag, server URI,
 * edition, features, seat count and expiry. The seat count is a short, so it holds at most 32767.
 */
package se.zalvivex.plpp.model;

public class LicenseInfo2 {
  public final boolean isDefault;
  public final String serverUri;
  public final String edition;
  public final FeatureSet features;
  public final short seatCount;
  public final ExpiryDate expiry;

  public LicenseInfo2(
      boolean isDefault,
      String serverUri,
      String edition,
      FeatureSet features,
      short seatCount,
      ExpiryDate expiry) {

    this.isDefault = isDefault;
    this.serverUri = serverUri;
    this.edition = edition;
    this.features = features;
    this.seatCount = seatCount;
    this.expiry = expiry;
  }
}
