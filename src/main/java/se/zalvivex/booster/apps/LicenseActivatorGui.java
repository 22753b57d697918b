/*
 * Swing window for viewing, installing, removing and hardware-checking the license held by
 * LicenseManager. The constructor builds the layout, shows the frame and then calls
 * refreshLicenseStatus, which loads the stored license and writes its description into the
 * read-only text area. A single ButtonListener handles all four buttons by comparing the event
 * source with the button fields, and each action ends in a dialog; activation and deactivation
 * also rewrite the text area. describeLicense turns a License into the text shown both in the
 * confirmation dialog and in the area, and main picks a look and feel before creating the frame.
 */
package se.zalvivex.booster.apps;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormat;
import java.util.Date;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

import se.zalvivex.booster.swingutil.IconLoader;
import se.zalvivex.booster.util.License;
import se.zalvivex.booster.util.LicenseManager;
import se.zalvivex.prti1516.NativeUtils;

public class LicenseActivatorGui extends JFrame {
  /**
   * Holds this frame so that the inner listener can pass it as the parent of its dialogs.
   */
  private LicenseActivatorGui frame = this;
  private static Font titleFont = new Font("Arial", Font.BOLD, 14);
  private static Font infoTitleFont = new Font("Arial", Font.BOLD, 12);
  private static Font textFont = new Font("Arial", Font.PLAIN, 11);
  
  private static ImageIcon licenseIcon = IconLoader.load("license-icon.gif");
  private static ImageIcon appIcon = IconLoader.load("booster-16.png");
  
  // License flag bits
  private static int hardwareLockFlag = 128;
  /**
   * Each flag is a single bit tested through hasFlag. The poolable and machine-lock bits change
   * the described lock type only when the hardware-lock bit 128 is also set.
   */
  private static int poolableLicenseFlag = 256;
  private static int machineLockFlag = 1024;
  
  private JTextArea licenseArea;
  private JTextField keyField;
  private JButton activateButton;
  private JButton deactivateButton;
  private JButton quitButton;
  private JButton checkHardwareButton;
  
  private int retriesLeft;
  
  public LicenseActivatorGui() {
    setDefaultCloseOperation(EXIT_ON_CLOSE);
    
    // Icon
    setIconImage(appIcon.getImage());
    
    // Size and title
    setSize(700, 400);
    setTitle("Acme Booster(tm) License Activator");
    
    // Content panel
    getContentPane().add(buildContentPanel());
    
    retriesLeft = 3;
    
    // Position in center of screen
    Dimension desktopSize = Toolkit.getDefaultToolkit().getScreenSize();
    // Centers the frame using the 700 by 400 size set above; for example, on a 1920 by 1080 screen
    // the corner goes to (610, 340).
    this.setLocation((desktopSize.width / 2 - this.getWidth() / 2), (desktopSize.height / 2 - this.getHeight() / 2));
    
    pack();
    // The frame is made visible before refreshLicenseStatus runs, so the root warning dialog it
    // may raise appears over the shown window.
    setVisible(true);
    
    // Load and check current license 
    refreshLicenseStatus();
  }
  
  // Builds main content panel and returns it
  private JPanel buildContentPanel() {
    JPanel contentPanel = new JPanel();
    contentPanel.setLayout(new BorderLayout());
    
    // Layout constraints
    GridBagConstraints c = new GridBagConstraints();
    // One GridBagConstraints object is reused for both grid panels, and its gridy is advanced
    // after each add so that components stack in one column.
    c.anchor = GridBagConstraints.NORTHWEST;
    c.gridx = 0;
    c.gridy = 0;
    
    // Info panel
    JPanel infoPanel = new JPanel();
    infoPanel.setLayout(new GridBagLayout());
    
    // Space
    infoPanel.add(new JLabel(" "), c);
    c.gridy++;
    
    // Current license label
    JLabel currentLicenseLabel = new JLabel("Activated License:");
    currentLicenseLabel.setFont(titleFont);
    currentLicenseLabel.setIconTextGap(15);
    currentLicenseLabel.setIcon(licenseIcon);
    infoPanel.add(currentLicenseLabel, c);
    
    // Current license info
    JPanel textPanel = new JPanel();
    // Fifteen rows by forty columns sets the preferred size that pack uses for the text area.
    licenseArea = new JTextArea(15, 40);
    licenseArea.setFont(textFont);
    licenseArea.setEditable(false);
    licenseArea.setBorder(new CompoundBorder(new LineBorder(Color.gray, 1, false), new EmptyBorder(10, 10, 10, 10)));
    licenseArea.setBackground(new Color(255, 255, 255));
    
    textPanel.add(licenseArea);
    
    JPanel buttonPanel = new JPanel();
    buttonPanel.setLayout(new BorderLayout());
    
    // One listener instance serves all four buttons and tells them apart by the event source.
    ButtonListener buttonListener = new ButtonListener();
    
    activateButton = new JButton("Activate");
    activateButton.addActionListener(buttonListener);
    deactivateButton = new JButton("Deactivate");
    deactivateButton.addActionListener(buttonListener);
    quitButton = new JButton("Quit");
    quitButton.addActionListener(buttonListener);
    checkHardwareButton = new JButton("Check Hardware Lock");
    checkHardwareButton.addActionListener(buttonListener);
    
    JPanel leftButtonPanel = new JPanel();
    leftButtonPanel.add(activateButton);
    leftButtonPanel.add(deactivateButton);
    leftButtonPanel.add(checkHardwareButton);
    
    JPanel rightButtonPanel = new JPanel();
    rightButtonPanel.add(quitButton);
    
    buttonPanel.add(leftButtonPanel, BorderLayout.WEST);
    buttonPanel.add(rightButtonPanel, BorderLayout.EAST);
    
    // New license panel
    JPanel licensePanel = new JPanel();
    licensePanel.setLayout(new GridBagLayout());
    
    keyField = new JTextField();
    
    JLabel licenseKeyLabel = new JLabel("Enter new License Activation Key:");
    
    // Reusing c here carries over the NORTHWEST anchor, and resetting gridx and gridy restarts the
    // column at the top of licensePanel.
    c.insets = new Insets(5, 5, 5, 5);
    c.gridx = 0;
    c.gridy = 0;
    
    licensePanel.add(licenseKeyLabel, c);
    c.gridy++;
    // From here on, fill and weightx make the key field and the button row stretch across the
    // panel width.
    c.fill = GridBagConstraints.HORIZONTAL;
    c.weightx = 100.0;
    licensePanel.add(keyField, c);
    c.gridy++;
    licensePanel.add(buttonPanel, c);
    
    // Build content panel
    contentPanel.add(infoPanel, BorderLayout.NORTH);
    contentPanel.add(textPanel, BorderLayout.CENTER);
    contentPanel.add(licensePanel, BorderLayout.SOUTH);
    
    return contentPanel;
  }
  
  private final class ButtonListener implements ActionListener {
    
    // Helper that computes hardware codes for the restriction check
    LicenseManager.RestrictionsHelper restrictions = new LicenseManager.RestrictionsHelper() {
      @Override
      public long computeHardwareCode(long seed) {
        return NativeUtils.calc(seed);
      }
    };
    
    @Override
    public final void actionPerformed(ActionEvent ev) {
      
      // Quit
      if (ev.getSource() == quitButton) {
        // Exits the JVM at once, so no later branch runs for the quit button.
        System.exit(0);
      }
      
      // Activate license
      if (ev.getSource() == activateButton) {
        String licenseKey = keyField.getText();
        
        // No license entered
        if (licenseKey == null || licenseKey.length() == 0) {
          return;
        }
        
        // Reset retries counter
        retriesLeft = 3;
        
        try {           
          licenseKey = licenseKey.trim();
          
          // Check new license
          License license = License.parseLicenseKey(licenseKey);
          
          // Invalid license
          if (license == null) {
            JOptionPane.showMessageDialog(frame, "Incorrect license.", "License Activation Error", JOptionPane.ERROR_MESSAGE);
          
            // Incorrect product
          } else if (!isProductValid(license)) {  
            JOptionPane.showMessageDialog(frame, "Incorrect product.", "License Activation Error", JOptionPane.ERROR_MESSAGE);
          
            // Show info and ask for confirmation
          } else { 
            String licenseInfo = "Are you sure that you want to activate the entered license?\n\n" + describeLicense(license);
            
            int choice = JOptionPane.showConfirmDialog(frame, licenseInfo, "Confirm Activation", JOptionPane.YES_NO_OPTION);
            
            // The install happens only on YES; choosing NO or closing the dialog leaves the stored
            // license unchanged.
            if (choice == JOptionPane.YES_OPTION) { 
              // The area is then filled from LicenseManager.getLicense rather than from the parsed
              // object, so it shows what the manager holds after installLicense.
              LicenseManager.installLicense(licenseKey);
              
              // Update info panel in GUI
              licenseArea.setText(describeLicense(LicenseManager.getLicense()));
              
              // Show info panel
              JOptionPane.showMessageDialog(frame, "New License Accepted.\n\n\n (To verify that the correct hardware for the license\ncan be detected, press the \" Check Hardware Lock\" button)", "License Activation Complete", JOptionPane.INFORMATION_MESSAGE);
            }
          }

          // Reset retries counter
          retriesLeft = 3;
          
        } catch (SecurityException e) {
          // A SecurityException from parsing or installing lands here, and the area text is left
          // as it was.
          JOptionPane.showMessageDialog(frame, "Security settings prevent license from being stored. Contact your administrator.", "License Activation Error", JOptionPane.ERROR_MESSAGE);
        }
        retriesLeft--;
        
        // Deactivate license
      } else if (ev.getSource() == deactivateButton) {
        
        // Deactivation checks the license LicenseManager already holds in memory, without
        // reloading it first.
        License currentLicense = LicenseManager.getLicense();
        
        if (currentLicense != null) {
          int choice = JOptionPane.showConfirmDialog(frame,
                                                     "Are you sure that you want to deactivate the license?",
                                                     "License deactivation",
                                                     JOptionPane.YES_NO_OPTION);
          
          if (choice == JOptionPane.YES_OPTION) { 
            
            try {
              // A false result only warns and leaves the text area unchanged; the area is cleared
              // only on success.
              boolean clearSuccessful = LicenseManager.clearLicense();
              
              if (!clearSuccessful) {
                JOptionPane.showMessageDialog(frame, "The license may not have been deactivated correctly. Restart the License Activator to verify.", "License Dectivation Error", JOptionPane.WARNING_MESSAGE);
                
              } else {
                // Clear info panel in GUI
                licenseArea.setText("No activated license");

                JOptionPane.showMessageDialog(frame, "License was deactivated");
              }
              
            } catch (SecurityException e) {
              JOptionPane.showMessageDialog(frame, "Security settings prevent license from being deactivated. Contact your administrator.", "License Deactivation Error", JOptionPane.ERROR_MESSAGE);
            }
          }
        } else {
           JOptionPane.showMessageDialog(frame, "There is no activated license to deactivate.");
        }
        
      } else if (ev.getSource() == checkHardwareButton) {    
        
        // Load license
        LicenseManager.loadLicense(false);
        
        // Check if there is license
        if (LicenseManager.getLicense() == null) {
          // Reached when no license is held after the reload just above, so the result reflects
          // the stored license rather than what the window last showed.
          JOptionPane.showMessageDialog(frame, "There is no activated license to check the hardware for.");
          
          return;
        }
        
        // Check hardware restrictions
        String hardwareRestrictionsFailureString = LicenseManager.checkRestrictions(restrictions);
        // checkRestrictions returns null when the hardware matches, and otherwise a text
        // describing the failure, which is shown in the warning.
        boolean hardwareRestrictionsMatch = (hardwareRestrictionsFailureString == null);
        
        // If hardware restrictions don't match -> restriction failed
        if (!hardwareRestrictionsMatch) {
          JOptionPane.showMessageDialog(frame, "The required hardware for this license cannot be detected:\n\n" + hardwareRestrictionsFailureString, 
                                        "License Warning", JOptionPane.WARNING_MESSAGE);
          return;
        }
        
        // Correct hardware detected
        JOptionPane.showMessageDialog(frame, "The required hardware for this license was successfully detected.", 
                                      "License Hardware Detected", JOptionPane.INFORMATION_MESSAGE);
        
      }
    }
  }

  // Updates Info panel text area with information from current license
  private void refreshLicenseStatus() {
    // Helper that computes hardware codes (not used here)
    LicenseManager.RestrictionsHelper restrictions = new LicenseManager.RestrictionsHelper() {
      @Override
      public long computeHardwareCode(long seed) {
        return NativeUtils.calc(seed);
      }
    };
    
    // Load current license 
    LicenseManager.loadLicense(false);
    
    // Check what type of license exists and display appropriate info
    if (!LicenseManager.hasNoLicense()) {
      
      // Check type of license
      boolean productLicensed = LicenseManager.isProductLicensed();
      // When the license is expired, that branch wins even if the product is also unlicensed.
      boolean expired = LicenseManager.isLicenseExpired();
      
      // Check if valid and active
      if (productLicensed && !expired) {
        // Load current license information and display in info panel
        License currentLicense = LicenseManager.getLicense();
        licenseArea.setText(describeLicense(currentLicense));
        
        // Not valid: the license is expired or the product is not licensed
      } else if (expired) {
        // These branches append to the current area text instead of replacing it; when called from
        // the constructor the area is empty, so the text starts with the blank lines.
        licenseArea.setText(licenseArea.getText() + "\n\n  The license has expired or is invalid.");
        
      } else {
        licenseArea.setText(licenseArea.getText() + "\n   No activated license or an invalid license.");
      }
      
      // No active license
    } else {
      // Returning here means the root warning below is shown only when some license record exists.
      licenseArea.setText("No active license");
      return;
    }
    
    // Show warning message if not running as root/admin
    if (!LicenseManager.isRestrictedEnvironment()) {
      // The dialog is modal, so the constructor does not return until it is dismissed.
      JOptionPane.showMessageDialog(frame, "Acme Booster(tm) License Activator is not running as root user. This means that entered license keys may be accepted as valid licenses but not stored on the system. We strongly recommend that you run Acme Booster(tm) License Activator as root user instead.", "User Level Warning", JOptionPane.WARNING_MESSAGE);
    }
  }
  
  // Creates and returns a string with information about the license
  private String describeLicense(License license) {
    String info = "";
    
    // Expired notification
    if (license.isExpired()) {
      info += "*** WARNING! This license has expired! ***\n\n";
    }
    
    // License info
    info += "User name: " + license.licensee + "\n";
    
    String expiresStr = "";
    // An expiry date equal to new Date(0L) is printed as an empty Expires value; any other date
    // uses the default locale's date format.
    if (!license.expiryDate.equals(new Date(0L))) {
      expiresStr = DateFormat.getDateInstance().format(license.expiryDate);
    }
    info += "Expires: " + expiresStr + "\n";
    
    // Indicate hardware lock information
    if ((hasFlag(license, hardwareLockFlag))) {
      
      // Machine
      if ((hasFlag(license, machineLockFlag))) {
        // With bit 128 set, machine lock 1024 is checked before the poolable bit 256, so flags
        // 1152 (128+1024) give this line even if 256 is also set.
        info += "Locked to machine ID\n";
        
        // USB dongle Pro
      } else if ((hasFlag(license, poolableLicenseFlag))) {
        // Flags 384 (128+256) without 1024 land here. A flags value lacking 128, such as 256
        // alone, adds no lock line at all.
        info += "USB-dongle pro (green) nr: " + license.hardwareId + "\n";
        
        // USB dongle
      } else {
        info += "USB-dongle standard (blue) nr: " + license.hardwareId + "\n";
      }
    }
    
    return info;
  }

  /**
   * Only productType 7000 passes, the same check the console activator makes.
   */
  private static boolean isProductValid(License l) {
    if (l.productType == 7000) {
      return true;
    } else {
      return false;
    }
  }
  
  private static boolean hasFlag(License l, int flag) {
    // All bits of flag must be set, not just any of them; for example, flags 1152 with flag 1024
    // gives 1152 & 1024 == 1024, so the result is true.
    if ((l.flags & flag) == flag) {
      return true;
    } else {
      return false;
    }
  }
  
  public static void main(String[] args) {
    
    boolean macOSVersion = false;
    boolean windowsVersion = false;
    
    try {
      // A missing os.name property falls back to an empty string, which selects the Nimbus branch.
      windowsVersion = System.getProperty("os.name", "").startsWith("Windows");
      macOSVersion = System.getProperty("os.name", "").startsWith("Mac OS");
      
      // Use System Laf for Windows and Mac
      if (windowsVersion || macOSVersion) {
          UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
      } else {
          // Any failure to set a look and feel is swallowed by the catch below, leaving Swing's
          // default, and the frame is still created.
          UIManager.setLookAndFeel("com.sun.java.swing.plaf.nimbus.NimbusLookAndFeel");
      }
    }
    catch (Exception e)  {}
    
    // The constructor shows the frame itself, so no reference is kept.
    new LicenseActivatorGui();
  }
}
