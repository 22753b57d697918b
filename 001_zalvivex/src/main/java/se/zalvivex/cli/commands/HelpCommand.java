package se.zalvivex.cli.commands;

import se.zalvivex.cli.CliCommand;

/**
 * help: how to use the command line.
 */
public class HelpCommand extends CliCommand {
    @Override
    public void execute() {
        out.println("Help may be requested at any point in a command by entering a question mark '?'.");
        out.println("If nothing matches, the help list will be empty and you must back up until");
        out.println("entering a '?' shows the available options.");
        out.println("Two styles of help are provided:");
        out.println("1. Full help is available when you are ready to enter a command argument");
        out.println("   (e.g. 'show ?') and describes each possible argument.");
        out.println("2. Partial help is provided when an abbreviated argument is entered and you");
        out.println("   want to know what arguments match the input (e.g. 'show c?').");
        out.println("The TAB key completes commands where the terminal supports it.");
        out.println("Output can be filtered with '| begin <regex>', '| include <regex>' or");
        out.println("'| exclude <regex>' after a command (e.g. 'show config | include port').");
        out.println("'enable' enters privileged mode, 'configure' enters configuration mode,");
        out.println("where changed settings are committed on 'exit'.");
    }
}
