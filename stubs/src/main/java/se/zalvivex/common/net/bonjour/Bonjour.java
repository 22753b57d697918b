package se.zalvivex.common.net.bonjour;

import java.util.Properties;

/**
 * Stand-in for the native Bonjour (mDNS) service, which this machine lacks. It keeps what was
 * announced in memory and sends nothing on the network.
 */
public class Bonjour {
    private static final Bonjour instance = new Bonjour();

    private final Properties announced = new Properties();
    private boolean initialized;

    public static Bonjour getInstance() {
        return instance;
    }

    public synchronized boolean init(String name) {
        initialized = true;
        return true;
    }

    public synchronized void close() {
        announced.clear();
        initialized = false;
    }

    public synchronized boolean listen() {
        return initialized;
    }

    public synchronized int announce(int port, String type, Properties properties) {
        if (!initialized) {
            return -1;
        }
        announced.setProperty(type, String.valueOf(port));
        return 0;
    }
}
