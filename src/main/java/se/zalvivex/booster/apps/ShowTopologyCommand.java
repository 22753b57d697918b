/*
 * Builds a table of the booster network in one pass over the core's peers. Each peer gives a row
 * listing the names it reports in getPeers, and the same loop collects the names of adjacent
 * peers. The peer rows are sorted by id, and then this booster's own row, with the adjacent names,
 * is put on top.
 */
package se.zalvivex.booster.apps;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import se.zalvivex.booster.PeerBooster;
import se.zalvivex.booster.types.PeerInfo;
import se.zalvivex.cli.Command;
import se.zalvivex.cli.table.TextTable;

/**
 * Shows the booster network as this booster sees it: each booster with the boosters it is
 * connected to. This booster's own row lists its adjacent peers.
 */
class ShowTopologyCommand extends Command {

  private final BoosterCore core;

  ShowTopologyCommand(BoosterCore core) {
    this.core = core;
  }

  @Override
  public void execute() throws IOException {
    if (core.getStatus() == BoosterCore.CoreStatus.Offline) {
      out.println("Core is offline");
      return;
    }
    List<Object[]> rows = new ArrayList<>();
    List<String> adjacent = new ArrayList<>();
    for (PeerBooster peer : core.getBoosterPeers()) {
      if (peer.isAdjacent()) {
        adjacent.add(peer.getName());
      }
      List<String> connected = new ArrayList<>();
      for (PeerInfo info : peer.getPeers()) {
        connected.add(info._name);
      }
      // A peer that reports no peers gets an empty string in the last column, since joining an
      // empty list yields "".
      rows.add(new Object[] { peer.getBoosterId(), peer.getName(), peer.getStatus(), String.join(", ", connected) });
    }
    TextTable.sortByColumn(rows, 0);
    // This row is inserted after sorting, so it stays first whatever its id. For example, with id
    // 5 it still sits above peers 1 and 2.
    rows.add(0, new Object[] { core.getBoosterId(), core.getName(), "this booster", String.join(", ", adjacent) });
    TextTable.printWithHeaders(new String[] { "right:Id", "Booster", "Status", "Connected to" }, rows, out);
  }
}
