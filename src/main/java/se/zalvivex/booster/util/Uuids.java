/*
 * Turns an id string into the 8-4-4-4-12 hex layout, or replaces it with a new id.
 */
package se.zalvivex.booster.util;

import java.util.Arrays;

public class Uuids
{
    public static String normalize(String id)
    {
        return toUuid(id);
    }

    public static String toUuid(String id)
    {
        String uuid;

        // A single uppercase hex digit is repeated 32 times, so "0" becomes
        // 00000000-0000-0000-0000-000000000000, while a lowercase digit like "a" does not match
        // and falls to the last branch. Well-formed ids are kept with their case unchanged.
        // Anything else is replaced by a fresh UuidGenerator id, which differs on every call.
        if (id.matches("[0-9A-F]"))
        {
            // Uuid made of one repeated digit
            char digit = id.charAt(0);

            char[] idChars = new char[32];
            Arrays.fill(idChars, digit);
            String zeroUuid = new String(idChars);

            StringBuffer sb = new StringBuffer(36);
            sb.append(zeroUuid.substring(0, 8));
            sb.append("-");
            sb.append(zeroUuid.substring(8, 12));
            sb.append("-");
            sb.append(zeroUuid.substring(12, 16));
            sb.append("-");
            sb.append(zeroUuid.substring(16, 20));
            sb.append("-");
            sb.append(zeroUuid.substring(20));
            uuid = sb.toString();
        }
        else if (id.matches("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}"))
        {
            // Already uuid
            uuid = id;
        }
        else
        {
            // Generate a new uuid
            uuid = new UuidGenerator().toString();
        }
        return uuid;
    }
}
