package se.zalvivex.booster.config;

public class BoosterConfig {

  /**
   * A public booster id is a number between 0 and 255.
   * INVALID_BOOSTER_ID means "unknown" id.
   */
  public static final int INVALID_BOOSTER_ID = -1;
  public static final int MAX_BOOSTER_ID = 255;
  /**
   * Endpoint id consists of 8 bit booster id followed by 24 bit endpoint number.
   */
  public static final int ENDPOINT_ID_BITS = 24;
  /**
   * This is a mask of the low 24 bits, 16777215, which hold the endpoint number.
   */
  public static final int MAX_ENDPOINT_ID = (1 << 24) - 1;

  public static final int NO_RECEIVER = 0;

  /**
   * Get the booster part of an endpoint.
   * This is an integer between 0 and 255.
   */
  public static int getBoosterPart(final int endpointId) {
    // The unsigned shift keeps booster ids above 127 positive. For example, 0xC8000005 gives 200,
    // not -56.
    return endpointId >>> ENDPOINT_ID_BITS;
  }

  /**
   * Get the endpoint.
   * This is an integer between 0 and an integer holding all bits under [ENDPOINT_ID_BITS]
   */
  static int getEndpointNumber(final int endpointId) {
    return endpointId & MAX_ENDPOINT_ID;
  }

  /**
   * Formats endpoint id as booster.endpoint
   */
  public static String formatEndpointId(final int endpointId) {
    // The booster part is printed in decimal and the endpoint number in hex, so 0x03000010 becomes
    // "3.10".
    return getBoosterPart(endpointId) + "." + Integer.toHexString(getEndpointNumber(endpointId));
  }

  /**
   * Constructs an endpoint id given a part and a number.
   */
  public static int constructId(int boosterPart, int endpointNum) {
    // Neither part is masked. Callers must keep endpointNum within MAX_ENDPOINT_ID and boosterPart
    // within MAX_BOOSTER_ID, or the bits overlap.
    return boosterPart << ENDPOINT_ID_BITS | endpointNum;
  }

  /**
   * The version of booster.
   */
  private static final VersionLoader versionLoader = new VersionLoader();
  public static final String VERSION = versionLoader.getVersion();
  public static final String LONG_VERSION = versionLoader.getLongVersion();
  public static final String PROTOCOL_VERSION = "20";
  @Deprecated
  public static final String PITCH_BOOSTER_BONJOUR_KEY = "Pitch_Booster_Bonjour_Key";

  /**
   * The number of a security level given by name or alias (any case), or -1 for an unknown name.
   */
  public static int parseSecurityLevelName(String name) {
    SecurityLevel level = SecurityLevel.find(name, null);
    return level == null ? -1 : level.ordinal();
  }
}
