/*
 * Builds version strings once, in the constructor, from a properties resource bundled next to this
 * class. Any key the resource lacks gets a fixed placeholder, and so does every key when the
 * resource is missing or cannot be read. The two getters only return the strings computed then.
 */
package se.zalvivex.booster.config;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class VersionLoader {
    private String productName;
    private String versionMajor;
    private String versionMinor;
    private String versionRevision;
    private String versionTag;
    private String versionComment;
    private String buildNumber;
    private String buildTime;
    private String version;
    private String longVersion;

    public VersionLoader() {
        Properties properties = new Properties();
        // A relative resource name resolves inside this class's package. A missing resource gives
        // a null stream and a read error is swallowed, so in both cases properties stays empty and
        // every field below takes its default.
        try (InputStream stream = getClass().getResourceAsStream("v.properties")) {
            if (stream != null) {
                properties.load(stream);
            }

        } catch (IOException e) {
        }
        productName = properties.getProperty("product.name", "Booster");
        versionMajor = properties.getProperty("product.version.major", "99");
        versionMinor = properties.getProperty("product.version.minor", "99");
        versionRevision = properties.getProperty("product.version.revision", "99");
        versionTag = properties.getProperty("product.version.tag", "tt");
        versionComment = properties.getProperty("product.version.comment", "");
        buildNumber = properties.getProperty("build.number", "bn");
        buildTime = properties.getProperty("build.time", "bd");
        // Example: major 1, minor 2, revision 3 and tag beta, with no product name set, give
        // 'Booster 1.2.3-beta'. A blank or whitespace-only tag drops the dash suffix.
        version = productName + " " + versionMajor + "." + versionMinor + "." + versionRevision;
        if (!versionTag.trim().isEmpty()) {
            version += "-" + versionTag;
        }
        // The build, time and comment labels are always appended, even when the comment is empty.
        // With all defaults this ends in 'build:bn time:bd comment:'.
        longVersion = version + " build:" + buildNumber + " time:" + buildTime + " comment:" + versionComment;
    }

    public String getVersion() {
        return version;
    }

    public String getLongVersion() {
        return longVersion;
    }
}
