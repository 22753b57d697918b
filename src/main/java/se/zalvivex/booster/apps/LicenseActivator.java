/*
 * Console tool that shows the installed license and then loops, reading new license keys from
 * standard input until the user enters an empty line, input ends, or the retry counter reaches
 * zero. Each pass reports the license state from LicenseManager, then parses the typed key with
 * License.parseLicenseKey, checks its product type with isProductValid and installs it through
 * LicenseManager.installLicense. LicenseManager.loadLicense runs once before the loop. Hardware
 * codes for the restriction check come from NativeUtils.calc through an anonymous
 * RestrictionsHelper.
 */
package se.zalvivex.booster.apps;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import se.zalvivex.booster.util.License;
import se.zalvivex.booster.util.LicenseManager;
import se.zalvivex.prti1516.NativeUtils;

public class LicenseActivator {
    
    public static void main(String args[]) {
        
        System.out.println("");
        System.out.println("License Activator for Acme Booster(tm)");
        System.out.println("Copyright (c) 2007-2011 Acme Software AB, http://www.acme.example");
        System.out.println("");

        // The warning is printed when isRestrictedEnvironment returns false, and the tool still
        // carries on.
        if (!LicenseManager.isRestrictedEnvironment()) {
            System.out.println("WARNING: Acme Booster(tm) License Activator is not running as root user. This means that entered license keys may be accepted as valid licenses but not stored on the system. We strongly recommend that you run Acme Booster(tm) License Activator as root user instead.");
            System.out.println("");
        }

        // Helper that computes hardware codes for the restriction check
        LicenseManager.RestrictionsHelper restrictions = new LicenseManager.RestrictionsHelper() {
            @Override
            public long computeHardwareCode(long seed) {
                return NativeUtils.calc(seed);
            }
        };
        
        // Load current license
        LicenseManager.loadLicense(true);
        
        // The loop has no condition; it ends only through the returns for a zero counter or an
        // empty or missing key. The counter goes 3, 2, 1, and at 0 the program ends after showing
        // the status once more.
        for (int retriesLeft = 3; ; retriesLeft--) {           
            if (!LicenseManager.hasNoLicense()) {
                boolean productLicensed = LicenseManager.isProductLicensed();
                boolean expired = LicenseManager.isLicenseExpired();
                
                String hardwareRestrictionsFailureString = LicenseManager.checkRestrictions(restrictions);
                boolean hardwareRestrictionsMatch = (hardwareRestrictionsFailureString == null);
                
                // Expiry is tested first among the failure cases, so an expired license reports
                // expiry even if its product is also unlicensed.
                if (productLicensed && !expired) {
                    System.out.println("Current license:");
                    LicenseManager.printLicenseDetails(System.out);
                    
                    if (!hardwareRestrictionsMatch) {
                        System.out.println("Incorrect hardware lock: " + hardwareRestrictionsFailureString);
                    }
                    
                } else if (expired) {
                    System.out.println("The license has expired.");
                    
                } else {
                    System.out.println("Invalid license.");
                }
            } else {
                System.out.println("No active license.");
            }          
            
           System.out.println("");
      
           // Check if entered wrong license too many times
           if (retriesLeft == 0) {
               System.out.println("License entry failed");
               return;
           }
           
           // Ask for a new license
           System.out.println("Please enter new license number or <ENTER> to exit:");
           System.out.print("> ");
          
           BufferedReader inputReader = new BufferedReader(new InputStreamReader(System.in));
           
           String licenseKey = "";
           try {
               // On IOException the key stays empty and the next check ends the program. readLine
               // returns null at end of input, which also ends it.
               licenseKey = inputReader.readLine();
           } catch (IOException e) {   
           }
           
           // End if nothing was entered
           if (licenseKey == null || licenseKey.length() == 0) {
               return;
           }
           
          try {
               // Trimming happens after the empty check, so a key of only spaces is still passed
               // to parseLicenseKey, as an empty string.
               licenseKey = licenseKey.trim();
          
               // Check new license
               License license = License.parseLicenseKey(licenseKey);
                
               if (license == null) {
                   System.out.println("Incorrect license.");
              
               } else if (!isProductValid(license)) {
                   System.out.println("Incorrect product.");
                
               } else {
                   LicenseManager.installLicense(licenseKey);
                   
                   System.out.println("New license accepted.");
               } 
               System.out.println("");
               
               // Reset retries counter
               retriesLeft = 3;
              
          } catch (SecurityException e) {
              System.out.println("Security settings prevent license from being stored.");
              System.out.println("Contact your administrator.");
          }
        }
    }

    /**
     * Only productType 7000 is accepted; any other value is rejected as the wrong product.
     */
    private static boolean isProductValid(License l) {
        if (l.productType == 7000) {
            return true;
        } else {
            return false;
        }
    }
}
