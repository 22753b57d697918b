/*
 * Helpers over Typesafe Config trees: flatten a tree into java.util.Properties by leaf path, copy
 * chosen paths into a new tree, and fetch a child tree by one literal key.
 */
package se.zalvivex.booster.util;

import java.util.Map;
import java.util.Properties;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;
import com.typesafe.config.ConfigValue;

public class ConfigProperties {

    public static Properties toProperties(Config config) {
        Properties properties = new Properties();
        for (Map.Entry<String, ConfigValue> entry : config.entrySet()) {
            properties.put(entry.getKey(), entry.getValue().unwrapped().toString());
        }
        return properties;
    }

    public static Config pick(Config config, String... keys) {
        Config extracted = ConfigFactory.empty();
        for(String key : keys)
            extracted = extracted.withValue(key, config.getValue(key));
        return extracted;
    }

    /**
     * The key is wrapped in double quotes so that a key containing dots is read as one path
     * element rather than as a nested path.
     */
    public static Config subtree(Config config, String key) {
        return config.getConfig(quote(key));
    }

    public static String quote(String key) {
        return String.format("\"%s\"", key);
    }
}
