/*
 * Builds the product version text once, in the constructor, from a v.properties resource, using a
 * fixed default for each property that is absent.
 */
package se.zalvivex.booster.config;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import se.zalvivex.booster.util.IoUtils;

public class VersionLoader {

  private final String productName;
  private final String majorVersion;
  private final String minorVersion;
  private final String revisionVersion;
  private final String versionTag;
  private final String comment;
  private final String buildNumber;
  private final String buildTime;

  private final String version;
  private final String longVersion;

  public VersionLoader(){
    final Properties props = new Properties();
    try {
    	// A relative name, so the resource is looked up in this class's package.
    	InputStream inStream = getClass().getResourceAsStream("v.properties");
    	// With no resource the properties stay empty and every default applies.
    	if(inStream != null) props.load(inStream);
			IoUtils.closeQuietly(inStream);
		} catch(IOException e) {
		}
    productName = props.getProperty("product.name", "Booster");
    majorVersion = props.getProperty("product.version.major", "99");
    minorVersion = props.getProperty("product.version.minor", "99");
    revisionVersion = props.getProperty("product.version.revision", "99");
    versionTag = props.getProperty("product.version.tag", "-tt");
    comment = props.getProperty("product.version.comment", "");
    buildNumber = props.getProperty("build.number", "bn");
    buildTime = props.getProperty("build.time", "bd");

    // With all defaults this gives "Booster 99.99.99-tt"; the tag is appended with no separator.
    version = productName + " " + majorVersion + '.' + minorVersion + '.' + revisionVersion + versionTag;
    // Defaults give "Booster 99.99.99-tt build bn at bd"; the comment part is added only when it
    // is non-empty.
    longVersion = version + " build " + buildNumber + " at " + buildTime + (comment.isEmpty() ? "" : " comment: " + comment );
  }

  public String getVersion(){
    return version;
  }

  public String getLongVersion(){
    return longVersion;
  }
}
