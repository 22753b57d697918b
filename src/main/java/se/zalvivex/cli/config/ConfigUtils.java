package se.zalvivex.cli.config;

import com.google.common.collect.ImmutableSet;
import com.typesafe.config.Config;
import se.zalvivex.cli.table.ConfigChanges;

public class ConfigUtils {

    private ConfigUtils() {
    }

    /**
     * @return true when none of the keys is among the changes, so they can be applied without a
     * restart
     */
    public static boolean isReconfigurable(Config changes, ImmutableSet<String> restartKeys) {
        return !ConfigChanges.whichChanges(changes, restartKeys);
    }
}
