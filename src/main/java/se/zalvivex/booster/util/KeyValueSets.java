/*
 * Treats a set of strings as a small map whose entries are either "key=value" or a bare "key" that
 * stands for an empty value.
 */
package se.zalvivex.booster.util;

import java.util.Set;

public class KeyValueSets
{
    public static String getValue(final Set<String> set, final String key)
    {
        final String cleanKey = cleanKey(key);
        final String prefix = cleanKey + "=";
        for (final String element : set)
        {
            // Including '=' in the prefix stops key "a" from matching "ab=1"; if several entries
            // match, set iteration order decides which value is returned.
            if (element.startsWith(prefix))
            {
                return element.substring(prefix.length());
            }
        }

        if (set.contains(cleanKey))
        {
            return "";
        }

        return null;
    }

    public static boolean hasKey(final Set<String> set, final String key)
    {
        return getValue(set, key) != null;
    }

    public static void removeKey(final Set<String> set, final String key)
    {
        final String cleanKey = cleanKey(key);
        final String prefix = cleanKey + "=";
        set.removeIf(element -> element.startsWith(prefix));
        set.removeIf(element -> element.equals(cleanKey));
    }

    public static void putValue(final Set<String> set, final String key, final String value)
    {
        // Removing both forms first leaves exactly one entry for this key once the add is done.
        removeKey(set, key);
        set.add(cleanKey(key) + "=" + value);
    }

    private static String cleanKey(final String key)
    {
        // Strips one trailing '=', so "mode=" and "mode" name the same key.
        return key.endsWith("=") ? key.substring(0, key.length() - 1) : key;
    }
}
