/*
 * Creates TLS client sockets that trust only the certificate from PinnedCertificate. The
 * constructor builds an in-memory keystore holding that one certificate and sets up a TLS context
 * whose trust manager uses it. It keeps that context's socket factory as the delegate. Each
 * createSocket overload forwards its arguments to the delegate, then narrows the enabled cipher
 * suites before returning the socket, so the handshake, which starts only at first use, runs with
 * the filtered list.
 */
package se.zalvivex.lsa.lscc.pinning;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.List;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Socket factory that only accepts a server certificate that matches the certificate supplied in this code.
 * The specified certificate is used for the SSL session rather than from the keystore of the application.
 */
public class PinnedSocketFactory extends SocketFactory {

    /**
     * Set once in the constructor to the pinned TLS context's factory, so the sockets it creates
     * are SSLSocket instances, which the casts below rely on.
     */
    private SocketFactory delegate;

    public PinnedSocketFactory() {
        try {
            // Calling load with a null stream creates an empty keystore; the password is only
            // passed to the API, since the store is never written out.
            char[] password = new char[]{'c','h','a','n','g','e','m','e'};
            KeyStore keyStore = KeyStore.getInstance("JKS");
            keyStore.load(null, password);
            // The PEM text is parsed as an X.509 certificate and stored under a single entry, so
            // it is the only trust anchor for the trust manager built below.
            keyStore.setCertificateEntry("trusted",
                                         CertificateFactory.getInstance("X.509")
                                                           .generateCertificate(new ByteArrayInputStream(PinnedCertificate.getPemCertificate().getBytes("UTF-8"))));

            SSLContext sslContext = SSLContext.getInstance("TLS");
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(keyStore);
            // Only the first trust manager is used; if it were not an X509TrustManager, the failed
            // cast would also end in the IllegalStateException below.
            X509TrustManager trustManager = (X509TrustManager)tmf.getTrustManagers()[0];

            // No key managers are given, so the client presents no certificate of its own, and the
            // null random source lets the provider choose its default.
            sslContext.init(null, new TrustManager[]{trustManager}, null);
            delegate = sslContext.getSocketFactory();
        } catch (Exception ex) {
            // Any failure during setup, such as an unparsable certificate or an unavailable
            // algorithm, becomes an IllegalStateException, so an instance never exists without a
            // delegate.
            throw new IllegalStateException("Unable to initialize SSL context");
        }
    }

    @Override
    public Socket createSocket(final String host, final int port) throws IOException {
        // The suites are restricted before the socket is returned, so the later handshake uses the
        // filtered set; the other three overloads follow the same steps.
        SSLSocket socket = (SSLSocket)delegate.createSocket(host, port);
        enableAllCipherSuites(socket);
        return socket;
    }

    @Override
    public Socket createSocket(final String host, final int port, final InetAddress localAddress, final int localPort) throws IOException {
        SSLSocket socket = (SSLSocket)delegate.createSocket(host, port, localAddress, localPort);
        enableAllCipherSuites(socket);
        return socket;
    }

    @Override
    public Socket createSocket(final InetAddress host, final int port) throws IOException {
        SSLSocket socket = (SSLSocket)delegate.createSocket(host, port);
        enableAllCipherSuites(socket);
        return socket;
    }

    @Override
    public Socket createSocket(final InetAddress address, final int port, final InetAddress localAddress, final int localPort) throws IOException {
        SSLSocket socket = (SSLSocket)delegate.createSocket(address, port, localAddress, localPort);
        enableAllCipherSuites(socket);
        return socket;
    }

    /**
     * Keeps every supported suite that isWeakCipherSuite does not match, in the socket's own
     * order, and enables exactly those in place of the default set. If every supported suite
     * matched, the socket would have none enabled.
     */
    private void enableAllCipherSuites(final SSLSocket socket) {
        List<String> suites = new ArrayList<String>();
        for (String suite : socket.getSupportedCipherSuites()) {
            if (!isWeakCipherSuite(suite)) {
                suites.add(suite);
            }
        }
        socket.setEnabledCipherSuites(suites.toArray(new String[suites.size()]));
    }

    /**
     * Matches by substring on the suite name. For example, a name containing "_RC4_" or ending in
     * "_MD5" matches, while "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256" matches none of the patterns
     * and is kept.
     */
    private static boolean isWeakCipherSuite(final String suite) {
        return suite.contains("_NULL_")
                || suite.contains("_anon_")
                || suite.contains("_EXPORT")
                || suite.contains("_DES_")
                || suite.contains("_DES40_")
                || suite.contains("_RC4_")
                || suite.endsWith("_MD5");
    }

}
