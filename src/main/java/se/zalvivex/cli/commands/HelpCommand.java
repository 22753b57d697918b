/*
 * Prints a fixed text about the command line: listing commands with '?', abbreviating them, output
 * filters, and the enable, configure and exit flow.
 */
package se.zalvivex.cli.commands;

import se.zalvivex.cli.CliCommand;

/**
 * help: how to use the command line.
 */
public class HelpCommand extends CliCommand {
    /**
     * Takes no arguments and does not look at the session.
     */
    @Override
    public void execute() {
        out.println("Type '?' for the commands available here, or after a command for its arguments");
        out.println("(e.g. 'show ?'). A word ending in '?' lists the commands that start with it");
        out.println("(e.g. 'show c?'). Commands may be shortened as long as they stay unique.");
        out.println("TAB completes commands where the terminal supports it.");
        out.println("'<command> | begin|include|exclude <regex>' filters the output of a command");
        out.println("(e.g. 'show config | include port').");
        out.println("'enable' enters privileged mode and 'disable' leaves it. 'configure' enters");
        out.println("configuration mode; 'exit' there commits the changed settings.");
    }
}
