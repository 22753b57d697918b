package se.zalvivex.booster.impl;

import java.util.Collection;
import java.util.Random;

/**
 * Periodically closes the socket of a random connection.
 */
public final class KeepAliveScheduler {

    /**
     * Starts a daemon thread that periodically wakes up
     * and closes the socket of a randomly chosen connection.
     *
     * @param connections connection table to get connections from
     */
    static void start(final ConnectionTable connections) {
        Thread t = new Thread(new Runnable() {
            @Override
            public final void run() {
                try {
                    Random r = new Random();
                    while(true) {
                        Thread.sleep(2000 + r.nextInt(10000));
                        Collection<Connection> conns = connections.getAll();
                        if(conns.isEmpty()) continue;

                        int idx = r.nextInt(conns.size());
                        Connection c = pickRandom(conns, idx);
                        
                        ( (ConnectionImpl) c).closeSocket();
                    }
                } catch(InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });

        t.setDaemon(true);
        t.start();
    }


    private static Connection pickRandom(Collection<Connection> collection, int pick) {
        int idx = 0;
        for(Connection conn : collection) {
            if(idx == pick) return conn;
            idx++;
        }

        throw new ArrayIndexOutOfBoundsException();
    }
}
