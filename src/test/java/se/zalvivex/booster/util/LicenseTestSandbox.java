package se.zalvivex.booster.util;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

/**
 * Test support for the licence tests: points the Java preference stores and the home directory at
 * one empty temporary folder per test run (before the first use of java.util.prefs), and finds
 * Swing components and option dialogs on screen.
 */
final class LicenseTestSandbox {

    private static boolean redirected;

    private LicenseTestSandbox() {
    }

    static synchronized void redirectPreferencesAndHome() {
        if (redirected) {
            return;
        }
        try {
            Path dir = Files.createTempDirectory("licsandbox");
            // The system store falls back to java.home unless its folder already exists.
            Files.createDirectories(dir.resolve("system").resolve(".systemPrefs"));
            System.setProperty("java.util.prefs.systemRoot", dir.resolve("system").toString());
            System.setProperty("java.util.prefs.userRoot", dir.resolve("user").toString());
            System.setProperty("user.home", dir.toString());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        redirected = true;
    }

    static <T extends Component> T find(Container root, Class<T> type, java.util.function.Predicate<T> match) {
        for (Component c : root.getComponents()) {
            if (type.isInstance(c) && match.test(type.cast(c))) {
                return type.cast(c);
            }
            if (c instanceof Container) {
                T found = find((Container) c, type, match);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Waits for a shown option dialog whose message starts with the given text, closes it and
     * returns its full message.
     */
    static String closeOptionDialog(String messageStart, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing()) {
                    JOptionPane pane = find((JDialog) w, JOptionPane.class, p -> true);
                    if (pane != null && String.valueOf(pane.getMessage()).startsWith(messageStart)) {
                        w.dispose();
                        return String.valueOf(pane.getMessage());
                    }
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no dialog \"" + messageStart + "\" within " + timeoutMillis + " ms");
    }
}
