package se.zalvivex.booster.util;

import java.util.Properties;

/**
 * A system property with the same name overrides the values copied from defaults. Later changes to
 * defaults are not seen.
 */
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
        return System.getProperty(name, properties.getProperty(name));
    }

    public int getInt(final String name, final int defaultValue)
    {
        final String str = lookup(name);
        // A malformed value throws NumberFormatException instead of falling back to defaultValue.
        return str != null ? Integer.parseInt(str) : defaultValue;
    }

    public boolean getBoolean(final String name, final boolean defaultValue)
    {
        final String str = lookup(name);
        // Any value other than "true", in any letter case, reads as false.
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
}
