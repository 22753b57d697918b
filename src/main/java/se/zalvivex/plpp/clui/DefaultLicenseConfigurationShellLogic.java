/*
 * Runs a console dialog that turns the user's choice into a new settings bundle. configure reads
 * one option line and then takes either the local-key path or the server path. The local path
 * wraps the typed key in a new host record, keeps the incoming settings and switches server use
 * off. The server path reads an address, feeds answers to the supplied prompt object until it
 * reports completion, and builds a license record from its getters. All steps share one reader
 * over standard input, and a failure to read or parse the option surfaces as ConfigurationAborted.
 */
package se.zalvivex.plpp.clui;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import se.zalvivex.plpp.storage.HostInfo;
import se.zalvivex.plpp.storage.LicenseRecord;
import se.zalvivex.plpp.storage.SettingsBundle;
import se.zalvivex.plpp.exception.ConfigurationAborted;

public final class DefaultLicenseConfigurationShellLogic {
    public static SettingsBundle configure(String appName, ServerConfigurationPrompt serverConfigurationPrompt, SettingsBundle config) throws ConfigurationAborted{
        try {
            // One reader is shared by every helper, because a second BufferedReader on System.in
            // could miss lines this one has already buffered.
            BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
            Option option = readOption(console, appName);

            // readOption only returns LOCAL or SERVER or throws, so with this enum one case always
            // returns and the throw after the switch is there for the compiler.
            switch (option) {
            case LOCAL: return readLocalLicense(console, config);
            case SERVER: return readServerLicense(console, serverConfigurationPrompt, config);
            }
        } catch (FailedToReadOption e) {
            // FailedToReadOption is private to this class, so its message is carried out in the
            // public ConfigurationAborted.
            throw new ConfigurationAborted(e.getMessage());
        }
        
        throw new ConfigurationAborted();
    }

    /**
     * Prints the menu, reads one line and maps "l" or "s" in either case to an option; the line is
     * not trimmed, so " l" is rejected as unparsable.
     */
    private static Option readOption(BufferedReader console, String appName) throws FailedToReadOption {
        System.out.println(appName + "\n\nPlease choose either local license (press L) or server license (press S):");

        String optionString;
        try {
            optionString = console.readLine();
        } catch (IOException e) {
            throw new FailedToReadOption(e.getMessage());
        }

        // readLine returns null at end of input, for example when standard input is closed, and
        // this is reported as a read failure.
        if (optionString == null)
            throw new FailedToReadOption("Failed to read option");

        if (optionString.equalsIgnoreCase("l"))
            return Option.LOCAL;
        else if (optionString.equalsIgnoreCase("s"))
            return Option.SERVER;
        else
            throw new FailedToReadOption("Failed to parse option");     
    }

    private static SettingsBundle readLocalLicense(BufferedReader console, SettingsBundle config) throws ConfigurationAborted {
        System.out.println("Please Enter License Key:");
        try {
            // The key line is used as typed; at end of input readLine returns null and that null
            // is what goes into the HostInfo.
            String localLicense = console.readLine();
            SettingsBundle settingsBundle = new SettingsBundle(new HostInfo(localLicense), config.settings);
            // Server use is switched off on the settings of the returned bundle so the local key
            // is the one that applies.
            settingsBundle.settings.setServerEnabled(false);
            return settingsBundle;
        } catch (IOException e) {
            throw new ConfigurationAborted("Failed to read license number");
        }
    }

    private static SettingsBundle readServerLicense(BufferedReader console, ServerConfigurationPrompt serverConfigurationPrompt, SettingsBundle config) throws ConfigurationAborted {
        System.out.println("Please Enter server address:");
        try {
            String server = console.readLine();
            
            // The first prompt is fetched before the loop; if isComplete is already true, no
            // question is printed and only the address is read.
            String nextPrompt = serverConfigurationPrompt.getInitialPrompt();

            while (!serverConfigurationPrompt.isComplete()) {
                System.out.println(nextPrompt);
                String value = console.readLine();

                // Each answer is handed over and the returned string becomes the next prompt, so
                // the prompt object alone decides how many questions follow and when to stop.
                nextPrompt = serverConfigurationPrompt.processInput(value);
            }
            
            // Keeps the incoming host info and replaces the settings with a record built from the
            // typed address and the values the prompt object collected.
            return new SettingsBundle(config.host, 
                                      new LicenseRecord(server, 
                                                        serverConfigurationPrompt.getProductName(), 
                                                        serverConfigurationPrompt.getPort(), 
                                                        serverConfigurationPrompt.getTimeout(), 
                                                        serverConfigurationPrompt.getRetryCount(),
                                                        true));
        } catch (IOException e) {
            throw new ConfigurationAborted("Failed to read server configuration");
        }
    }

    private enum Option {
        LOCAL,
        SERVER
    };

    /**
     * Checked exception used only inside this class to carry an option failure from readOption to
     * configure.
     */
    private static class FailedToReadOption extends Exception {
        public FailedToReadOption(String message) {
            super(message);
        }
    }
}
