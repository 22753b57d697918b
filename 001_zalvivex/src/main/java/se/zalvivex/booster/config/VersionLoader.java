/*
 * Builds a short and a long version string once, in the constructor, from an optional properties
 * resource. Any missing key gets a fixed default, and both strings are then returned unchanged by
 * the getters.
 */
package se.zalvivex.booster.config;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import se.zalvivex.booster.util.StreamUtils;

public class VersionLoader {

    private final String productName;

    private final String majorVersion;
    private final String minorVersion;
    private final String revisionVersion;
    private final String versionTag;
    private final String versionComment;
    private final String buildNumber;
    private final String buildTime;
    private final String version;
    private final String longVersion;

    public VersionLoader() {
        Properties properties = new Properties();
        try {
            // The relative name resolves against this class's package, se/zalvivex/booster/config.
            InputStream is = getClass().getResourceAsStream("v.properties");
            // A missing resource or a failed load leaves the properties empty, so every field
            // below takes its default and construction still succeeds.
            if (is != null)
                properties.load(is);
            StreamUtils.closeQuietly(is);
        } catch (IOException e1) {
        }
        productName = properties.getProperty("product.name", "Booster");
        majorVersion = properties.getProperty("product.version.major", "99");
        minorVersion = properties.getProperty("product.version.minor", "99");
        revisionVersion = properties.getProperty("product.version.revision", "99");
        // The tag is appended with no separator, so it must carry its own, as the default -tt
        // does.
        versionTag = properties.getProperty("product.version.tag", "-tt");
        versionComment = properties.getProperty("product.version.comment", "");
        buildNumber = properties.getProperty("build.number", "bn");
        buildTime = properties.getProperty("build.time", "bd");
        // With nothing loaded this yields Booster 99.99.99-tt, and the long form below becomes
        // Booster 99.99.99-tt build bn at bd.
        version = productName + " " + majorVersion + "." + minorVersion + "." + revisionVersion + versionTag;
        longVersion = version + " build " + buildNumber + " at " + buildTime +
                (versionComment.isEmpty() ? "" : " comment: " + versionComment);
    }

    public String getVersion() {
        return version;
    }

    public String getLongVersion() {
        return longVersion;
    }
}
