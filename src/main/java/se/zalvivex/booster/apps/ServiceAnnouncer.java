package se.zalvivex.booster.apps;

import java.util.Properties;

/**
 * Callers use this type so that the Bonjour-backed announcer and the no-op announcer are
 * interchangeable.
 */
public interface ServiceAnnouncer {

    /**
     * Initialize, preparing for announcing
     * @param nameHint Suggested service name
     *
     * @return Returns true if successful
     */
    boolean init(String nameHint);

    /**
     * Stops announcement from this server
     */
    void close();

    /**
     * Start listening for other services on the network
     * @return Returns true if successful
     */
    boolean listen();

    /**
     * Announces a service
     * @param port Port for the ip service
     * @param type The service type
     * @param properties Key/Value pairs of properties of the service
     * @return Result code returned from Bonjour
     */
    int announce(final int port, final String type, final Properties properties);
}
