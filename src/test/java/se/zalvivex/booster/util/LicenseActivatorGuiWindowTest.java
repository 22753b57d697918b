/*
 * Opens the licence activator window on the Swing event thread while preferences and home point at
 * an empty folder. It checks that the window shows no licence and has the expected buttons, then
 * drives its key field and Activate button. A made-up key must raise an option dialog that starts
 * "Incorrect license.", which the helper closes. An empty key must show no dialog and leave the
 * text as it was. The window is disposed whatever the outcome.
 */
package se.zalvivex.booster.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import se.zalvivex.booster.apps.LicenseActivatorGui;

/**
 * The console booster's Swing licence activator without a licence. Needs a display (Xvfb in CI).
 */
class LicenseActivatorGuiWindowTest {

    static {
        // Runs when the class is initialised, so the redirect is in place before the window first
        // reads any licence state. The helper redirects only once per JVM.
        LicenseTestSandbox.redirectPreferencesAndHome();
    }

    @Test
    @Timeout(60)
    void windowShowsNoLicenceAndRefusesMadeUpKey() throws Exception {
        // Skips the test instead of failing it when no display exists, since building a Swing
        // window in headless mode throws.
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
        AtomicReference<LicenseActivatorGui> window = new AtomicReference<>();
        // The window is built on the event thread, and the AtomicReference carries it back to the
        // test thread.
        SwingUtilities.invokeAndWait(() -> window.set(new LicenseActivatorGui()));
        LicenseActivatorGui gui = window.get();
        try {
            // Takes the first text area that a depth-first walk of the content pane meets as the
            // licence info area.
            JTextArea info = LicenseTestSandbox.find(gui.getContentPane(), JTextArea.class, a -> true);
            assertEquals("No active license", info.getText());
            for (String label : new String[] {"Deactivate", "Check Hardware Lock", "Quit"}) {
                assertNotNull(LicenseTestSandbox.find(gui.getContentPane(), JButton.class, b -> label.equals(b.getText())), label);
            }
            JButton activate = LicenseTestSandbox.find(gui.getContentPane(), JButton.class, b -> "Activate".equals(b.getText()));
            JTextField key = LicenseTestSandbox.find(gui.getContentPane(), JTextField.class, f -> true);

            SwingUtilities.invokeAndWait(() -> key.setText("MADEUPKEY"));
            // Uses invokeLater rather than invokeAndWait because the click shows a dialog that
            // keeps the click from returning. The test thread must stay free to find that dialog
            // and close it.
            SwingUtilities.invokeLater(activate::doClick);
            LicenseTestSandbox.closeOptionDialog("Incorrect license.", 10000);

            // An empty key is ignored: no dialog, so the click returns at once.
            SwingUtilities.invokeAndWait(() -> key.setText(""));
            // Waiting here means Window.getWindows below is read only after the click has fully
            // run on the event thread.
            SwingUtilities.invokeAndWait(activate::doClick);
            for (Window w : Window.getWindows()) {
                assertEquals(false, w instanceof JDialog && w.isShowing(), "dialog after empty key");
            }
            assertEquals("No active license", info.getText());
        } finally {
            // Disposed on the event thread even when an assertion fails, so no window outlives the
            // test.
            SwingUtilities.invokeAndWait(gui::dispose);
        }
    }
}
