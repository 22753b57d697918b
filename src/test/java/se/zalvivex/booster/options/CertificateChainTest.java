/*
 * Creates PKCS#12 stores in a temporary directory, bootstraps some as network masters, and lets
 * others join by a signing request, a signed reply and its import. Imported chains are then
 * checked by real TLS handshakes over loopback that require client authentication. Other checks
 * cover refusing forged, tampered or foreign replies, a verifier that declines, delegated signing,
 * and reset.
 */
package se.zalvivex.booster.options;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import se.zalvivex.booster.exceptions.BoosterSecurityException;
import se.zalvivex.booster.security.GeneratedKeyStore;

@Timeout(value = 60, unit = TimeUnit.SECONDS)
class CertificateChainTest {
    /**
     * Overrides nothing, so imports use the verifier's default behaviour; the last test passes one
     * that declines instead.
     */
    private static final CertificateTools.ChainVerifier ACCEPT = new CertificateTools.ChainVerifier() {};

    @TempDir
    Path dir;

    private PkcsKeyStore store(String name) throws Exception {
        // The password is derived from the name, so calling store with the same name reopens the
        // same file, which the tests use to reload a store from disk.
        return new PkcsKeyStore(dir.resolve(name + ".p12").toString(), "secret-" + name);
    }

    private PkcsKeyStore master(String name) throws Exception {
        PkcsKeyStore ks = store(name);
        CertificateTools.bootstrap(ks, name + " Network", name + " Admin", "Org, Inc", 30, 30);
        return ks;
    }

    /** Request in "to", signed by "signer", reply imported into "to". */
    private static boolean join(BoosterKeyStore to, BoosterKeyStore signer, boolean ca) throws Exception {
        String csr = CertificateTools.createSigningRequest(to, "Operator");
        // The ca flag decides whether the joined store may sign for others, as the delegated test
        // shows; the result is importCertificates' answer.
        return CertificateTools.importCertificates(to, CertificateTools.signRequest(signer, csr, ca, 10), ACCEPT);
    }

    /** Both sides wrap a plain loopback socket as the booster's connections do; the server needs client auth. */
    private static boolean handshake(SSLContext server, SSLContext client) throws Exception {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        try (ServerSocket listener = new ServerSocket(0, 1, loopback);
             Socket plain = new Socket(loopback, listener.getLocalPort());
             Socket accepted = listener.accept()) {
            // The server side runs on another thread because each handshake blocks until the other
            // side answers; the result counts only if both sides succeed within 20 seconds.
            CompletableFuture<Boolean> serverSide = CompletableFuture.supplyAsync(() -> start(server, accepted, false));
            boolean clientOk = start(client, plain, true);
            return serverSide.get(20, TimeUnit.SECONDS) && clientOk;
        }
    }

    private static boolean start(SSLContext context, Socket socket, boolean clientMode) {
        try {
            SSLSocket ssl = (SSLSocket) context.getSocketFactory()
                    .createSocket(socket, socket.getInetAddress().getHostAddress(), socket.getPort(), true);
            ssl.setUseClientMode(clientMode);
            ssl.setNeedClientAuth(true);
            ssl.setSoTimeout(10_000);
            ssl.startHandshake();
            // Each side writes one byte (1 from the client, 2 from the server) and must read the
            // other's, so data must also pass after the handshake.
            ssl.getOutputStream().write(clientMode ? 1 : 2);
            ssl.getOutputStream().flush();
            return ssl.getInputStream().read() == (clientMode ? 2 : 1);
        } catch (IOException e) {
            return false;
        }
    }

    @Test
    void requestSignedByMasterIsImportedAndBothStoresHandshake() throws Exception {
        PkcsKeyStore a = master("A");
        PkcsKeyStore b = store("B");
        assertFalse(CertificateTools.hasSignedCertificate(b));

        assertTrue(join(b, a, false));

        // what the booster finds in the file at its next start
        PkcsKeyStore reloaded = store("B");
        assertTrue(CertificateTools.hasSignedCertificate(reloaded));
        // After a successful import the pending request entry is gone from the file.
        assertFalse(reloaded.containsAlias("booster-csr"));
        assertFalse(CertificateTools.canSignCertificates(reloaded));
        assertEquals("A Network", CertificateTools.getSubjectAttributes(reloaded.getCertificate("master")).get("CN"));
        assertEquals("A Admin", CertificateTools.getSubjectAttributes(reloaded.getCertificate("master")).get("OWNER"));
        // Run in both directions, so each store acts once as the server that demands a client
        // certificate.
        assertTrue(handshake(a.createSslContext(false, false), reloaded.createSslContext(false, false)));
        assertTrue(handshake(reloaded.createSslContext(false, false), a.createSslContext(false, false)));

        // a booster of another network is not trusted at the authenticated level
        PkcsKeyStore stranger = master("S");
        // The stranger has its own master, so its client certificate must be refused by the joined
        // store.
        assertFalse(handshake(reloaded.createSslContext(false, false), stranger.createSslContext(false, false)));
    }

    @Test
    void generatedStoresHandshakeAtTheEncryptedLevel() throws Exception {
        GeneratedKeyStore one = new GeneratedKeyStore();
        GeneratedKeyStore two = new GeneratedKeyStore();
        CertificateTools.initialize(one);
        CertificateTools.initialize(two);
        assertTrue(handshake(one.createSslContext(false, true), two.createSslContext(false, true)));
    }

    @Test
    void replyNamingTheMasterButSignedByAStrangerIsRefused() throws Exception {
        PkcsKeyStore a = master("A");
        PkcsKeyStore stranger = master("S");
        PkcsKeyStore b = store("B");
        String csr = CertificateTools.createSigningRequest(b, "Operator");
        String reply = CertificateTools.signRequest(stranger, csr, false, 10);
        // the stranger's chain behind A's master certificate
        String forged = CertOps.toPem(a.getCertificate("master")) + reply.substring(reply.indexOf("-----END CERTIFICATE-----") + 26);

        assertThrows(BoosterSecurityException.class, () -> CertificateTools.importCertificates(b, forged, ACCEPT));
        assertFalse(CertificateTools.hasSignedCertificate(b));
        // The refused import must leave the store unsigned and the request still pending.
        assertTrue(b.containsAlias("booster-csr"));
    }

    @Test
    void delegatedOperatorSignsForTheNetwork() throws Exception {
        PkcsKeyStore a = master("A");
        PkcsKeyStore b = store("B");
        assertTrue(join(b, a, true));
        assertTrue(CertificateTools.canSignCertificates(b));
        // The delegated store may sign for others but may not pass on that authority.
        assertFalse(CertificateTools.canTransferAuthority(b));

        PkcsKeyStore c = store("C");
        assertTrue(join(c, b, false));
        // C's chain holds its own certificate, B's and A's master, hence three.
        assertEquals(3, c.getCertificateChain("booster").size());
        assertTrue(handshake(a.createSslContext(false, false), c.createSslContext(false, false)));
    }

    @Test
    void badRequestsAndRepliesAreRefusedAndResetEmptiesTheStore() throws Exception {
        PkcsKeyStore a = master("A");
        PkcsKeyStore b = store("B");
        String csr = CertificateTools.createSigningRequest(b, "Operator");

        // a request whose signature no longer matches its content
        int at = csr.indexOf("-----END") - 12;
        // The character 12 places before the end marker is swapped, 'A' for 'B' and anything else
        // for 'A', so the body always changes and the request's signature no longer matches.
        String tampered = csr.substring(0, at) + (csr.charAt(at) == 'A' ? 'B' : 'A') + csr.substring(at + 1);
        assertThrows(BoosterSecurityException.class, () -> CertificateTools.signRequest(a, tampered, false, 10));

        // a reply for another booster's request
        String reply = CertificateTools.signRequest(a, csr, false, 10);
        PkcsKeyStore c = store("C");
        CertificateTools.createSigningRequest(c, "Other");
        assertThrows(BoosterSecurityException.class, () -> CertificateTools.importCertificates(c, reply, ACCEPT));

        // a verifier that declines leaves the request pending
        assertFalse(CertificateTools.importCertificates(b, reply, new CertificateTools.ChainVerifier() {
            @Override
            public boolean verify(java.security.cert.X509Certificate master, java.security.cert.X509Certificate[] chain) {
                return false;
            }
        }));
        assertTrue(b.containsAlias("booster-csr"));
        assertFalse(CertificateTools.hasSignedCertificate(b));

        a.reset();
        // Reopening A's file after reset shows the master entry is gone.
        assertFalse(store("A").containsAlias("master"));
    }
}
