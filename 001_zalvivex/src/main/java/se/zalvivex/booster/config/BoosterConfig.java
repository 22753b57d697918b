/*
 * Packs a booster id and a per-booster endpoint number into one int and formats it. It also
 * exposes version strings that VersionLoader builds once, when the class loads.
 */
package se.zalvivex.booster.config;

public class BoosterConfig {
    public static final int INVALID_BOOSTER_ID = -1;
    public static final int MAX_BOOSTER_ID = 255;

    public static final int ENDPOINT_ID_BITS = 24;
    public static final int MAX_ENDPOINT_ID = (1 << ENDPOINT_ID_BITS) - 1;

    public static final int NO_RECEIVER = 0;

    /**
     * The unsigned shift returns the top 8 bits as 0 to 255, even when booster 255 makes the int
     * negative: constructId(255, 0) is 0xFF000000, which shifts back to 255.
     */
    public static int getBoosterPart(int endpointId) {
	return endpointId >>> ENDPOINT_ID_BITS;
    }

    static int getEndpointPart(int endpointId) {
	return endpointId & ((1 << ENDPOINT_ID_BITS) - 1);
    }

    /**
     * endpointPart is ORed in unmasked, so it must stay within 0..MAX_ENDPOINT_ID; constructId(3,
     * 0x1A) gives 0x0300001A, which formatEndpointId prints as 3.1a.
     */
    public static int constructId(int boosterPart, int endpointPart) {
	return endpointPart | (boosterPart << ENDPOINT_ID_BITS);
    }

    public static String formatEndpointId(int endpointId) {
	return getBoosterPart(endpointId) + "." + Integer.toHexString(getEndpointPart(endpointId));
    }

    /**
     * Declared before VERSION and LONG_VERSION because static fields initialize in text order;
     * placed after them, it would still be null when they are set.
     */
    private static final VersionLoader versionLoader = new VersionLoader();

    public static final String VERSION = versionLoader.getVersion();
    public static final String LONG_VERSION = versionLoader.getLongVersion();

    public static final String PROTOCOL_VERSION = "20";

    public static final String PITCH_BOOSTER_BONJOUR_KEY = "Pitch_Booster_Bonjour_Key";
}
