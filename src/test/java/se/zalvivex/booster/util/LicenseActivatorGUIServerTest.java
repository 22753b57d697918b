/*
 * Opens LicenseActivatorGUI on the Swing event thread, finds its components by type and label
 * through LicenseTestSandbox, and drives them with doClick on that thread. Clicks that open a
 * modal dialog are queued with invokeLater and the dialog is closed by its expected text, while
 * clicks that open none run with invokeAndWait. The test is skipped when no display is available,
 * and the window is disposed in a finally block.
 */
package se.zalvivex.booster.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JButton;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import se.zalvivex.booster.apps.licensing.LicenseActivatorGUI;

/**
 * The booster server's Swing licence activator without a licence: a made-up local key is refused,
 * an empty one ignored, and Test Connection to a port on this machine where nothing listens
 * reports the failure. Needs a display (Xvfb in CI).
 */
class LicenseActivatorGUIServerTest {

    static {
        LicenseTestSandbox.redirectPreferencesAndHome();
    }

    @Test
    @Timeout(60)
    void refusesMadeUpKeyAndReportsUnreachableServer() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
        int port;
        // The probe binds a free port and is closed at once, so nothing listens on that port
        // afterwards.
        try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = probe.getLocalPort();
        }
        AtomicReference<LicenseActivatorGUI> window = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            window.set(new LicenseActivatorGUI());
            window.get().setVisible(true);
        });
        LicenseActivatorGUI gui = window.get();
        try {
            JTextArea info = LicenseTestSandbox.find(gui.getContentPane(), JTextArea.class, a -> true);
            assertEquals("Invalid license.", info.getText());
            JRadioButton local = LicenseTestSandbox.find(gui.getContentPane(), JRadioButton.class, r -> "Local license".equals(r.getText()));
            JRadioButton server = LicenseTestSandbox.find(gui.getContentPane(), JRadioButton.class, r -> "License server".equals(r.getText()));
            JButton activate = LicenseTestSandbox.find(gui.getContentPane(), JButton.class, b -> "Activate".equals(b.getText()));
            JButton test = LicenseTestSandbox.find(gui.getContentPane(), JButton.class, b -> "Test Connection".equals(b.getText()));
            assertNotNull(LicenseTestSandbox.find(gui.getContentPane(), JButton.class, b -> "Quit".equals(b.getText())));
            assertTrue(local.isSelected());
            assertFalse(test.isEnabled());
            // While local mode is selected, the key field is taken as the first enabled text
            // field.
            JTextField keyField = LicenseTestSandbox.find(gui.getContentPane(), JTextField.class, JTextField::isEnabled);

            SwingUtilities.invokeAndWait(() -> keyField.setText("MADEUPKEY"));
            // invokeLater, because the click opens a modal dialog that would block an
            // invokeAndWait call until closed; closeOptionDialog waits up to 10 seconds for it.
            SwingUtilities.invokeLater(activate::doClick);
            LicenseTestSandbox.closeOptionDialog("Invalid license.", 10000);

            // An empty key is ignored without a dialog, so the click returns at once.
            SwingUtilities.invokeAndWait(() -> keyField.setText(""));
            SwingUtilities.invokeAndWait(activate::doClick);
            assertEquals("Invalid license.", info.getText());

            SwingUtilities.invokeAndWait(server::doClick);
            // After switching to server mode, the first enabled text field is the address field.
            JTextField address = LicenseTestSandbox.find(gui.getContentPane(), JTextField.class, JTextField::isEnabled);
            SwingUtilities.invokeAndWait(() -> address.setText("tcp://127.0.0.1:" + port));
            // Entering an address must enable Test Connection, which was disabled in local mode.
            assertTrue(test.isEnabled());
            SwingUtilities.invokeLater(test::doClick);
            // The port has no listener, so the test must report failure within 20 seconds.
            LicenseTestSandbox.closeOptionDialog("Could not find a license server at the address", 20000);

            // Typing while a test runs (button disabled) leaves the button disabled.
            SwingUtilities.invokeAndWait(() -> {
                test.setEnabled(false);
                address.replaceSelection("0");
            });
            assertFalse(test.isEnabled());
        } finally {
            SwingUtilities.invokeAndWait(gui::dispose);
        }
    }
}
