/*
 * Starts one daemon thread that, at random intervals, closes the socket of a randomly chosen
 * connection in the table. It runs until interrupted, and being a daemon it does not keep the JVM
 * alive.
 */
package se.zalvivex.booster.impl;

import java.util.Collection;
import java.util.Random;

public class KeepAliveScheduler {

  static void startKeepAlive(final ConnectionTable table) {
    Runnable runnable = new Runnable() {
      @Override
      public void run() {
        try {
          Random random = new Random();
          while (true) {
            // Waits 2000 to 11999 ms, since nextInt(10000) yields 0 to 9999.
            int millis = 2000 + random.nextInt(10000);
            Thread.sleep(millis);
            Collection<Connection> connections = table.getConnections();
            if (!connections.isEmpty()) {
              Connection connection = elementAt(connections, random.nextInt(connections.size()));
              ((ConnectionImpl) connection).closeSocket();
            }
          }
        }
        catch (InterruptedException e) {
          e.printStackTrace();
        }
      }
    };
    Thread t = new Thread(runnable);
    t.setDaemon(true);
    t.start();
  }

  /**
   * Walks the collection to the index-th element, as a Collection has no positional get.
   */
  private static Connection elementAt(Collection<Connection> connections, int index) {
    int n = 0;
    for (Connection connection : connections) {
      if (n == index) {
        return connection;
      }
      ++n;
    }
    throw new ArrayIndexOutOfBoundsException();
  }

}
