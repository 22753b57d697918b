/*
 * Turns a loose server address into a tcp URI with a host and port, then wires a SocketConnector,
 * a clock, and the local host and user names into a LicenseClientImpl. The one-argument form uses
 * the system clock and a pinned socket factory; the three-argument form lets callers supply both.
 */
package se.zalvivex.lsa.lscc;

import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;

import javax.net.SocketFactory;

import se.zalvivex.lsa.lscc.pinning.PinnedSocketFactory;
import se.zalvivex.lsa.tcp.SocketConnector;
import se.zalvivex.lsa.time.Clock;
import se.zalvivex.lsa.time.SystemClock;

public class LicenseClientFactoryImpl implements LicenseClientFactory {

    @Override
    public LicenseClient create(String serverAddress) throws URISyntaxException {
        return create(serverAddress, new SystemClock(), new PinnedSocketFactory());
    }

    public LicenseClient create(String serverAddress, Clock clock, SocketFactory factory)
            throws URISyntaxException {
        if (!serverAddress.contains("://")) {
            serverAddress = "tcp://" + serverAddress;
        }
        URI uri = new URI(serverAddress);
        if (uri.getPort() == -1) {
            serverAddress += ":8677";
        }
        String scheme = uri.getScheme();
        if (scheme == null) {
            serverAddress = "tcp://" + serverAddress;
            scheme = "tcp";
        }
        // Reparsed so the checks below see the string after the prefix and default port were
        // added; a missing host or port is rejected with IllegalArgumentException.
        uri = new URI(serverAddress);
        if (uri.getHost() == null) {
            throw new IllegalArgumentException("Server address is not a valid address");
        }
        if (uri.getPort() == -1) {
            throw new IllegalArgumentException("Server address is not a valid address");
        }

        // Only the tcp scheme is accepted; any other scheme ends in IllegalArgumentException.
        if (scheme.equals("tcp")) {
            SocketConnector socketConnector = new SocketConnector(serverAddress, factory);
            String clientHostname = localHostName();
            String username = userName();
            return new LicenseClientImpl(socketConnector, clock, clientHostname, username);
        }
        throw new IllegalArgumentException("Unknown scheme: " + scheme);
    }

    private String localHostName() {
        String clientHostname;
        try {
            clientHostname = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException ex) {
            // A failed lookup does not stop client creation; a placeholder name is sent instead.
            clientHostname = "<unavailable>";
        }
        return clientHostname;
    }

    private String userName() {
        return System.getProperty("user.name");
    }
}
