package se.zalvivex.plpp.storage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class SettingsFiles {

  /**
   * Creates the sub folder in the user's home directory and returns it,
   * unless the "settings.dir" system property names another directory.
   */
  /* package */ String resolveDir(String subFolder) {
    // The home sub folder is created even when "settings.dir" overrides the result.
    String userHome = System.getProperty("user.home");
    String userDir = userHome + File.separator + subFolder;
    ensureDir(userDir);
    return System.getProperty("settings.dir", userDir);
  }

  private void ensureDir(String dir) {
    try {
      File f = new File(dir);
      // mkdir creates one level only and its result is ignored, so a missing parent leaves the
      // folder absent without an error.
      f.mkdir();
    }
    catch (Exception ignore) {}
  }

  public File settingsFile(String name) {
    return new File(resolveDir("pitch"), name);
  }

  public void store(Properties p, File f, String header) throws IOException {
    // The stream is closed whether or not store succeeds. A close failure is ignored.
    OutputStream os = new FileOutputStream(f);
    try {
      p.store(os, header);
    } finally {
      try { os.close(); } catch (IOException ignore) {}
    }
  }

  /**
   * A missing or unreadable file yields empty Properties instead of an exception.
   */
  public Properties loadOrEmpty(File f) {

    try {
      return load(f);
    } catch (IOException e) {
      return new Properties();
    }
  }

  public Properties load(File f) throws IOException {
    Properties p = new Properties();
    InputStream is = new FileInputStream(f);
    try {
      p.load(is);
    } finally {
      try { is.close(); } catch (IOException ignore) {}
    }
    return p;
  }


}
