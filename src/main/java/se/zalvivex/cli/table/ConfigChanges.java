package se.zalvivex.cli.table;

import com.google.common.collect.ImmutableSet;
import com.typesafe.config.Config;

public class ConfigChanges {

    private ConfigChanges() {
    }

    /**
     * @return true when one of the keys is among the changes
     */
    public static boolean whichChanges(Config changes, ImmutableSet<String> keys) {
        for (String key : keys) {
            if (changes.hasPath(key)) {
                return true;
            }
        }
        return false;
    }
}
