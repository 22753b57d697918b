/*
 * Typed lookup of string settings, where a JVM system property of the same name takes precedence
 * over a private copy of the defaults, plus static helpers that flatten, slice and descend into a
 * typesafe Config.
 */
package se.zalvivex.booster.util;

import java.util.Map;
import java.util.Properties;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;
import com.typesafe.config.ConfigValue;

public class ConfigProperties
{
    private final Properties properties;
    private boolean initialized;

    public ConfigProperties(final Properties defaults)
    {
        properties = new Properties();
        if (defaults != null)
            properties.putAll(defaults);
        this.initialized = true;
    }

    private String lookup(final String name)
    {
        // Returns the system property if set, otherwise the stored value, otherwise null, which
        // each getter turns into its default.
        return System.getProperty(name, properties.getProperty(name));
    }

    public int getInt(final String name, final int defaultValue)
    {
        final String str = lookup(name);
        // A present but non-numeric value throws NumberFormatException instead of falling back to
        // the default.
        return str != null ? Integer.parseInt(str) : defaultValue;
    }

    public boolean getBoolean(final String name, final boolean defaultValue)
    {
        final String str = lookup(name);
        // Only "true", in any letter case, parses as true; any other present value gives false
        // rather than the default.
        return str != null ? Boolean.valueOf(str) : defaultValue;
    }

    public long getLong(final String name, final long defaultValue)
    {
        final String str = lookup(name);
        return str != null ? Long.parseLong(str) : defaultValue;
    }

    public Integer getBoxedInt(final String name, final int defaultValue)
    {
        return getInt(name, defaultValue);
    }

    public Long getBoxedLong(final String name, final long defaultValue)
    {
        return getLong(name, defaultValue);
    }

    public boolean getFlag(final String name)
    {
        return getBoolean(name, false);
    }

    // The static helpers the booster (001) reads its typesafe Config through.

    public static Properties toProperties(Config config) {
        Properties properties = new Properties();
        // entrySet lists only leaf paths, so nested objects become dotted keys, and each value is
        // stored as the toString of its unwrapped form.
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

    public static Config subtree(Config config, String key) {
        // Quoting makes a key that contains dots a single path element: "a.b" selects the child
        // named a.b, not b inside a.
        return config.getConfig(quote(key));
    }

    public static String quote(String key) {
        return String.format("\"%s\"", key);
    }
}
