/*
 * Parses the command's flags, stops if the core is offline, then builds one row per internal
 * endpoint followed by one per external endpoint and prints them as a table. The arguments are
 * checked before the core is queried, so a bad argument cancels the command without touching the
 * core.
 */
package se.zalvivex.booster.apps;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import se.zalvivex.booster.config.BoosterConfig;
import se.zalvivex.booster.types.EndpointInfo;
import se.zalvivex.cli.Command;
import se.zalvivex.cli.CommandCancelledException;
import se.zalvivex.cli.table.TextTable;

/**
 * Lists the endpoints registered on the internal side, then those known from peers on the
 * external side, in a single table.
 */
class ShowEndpointsCommand extends Command {

  private final BoosterCore core;
  private static final String[] BASIC_HEADERS = { "Side", "Id", "Name", "Type", "Route", "Home address" };
  private static final String[] VERBOSE_HEADERS = { "Side", "Id", "Name", "Type", "Route", "Home address", "Description" };

  ShowEndpointsCommand(BoosterCore core) {
    this.core = core;
  }

  @Override
  public void execute() throws IOException {
    boolean verbose = false;
    String arg;
    // The loop consumes every argument, and any repeat of -v or -verbose has no further effect.
    while ((arg = args.next()) != null) {
      if (arg.equals("-verbose") || arg.equals("-v")) {
        verbose = true;
      } else {
        // "?" prints the help without the error line, while any other unknown token is reported
        // first. In both cases the command is then cancelled.
        if (!arg.equalsIgnoreCase("?")) out.println("Invalid argument: " + arg);
        printHelp(out);
        throw new CommandCancelledException("");
      }
    }
    if (core.getStatus() == BoosterCore.CoreStatus.Offline) {
      out.println("Core is offline");
      return;
    }
    List<Object[]> rows = new ArrayList<>();
    for (EndpointInfo endpoint : core.getInternalEndpoints()) {
      rows.add(formatRow("Internal", endpoint, verbose));
    }
    for (EndpointInfo endpoint : core.getExternalEndpoints()) {
      rows.add(formatRow("External", endpoint, verbose));
    }
    // The header array and the rows from formatRow must agree in width: seven columns when
    // verbose, six otherwise. The table is printed even when there are no rows, and the note
    // follows it.
    TextTable.printWithHeaders(verbose ? VERBOSE_HEADERS : BASIC_HEADERS, rows, out);
    if (rows.isEmpty()) out.println("No endpoints");
  }

  private Object[] formatRow(String side, EndpointInfo endpoint, boolean verbose) {
    String id = BoosterConfig.formatEndpointId(endpoint.getId());
    // The route joins the endpoint's address with its hop count, so address A with 2 hops gives
    // "A(2)".
    String route = endpoint.getAddress() + "(" + endpoint.getHopCount() + ")";
    if (verbose) {
      return new Object[] { side, id, endpoint.getNickname(), core.getTypeName(endpoint), route, endpoint.getHomeAddress(),
          endpoint.getDescription() };
    }
    return new Object[] { side, id, endpoint.getNickname(), core.getTypeName(endpoint), route, endpoint.getHomeAddress() };
  }

  @Override
  public void printHelp(PrintWriter writer) {
    printOption(writer, "-verbose|-v", "Verbose mode");
    printOption(writer, "<cr>", "");
  }
}
