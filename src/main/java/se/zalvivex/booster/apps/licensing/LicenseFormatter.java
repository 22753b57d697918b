/*
 * Turns license info into a user-name line and an expiry line for the activator's info area.
 */
package se.zalvivex.booster.apps.licensing;

import java.text.DateFormat;
import java.util.Date;

import se.zalvivex.license.LicenseInfo;

public class LicenseFormatter
{
    public static String format2(LicenseInfo info)
    {
        String license = "";

        license += "User name: " + info.user + "\n";

        String expiration = "";
        // A date equal to epoch zero prints an empty expiry after "Expires: ".
        if (!info.date.equals(new Date(0)))
        {
            expiration = DateFormat.getDateInstance().format(info.date);
        }

        license += "Expires: " + expiration + "\n";

        return license;
    }
}
