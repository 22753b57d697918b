/*
 * Loads ImageIcons from classpath resources through one shared instance, and the static load
 * forwards to that instance.
 */
package se.zalvivex.booster.swingutil;

import java.net.URL;

import javax.swing.ImageIcon;

public class IconLoader {
    private static final IconLoader INSTANCE                 = new IconLoader();
    public static final  ImageIcon  placeholderIcon          = new ImageIcon();

    public static IconLoader getInstance() {
        return INSTANCE;
    }

    private IconLoader() {
    }

    public static ImageIcon load(String name) {
        return getInstance().loadFromClasspath(name);
    }

    /**
     * The name is resolved by Class.getResource relative to this class's package unless it starts
     * with a slash; a null name or a missing resource throws RuntimeException instead of returning
     * null.
     */
    public ImageIcon loadFromClasspath(String name) {
        if (name != null) {
            final URL resource = this.getClass().getResource(name);
            if (resource!=null) {
                 return  new ImageIcon(resource);
            }
        }
        throw new RuntimeException("Failed to load icon " + name);
    }
}
