/*
 * Loads classpath images as Swing icons through an eagerly created singleton; a null name or a
 * missing resource throws rather than returning null.
 */
package se.zalvivex.booster.swingutil;

import java.net.URL;

import javax.swing.ImageIcon;

public class IconLoader {

  private static IconLoader instance = new IconLoader();
  
  static{
    new ImageIcon();  // activate awt
  }


  public static IconLoader getInstance() {
    return instance;
  }

  private IconLoader() {
  }

  public static ImageIcon loadIcon(String name) {
    return getInstance().loadIconResource(name);
  }

  public final ImageIcon loadIconResource(String name) {
    if (name != null) {
      // Class.getResource resolves a name without a leading slash relative to this class's
      // package.
      URL resource = getClass().getResource(name);
      if (resource != null) {
        return new ImageIcon(resource);
      }
    }
    throw new RuntimeException("Failed to load icon " + name);
  }
}
