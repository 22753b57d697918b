/*
 * ServiceAnnouncer that does no network work: init and listen report success, announce returns 0
 * and close does nothing.
 */
package se.zalvivex.booster.apps;

import java.util.Properties;

public final class NullServiceAnnouncer implements ServiceAnnouncer {
    private static ServiceAnnouncer instance = null;

    public static ServiceAnnouncer getInstance() {
        // Locks BonjourServiceAnnouncer.class, the same monitor that
        // BonjourServiceAnnouncer.getInstance uses, so the two lazy creations exclude each other.
        synchronized (BonjourServiceAnnouncer.class) {
            if (instance == null) {
                instance = new NullServiceAnnouncer();
            }
            return instance;
        }
    }

    @Override
    public final boolean init(final String nativeDllPath) { return true; }

    @Override
    public final void close() { }

    @Override
    public final boolean listen() { return true; }

    @Override
    public final int announce(final int port, final String type, final Properties properties) { return 0; }
}
