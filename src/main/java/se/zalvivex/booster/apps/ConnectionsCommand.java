/*
 * Prints the core's internal and then external connections as a text table. Arguments are read
 * first: "-verbose" or "-v" adds a Capabilities column, "?" prints help, and any other argument
 * prints an error and help. Both help cases cancel the command. Each connection becomes a String
 * row whose column order must match the chosen header array.
 */
package se.zalvivex.booster.apps;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import se.zalvivex.booster.ConnectionInfo;
import se.zalvivex.cli.CliCommand;
import se.zalvivex.cli.CommandCancelledException;
import se.zalvivex.cli.table.TextTable;

class ConnectionsCommand extends CliCommand {

  private final BoosterCore core;
  /**
   * Column order here must match the non-verbose row in addConnectionRow; VERBOSE_HEADERS adds one
   * trailing column for capabilities.
   */
  public static final String[] BASIC_HEADERS = { "Type", "Local socket", "Remote socket", "State", "Flags", "Security" };
  public static final String[] VERBOSE_HEADERS = { "Type", "Local socket", "Remote socket", "State", "Flags", "Security", "Capabilities" };

  public ConnectionsCommand(BoosterCore core) {
    this.core = core;
  }

  @Override
  public void execute() throws IOException {
    boolean verboseMode = false;

    String arg;
    // Arguments are consumed until next() returns null. A repeated -v is harmless.
    while ((arg = arguments.next()) != null) {
      if (arg.equals("-verbose") || arg.equals("-v")) {
        verboseMode = true;
      } else {
        // "?" matches in any case and skips the error line, but it still cancels with an empty
        // message after printing help.
        if (!arg.equalsIgnoreCase("?")) out.println("Invalid argument: " + arg);
        printHelp(out);
        throw new CommandCancelledException("");
      }
    }

    List<Object[]> rows = new ArrayList<>();
    // Internal rows are added before external ones, and each row carries its origin in the Type
    // column.
    for (ConnectionInfo ci : core.getInternalConnections()) {
      addConnectionRow(rows, ci, "Internal", verboseMode);
    }
    for (ConnectionInfo ci : core.getExternalConnections()) {
      addConnectionRow(rows, ci, "External", verboseMode);
    }
    if (verboseMode) {
      TextTable.printWithHeaders(VERBOSE_HEADERS, rows, out);
    } else {
      TextTable.printWithHeaders(BASIC_HEADERS, rows, out);
    }
    // The table call runs even with no rows, and this message is printed after it.
    if (rows.isEmpty()) out.println("No active connections");
  }

  /**
   * The Flags column is filled from getInternalState. In verbose mode a seventh cell comes from
   * getCapabilities().toString(). Rows are String arrays stored as Object[].
   */
  public void addConnectionRow(List<Object[]> rows, ConnectionInfo connection, String type, boolean verbose) {
    Object[] row;
    if (verbose) {
      row = new String[] {
          type,
          connection.getLocalAddress().toString(),
          connection.getRemoteAddress().toString(),
          connection.getState().toString(),
          connection.getInternalState(),
          connection.getSecurity(),
          connection.getCapabilities().toString()
      };
    } else {
      row = new String[] {
          type,
          connection.getLocalAddress().toString(),
          connection.getRemoteAddress().toString(),
          connection.getState().toString(),
          connection.getInternalState(),
          connection.getSecurity()
      };
    }
    rows.add(row);
  }

  @Override
  public void printHelp(PrintWriter writer) {
    printOption(writer, "-verbose|-v", "Verbose mode");
    // The "<cr>" entry shows the command may be run with no arguments.
    printOption(writer, "<cr>", "");
  }

}
