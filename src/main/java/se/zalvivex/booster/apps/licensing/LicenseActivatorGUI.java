/*
 * Shows a window that reports the current license state and lets the user either install a local
 * license key or save a license-server address, handing all storage and checking to the static
 * LicenseManager. The constructor initializes LicenseManager, fills the fields from it and, when a
 * server license is stored, opens a LicenseClient to that address with this frame as its listener.
 * Server callbacks that carry a status append one line to the info area through showStatus, which
 * also hides the wait dialog and stops the client, so each connection attempt ends with one
 * reported line. The Activate button takes the local or the server path depending on the selected
 * radio button.
 */
package se.zalvivex.booster.apps.licensing;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.URISyntaxException;

import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

import se.zalvivex.booster.swingutil.IconLoader;
import se.zalvivex.lsa.lscc.LicenseClient;
import se.zalvivex.lsa.lscc.LicenseClientFactoryImpl;
import se.zalvivex.lsa.lscc.RequestParams;
import se.zalvivex.plpp.checker.LicenseInfoAndKey;
import se.zalvivex.plpp.gui.swing.ServerWaitDialog;
import se.zalvivex.plpp.gui.swing.licensedialog.TestConnectionButton;

/**
 * Window for activating a local license or configuring a license server.
 */
public class LicenseActivatorGUI extends JFrame implements LicenseClient.Listener
{
    /**
     * Loaded once for the class; the constructor uses its image as the frame icon.
     */
    private static final ImageIcon windowIcon = IconLoader.load("Booster-icon-16.png");
    /**
     * Client for the current connection attempt; null until connectToServer first runs, replaced
     * on each later call and stopped by disconnectClient.
     */
    private LicenseClient _licenseclient;

    /**
     * Creates new LicenseActivatorGUI
     */
    public LicenseActivatorGUI()
    {
        // Components must exist before anything below touches them, and the pack() call inside
        // initComponents sets the size that the centering uses.
        initComponents();
        Toolkit toolkit = Toolkit.getDefaultToolkit();
        Dimension screensize = toolkit.getScreenSize();
        // Centers the frame, e.g. a 560x330 frame on a 1920x1080 screen gets its top-left corner
        // at (960-280, 540-165) = (680, 375).
        setLocation(screensize.width / 2 - getWidth() / 2, screensize.height / 2 - getHeight() / 2);

        setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        setIconImage(windowIcon.getImage());
        setTitle("Acme Bridge\u2122 License Activator");
        // Must run before the LicenseManager getters below, which read the checker and record it
        // builds.
        LicenseManager.initialize();

        boolean serverLicense = LicenseManager.isServerLicense();
        // When false the local radio, selected in initComponents, stays selected, because a
        // ButtonGroup ignores deselecting a button that is not the selected one.
        _serverLicenseRadio.setSelected(serverLicense);
        LicenseInfoAndKey info = LicenseManager.getLicenseInfo();
        // A null result leaves the key field empty.
        if (info != null)
        {
            _localLicenseField.setText(info.licenseKey);
        }

        _connectionField.setText(LicenseManager.getServerAddress());
        // True enables only the local key field, so a stored server license leaves the address
        // field and test button active instead.
        setServerMode(!serverLicense);

        // Done before connecting so that status lines from showStatus are appended below the
        // license or server text.
        refreshLicenseInfo();
        if (serverLicense)
        {
            // Only a stored server license starts a connection attempt at startup.
            connectToServer();
        }
    }

    /**
     * Lease events are ignored; only the error, connection and hello callbacks further down report
     * anything.
     */
    @Override
    public void onLeaseGranted(RequestParams requestParams, String message)
    {
    }

    @Override
    public void onLeaseModified(RequestParams requestParams, String message, String detail)
    {
    }

    @Override
    public void onLeaseDenied(String message)
    {
    }

    @Override
    public void onLeaseModificationDenied(String message, String detail)
    {
    }

    @Override
    public void onLeaseLost(String message, String detail)
    {
    }

    @Override
    public void onError(String servername)
    {
        showStatus("Could not find a license server at the address.");
    }

    /**
     * Reports nothing by itself; the status line comes from onHelloResponse or a failure callback,
     * and until one arrives the wait dialog stays shown.
     */
    @Override
    public void onConnected()
    {
    }

    @Override
    public void onConnectionFailed()
    {
        showStatus("License server stopped answering.");
    }

    @Override
    public void onDisconnected()
    {
        showStatus("License server running and available.");
    }

    @Override
    public void onProtocolError(int e, String message)
    {
        showStatus("Failed to connect to license server.");
    }

    @Override
    public void onHelloResponse(String serverid)
    {
        showStatus("License server running and available.");
    }

    /**
     * Appends rather than replaces, so "License server: host" from refreshLicenseInfo becomes that
     * line plus the status line below it. Hiding the dialog and stopping the client here makes
     * every status report end the current attempt.
     */
    private void showStatus(String text)
    {
        _licenseInfoArea.setText(_licenseInfoArea.getText() + "\n" + text);
        ServerWaitDialog.hide();
        disconnectClient();
    }

    /**
     * Shows the wait dialog, builds a client for the typed address, registers this frame before
     * start so callbacks fired during start reach it, then asks for leases. Any exception,
     * including a malformed address, goes through showStatus, which hides the dialog again.
     */
    private void connectToServer()
    {
        ServerWaitDialog.show(this);

        try
        {
            // Uses the field's current text, which can differ from the saved address if the user
            // edited it without activating.
            _licenseclient = new LicenseClientFactoryImpl().create(_connectionField.getText());
            _licenseclient.addListener(this);
            _licenseclient.start();
            _licenseclient.refreshLeases();

        }
        catch (URISyntaxException | IllegalStateException e)
        {
            showStatus("Failed to connect to license server.");
        }
        catch (Exception e)
        {
            showStatus("Failed to connect to license server.");
        }
    }

    /**
     * Stop is skipped while no client has been created; an IllegalStateException from stop is
     * swallowed so status reporting does not fail on it.
     */
    private void disconnectClient()
    {
        try
        {
            if (_licenseclient != null)
            {
                _licenseclient.stop();
            }
        }
        catch (IllegalStateException e)
        {
        }	}

    /**
     * Picks one text by priority: server license, then a valid local license, then expired, then
     * invalid. The expired case appends to whatever the area already shows, such as earlier status
     * lines, instead of replacing it.
     */
    private void refreshLicenseInfo()
    {
        boolean licenseValid = LicenseManager.isValid();
        boolean licenseExpired = LicenseManager.isExpired();
        if (LicenseManager.isServerLicense())
        {
            _licenseInfoArea.setText("License server: " + LicenseManager.getServerAddress());
        }
        else if (licenseValid)
        {
            _licenseInfoArea.setText(LicenseFormatter.format2(LicenseManager.getLicenseInfo()));
        }
        else if (licenseExpired)
        {
            _licenseInfoArea.setText(_licenseInfoArea.getText() + "\n\nLicense has expired.");
        }
        else
        {
            _licenseInfoArea.setText("Invalid license.");
        }
    }

    /**
     * True enables only the local key field; false enables only the server address field and its
     * test button.
     */
    private void setServerMode(boolean useLocal)
    {
        _connectionField.setEnabled(!useLocal);
        _testConnection.setEnabled(!useLocal);
        _localLicenseField.setEnabled(useLocal);
    }

    /**
     * Empty input is ignored without a message. A false return from saveLocalLicense means the key
     * was rejected; because that method disables the server record before checking the key, even a
     * rejected key leaves server mode switched off in storage.
     */
    private void activateLocalLicense()
    {
        String code = _localLicenseField.getText();

        if (code == null || code.isEmpty())
        {
            return;
        }

        try
        {
            if (LicenseManager.saveLocalLicense(code))
            {
                refreshLicenseInfo();
            }
            else
            {
                JOptionPane.showMessageDialog(this, "Invalid license.", "License Activation Error",
                          JOptionPane.ERROR_MESSAGE);
            }
        }
        catch (IOException e)
        {
            JOptionPane.showMessageDialog(this, "Failed to save local license. (" + e.toString() + ")",
                      "License Activation Error", JOptionPane.ERROR_MESSAGE);
        }
        catch (SecurityException e)
        {
            // A SecurityException from storage is reported as missing admin privileges.
            JOptionPane.showMessageDialog(this, "Failed to save local license. Not running with admin privileges.",
                      "License Activation Error", JOptionPane.ERROR_MESSAGE);
        }

    }

    /**
     * Saves the address first, then redraws the info and connects, so connection status lines
     * follow the new address line. Empty input is ignored, and a failed save shows a dialog and
     * skips the connection attempt.
     */
    private void activateServerLicense()
    {
        String address = _connectionField.getText();

        if (address == null || address.isEmpty())
        {
            return;
        }

        try
        {
            LicenseManager.saveServerLicense(address);
            refreshLicenseInfo();
            connectToServer();
        }
        catch (IOException e)
        {
            JOptionPane.showMessageDialog(this, "Failed to save server license.", "License Activation Error",
                      JOptionPane.ERROR_MESSAGE);
        }
        catch (SecurityException e)
        {
            JOptionPane.showMessageDialog(this, "Failed to save server license. Not running with admin privileges.",
                      "License Activation Error", JOptionPane.ERROR_MESSAGE);
        }

    }

    // <editor-fold defaultstate="collapsed" desc="Generated Code">
    private void initComponents()
    {
        // The test button receives the address field and this frame, so _connectionField must be
        // created before it.
        buttonGroup1 = new ButtonGroup();
        jScrollPane1 = new JScrollPane();
        _licenseInfoArea = new JTextArea();
        _localLicenseRadio = new JRadioButton();
        _localLicenseField = new JTextField();
        _serverLicenseRadio = new JRadioButton();
        _connectionField = new JTextField();
        _testConnection = new TestConnectionButton(_connectionField, this);
		  _activate = new JButton();
        _cancel = new JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        setName("Form");

        jScrollPane1.setName("jScrollPane1");

        _licenseInfoArea.setEditable(false);
        _licenseInfoArea.setColumns(20);
        _licenseInfoArea.setRows(5);
        _licenseInfoArea.setName("_licenseInfoArea");
        jScrollPane1.setViewportView(_licenseInfoArea);

        buttonGroup1.add(_localLicenseRadio);
        // Local mode is the default; the constructor may switch to server.
        _localLicenseRadio.setSelected(true);
        _localLicenseRadio.setText("Local license");
        _localLicenseRadio.setName("_localLicenseRadio");
        _localLicenseRadio.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                onLocalRadioSelected(evt);
            }
        });

        _localLicenseField.setName("_localLicenseField");

        buttonGroup1.add(_serverLicenseRadio);
        _serverLicenseRadio.setText("License server");
        _serverLicenseRadio.setName("_serverLicenseRadio");
        _serverLicenseRadio.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                onServerRadioSelected(evt);
            }
        });

        _connectionField.setName("_connectionField");

        _testConnection.setText("Test Connection");
        _testConnection.setName("_testConnection");

        _activate.setText("Activate");
        _activate.setName("_activate");
        _activate.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                onActivateClicked(evt);
            }
        });

        _cancel.setText("Quit");
        _cancel.setName("_cancel");
        _cancel.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                onQuitClicked(evt);
            }
        });

        // Horizontally the radios sit at the left edge, both text fields are indented 21 pixels,
        // and Activate and Quit align right; vertically the info area comes first and takes extra
        // height (preferred 185, no maximum).
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                  .addGroup(layout.createSequentialGroup()
                                            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                      .addComponent(_localLicenseRadio)
                                                      .addComponent(_serverLicenseRadio))
                                            .addGap(0, 0, Short.MAX_VALUE))
                                  .addGroup(layout.createSequentialGroup()
                                            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                      .addGroup(layout.createSequentialGroup()
                                                                .addContainerGap()
                                                                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 531, Short.MAX_VALUE))
                                                      .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                                                                .addGap(21, 21, 21)
                                                                .addComponent(_connectionField)
                                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                                .addComponent(_testConnection))
                                                      .addGroup(layout.createSequentialGroup()
                                                                .addGap(21, 21, 21)
                                                                .addComponent(_localLicenseField))
                                                      .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                                                                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                                .addComponent(_activate)
                                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                                .addComponent(_cancel)))
                                            .addContainerGap())
        );
        layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addGroup(layout.createSequentialGroup()
                                          .addContainerGap()
                                          .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 185, Short.MAX_VALUE)
                                          .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                          .addComponent(_localLicenseRadio)
                                          .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                          .addComponent(_localLicenseField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                          .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                          .addComponent(_serverLicenseRadio)
                                          .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                          .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                                    .addComponent(_connectionField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                                    .addComponent(_testConnection))
                                          .addGap(18, 18, 18)
                                          .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                                    .addComponent(_cancel)
									               .addComponent(_activate))
                                          .addContainerGap()));

        // Sizes the frame from the layout; the constructor's centering relies on this size.
        pack();
    }

    // </editor-fold>

	private void onActivateClicked(ActionEvent evt)
	{
        // The selected radio alone decides which activation path runs.
        if (_serverLicenseRadio.isSelected())
        {
            activateServerLicense();
        }
        else
        {
            activateLocalLicense();
        }
	}

    private void onLocalRadioSelected(ActionEvent evt)
    {
        setServerMode(true);
    }

    private void onServerRadioSelected(ActionEvent evt)
    {
        setServerMode(false);
    }

    private void onQuitClicked(ActionEvent evt)
    {
        System.exit(0);
    }

    /**
     * Windows and macOS get the system look and feel, other systems get Nimbus; any failure is
     * ignored and Swing keeps its default. The frame is built on the event dispatch thread because
     * its constructor creates and updates Swing components.
     */
    public static void main(String args[])
    {

        try
        {
            // A missing os.name falls back to an empty string, which matches neither prefix and so
            // selects Nimbus.
            boolean windows = System.getProperty("os.name", "").startsWith("Windows");
            boolean macintosh = System.getProperty("os.name", "").startsWith("Mac OS");

            if (windows || macintosh)
            {
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            }
            else
            {
                UIManager.setLookAndFeel("javax.swing.plaf.nimbus.NimbusLookAndFeel");
            }
        }
        catch (Exception e)
        {
        }

        java.awt.EventQueue.invokeLater(new Runnable()
        {
            public void run()
            {
                new LicenseActivatorGUI().setVisible(true);
            }
        });
    }

    /*
     * keep those components as member variables.
     */
    private ButtonGroup buttonGroup1;
    private JScrollPane jScrollPane1;
    private JTextArea _licenseInfoArea;
    private JRadioButton _localLicenseRadio;
	private JTextField _localLicenseField;
    private JRadioButton _serverLicenseRadio;
    private JTextField _connectionField;
    private JButton _testConnection;
	private JButton _activate;
    private JButton _cancel;
}
