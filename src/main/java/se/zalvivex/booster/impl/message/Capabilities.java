/*
 * Fixed capability-name sets: every known capability, and a basic set holding only CAP_BASIC,
 * which register messages use as their tags when the payload carries none.
 */
package se.zalvivex.booster.impl.message;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class Capabilities {
    private static final String allCapabilityNames[] = {
            "CAP_BASIC",
            "CAP_LAN_UNIQUE_ENDPOINTS",
            "CAP_REGISTER_MULTIPLE_ENDPOINTS",
            "CAP_ZIPPED_BUNDLES",
            "CAP_MASTER_LIST",
            "CAP_SUPPORT_BRIDGED_MODE",
            "CAP_CONNECT_ERROR",
    };
    private static final String basicCapabilityNames[] = {
        "CAP_BASIC"
    };

    /**
     * Both are mutable HashSets, so a change made through either one is seen by every user of the
     * constant.
     */
    public static final Set<String> allCapabilities = new HashSet<>(Arrays.asList(allCapabilityNames));
    public static final Set<String> basicCapabilities = new HashSet<>(Arrays.asList(basicCapabilityNames));
}
