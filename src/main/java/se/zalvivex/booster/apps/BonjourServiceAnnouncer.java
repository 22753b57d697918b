/*
 * Adapts the shared Bonjour object to the ServiceAnnouncer interface, passing init, listen,
 * announce and close straight through to it. Instances can only be obtained through getInstance,
 * because the constructor is private.
 */
package se.zalvivex.booster.apps;

import java.util.Properties;

import se.zalvivex.common.net.bonjour.Bonjour;

public class BonjourServiceAnnouncer implements ServiceAnnouncer {

    private final Bonjour bonjour = Bonjour.getInstance();

    private BonjourServiceAnnouncer() { }

    @Override
    public final boolean init(final String name) { return bonjour.init(name); }

    @Override
    public final void close() { bonjour.close(); }

    @Override
    public final boolean listen() { return bonjour.listen(); }

    @Override
    public final int announce(final int port, final String type, final Properties properties) {
        return bonjour.announce(port, type, properties);
    }

    private static ServiceAnnouncer instance = null;

    public static ServiceAnnouncer getInstance() {
        // Locking the class object means that concurrent first callers create exactly one
        // instance.
        synchronized (BonjourServiceAnnouncer.class) {
            if (instance == null) {
                instance = new BonjourServiceAnnouncer();
            }
            return instance;
        }
    }
}
