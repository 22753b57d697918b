package se.zalvivex.booster.util.net;

/**
 * A booster address as written in the booster lists, "host:port". The host is kept as written
 * and never resolved, so entries such as "indirect:0" are addresses too.
 */
public final class BoosterAddress {
    private final String host;
    private final int port;

    private BoosterAddress(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public static BoosterAddress of(String host, int port) {
        return new BoosterAddress(host, port);
    }

    /**
     * The port is the text after the last colon, so an IPv6 host keeps its own colons.
     *
     * @throws IllegalArgumentException if there is no port or it is not a number
     */
    public static BoosterAddress parse(String address) {
        int colon = address.lastIndexOf(':');
        if (colon == -1) {
            throw new IllegalArgumentException("Booster address '" + address + "' has no port number");
        }
        return new BoosterAddress(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1).trim()));
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    @Override
    public String toString() {
        return host + ":" + port;
    }
}
