/*
 * Parses the command's options first and only then reads the core, so a bad option is reported
 * even while the core is offline. Each peer booster from the core becomes one row, with a basic or
 * verbose column set. TextTable sorts the rows on the id column and prints them under the matching
 * header array.
 */
package se.zalvivex.booster.apps;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import se.zalvivex.booster.PeerBooster;
import se.zalvivex.cli.Command;
import se.zalvivex.cli.CommandCancelledException;
import se.zalvivex.cli.table.TextTable;

/**
 * Lists the peer boosters the core knows, sorted by id.
 */
class ShowPeersCommand extends Command {

  private final BoosterCore core;
  private static final String[] BASIC_HEADERS = { "right:Id", "Name", "Address", "Status", "Route" };
  private static final String[] VERBOSE_HEADERS = { "right:Id", "Name", "Address", "Status", "Route", "Version", "Security", "Child" };

  ShowPeersCommand(BoosterCore core) {
    this.core = core;
  }

  @Override
  public void execute() throws IOException {
    boolean verbose = false;
    String arg;
    // The loop reads until args.next() returns null. The only accepted options are -verbose and
    // -v, and any other argument ends the command.
    while ((arg = args.next()) != null) {
      if (arg.equals("-verbose") || arg.equals("-v")) {
        verbose = true;
      } else {
        // A bare "?" skips the error line, so it just prints help. In both cases
        // CommandCancelledException stops execute before any table is printed.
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
    for (PeerBooster peer : core.getBoosterPeers()) {
      String route = peer.isDirect() ? "direct" : "indirect";
      // Verbose rows have eight cells and basic rows five, in the same order as VERBOSE_HEADERS
      // and BASIC_HEADERS. Adding a column means changing both the row and its header array.
      if (verbose) {
        rows.add(new Object[] { peer.getBoosterId(), peer.getName(), peer.getAddressString(), peer.getStatus(), route,
            peer.getVersion(), peer.getSecurityLevel(), peer.isChild() ? "yes" : "no" });
      } else {
        rows.add(new Object[] { peer.getBoosterId(), peer.getName(), peer.getAddressString(), peer.getStatus(), route });
      }
    }
    TextTable.sortByColumn(rows, 0);
    TextTable.printWithHeaders(verbose ? VERBOSE_HEADERS : BASIC_HEADERS, rows, out);
    // The header row is printed even with no rows, and this line then follows it.
    if (rows.isEmpty()) out.println("No peers");
  }

  @Override
  public void printHelp(PrintWriter writer) {
    printOption(writer, "-verbose|-v", "Verbose mode");
    printOption(writer, "<cr>", "");
  }
}
