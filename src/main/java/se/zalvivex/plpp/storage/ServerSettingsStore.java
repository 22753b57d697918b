/*
 * Reads and writes license server settings as a LicenseRecord, backed by a properties file or a
 * Preferences node depending on the constructor used. resolve prefers the file, then preferences,
 * and returns the caller's fallback when no store is set, the store cannot be read, serverURI or
 * edition is missing, or the edition is not in validEditions. save writes the same six keys to
 * whichever store is set.
 */
package se.zalvivex.plpp.storage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Properties;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

public class ServerSettingsStore implements SettingsResolver {

  private final SettingsFiles files = new SettingsFiles();
  private final Preferences prefs;
  private final File file;

  public ServerSettingsStore(Preferences preferences) {
    this.file = null;
    this.prefs = preferences;
  }

  public ServerSettingsStore(String product) {
    this.file = files.settingsFile(product + ".server_license");
    this.prefs = null;
  }

  public ServerSettingsStore(File file) {
    this.file = file;
    this.prefs = null;
  }

  @Override
  public LicenseRecord resolve(LicenseRecord fallback, String[] validEditions) {
    // A null argument to the File or Preferences constructor leaves both fields null, so
    // resolution falls through to the fallback.
    if(file != null)                    return readFromFile(fallback, file, validEditions);
    else if(prefs != null)              return readFromPreferences(fallback, prefs, validEditions);
    else                                return fallback;
  }

  private LicenseRecord readFromPreferences(LicenseRecord fallback, Preferences prefs, String[] validEditions) {
    try {
      try{
        // If the flush fails with BackingStoreException, the fallback is returned before any key
        // is read.
        prefs.flush();
      }catch (BackingStoreException ex){
        return fallback;
      }
      String serverURI = prefs.get("serverURI", null);
      String edition = prefs.get("edition", null);
      if(serverURI != null && edition != null) {
        // An edition outside validEditions throws IOException, caught below to return the
        // fallback; missing numeric keys default to 0 and a missing default flag to false, while a
        // non-numeric value throws NumberFormatException out of this method.
        checkEdition(edition, validEditions);
        return new LicenseRecord(
          serverURI, edition,
          Integer.parseInt(prefs.get("selectedFeatures", "0")),
          Integer.parseInt(prefs.get("forbiddenFeatures", "0")),
          Integer.parseInt(prefs.get("seatCount", "0")),
          Boolean.valueOf(prefs.get("default", Boolean.FALSE.toString()))
        );
      }
      else return fallback;
    } catch (IOException ignored) {
      return fallback;
    }
  }



  private LicenseRecord readFromFile(LicenseRecord fallback, File file, String[] validEditions) {
    try {
      Properties props = files.load(file);
      // A missing or unreadable file makes load throw IOException, which also yields the fallback.
      if (!props.containsKey("serverURI") || !props.containsKey("edition"))
        return fallback;
      checkEdition(props.getProperty("edition"), validEditions);
      // Boolean.valueOf accepts only "true" in any case, so for example default=yes yields false.
      return new LicenseRecord(
        props.getProperty("serverURI"), props.getProperty("edition"),
        Integer.parseInt(props.getProperty("selectedFeatures", "0")),
        Integer.parseInt(props.getProperty("forbiddenFeatures", "0")),
        Integer.parseInt(props.getProperty("seatCount", "0")),
        Boolean.valueOf(props.getProperty("default", Boolean.FALSE.toString()))
      );
    } catch (IOException e) {return fallback;}
  }

  private void checkEdition(String edition, String[] validEditions) throws IOException {
    // Matching uses String.equals, so it is case-sensitive: "Pro" does not match a valid edition
    // "pro".
    if(!Arrays.asList(validEditions).contains(edition))
      throw new IOException("Server settings file contains invalid product Id: " + edition);
  }

  public void save(LicenseRecord settings) throws IOException {
    if(file != null) writeFile(settings);
    else writePreferences(settings);
  }

  private void writeFile(LicenseRecord settings) throws IOException {
    Properties props = new Properties();
    props.setProperty("serverURI", settings.getServerUri());
    props.setProperty("edition", settings.getEdition());
    props.setProperty("selectedFeatures", String.valueOf(settings.getSelectedFeatures()));
    props.setProperty("forbiddenFeatures", String.valueOf(settings.getForbiddenFeatures()));
    props.setProperty("seatCount", String.valueOf(settings.getSeatCount()));
    props.setProperty("default", Boolean.toString(settings.isDefault()));
    // store rewrites the whole file from these six keys, dropping any others; try-with-resources
    // closes the stream even if store fails.
    try (FileOutputStream out = new FileOutputStream(file)) {
      props.store(out, "License server settings");
    }
  }

  private void writePreferences(LicenseRecord settings) {
    try {
      prefs.flush();
    }
    catch (BackingStoreException e) {
      // Flush failures are rethrown as an unchecked SecurityException carrying only the message,
      // outside save's declared IOException.
      throw new SecurityException(e.getMessage());
    }
    prefs.put("serverURI", settings.getServerUri());
    prefs.put("edition", settings.getEdition());
    prefs.put("selectedFeatures", String.valueOf(settings.getSelectedFeatures()));
    prefs.put("forbiddenFeatures", String.valueOf(settings.getForbiddenFeatures()));
    prefs.put("seatCount", String.valueOf(settings.getSeatCount()));
    prefs.put("default", String.valueOf(settings.isDefault()));

    // The second flush forces the six puts to the backing store.
    try {
      prefs.flush();
    }
    catch (BackingStoreException e) {
      throw new SecurityException(e.getMessage());
    }
  }

}
