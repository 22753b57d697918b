package se.zalvivex.booster.options;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import sun.security.pkcs10.PKCS10;
import sun.security.tools.keytool.CertAndKeyGen;
import sun.security.x509.AlgorithmId;
import sun.security.x509.BasicConstraintsExtension;
import sun.security.x509.CertificateAlgorithmId;
import sun.security.x509.CertificateExtensions;
import sun.security.x509.CertificateSerialNumber;
import sun.security.x509.CertificateValidity;
import sun.security.x509.CertificateVersion;
import sun.security.x509.CertificateX509Key;
import sun.security.x509.X500Name;
import sun.security.x509.X509CertImpl;
import sun.security.x509.X509CertInfo;

/**
 * Key, request and certificate operations for CertificateTools. Requests and certificates travel
 * as PEM text, so a user can copy them between boosters.
 */
public class CertOps {
	private static final String SIG_ALG = "SHA256withRSA";

	/**
	 * The basic constraints a certificate is made with.
	 */
	public static class CertProfile {
		public final boolean ca;
		/** -1 for an end entity. */
		public final int pathLength;

		private CertProfile(final boolean ca, final int pathLength) {
			this.ca = ca;
			this.pathLength = pathLength;
		}

		public static CertProfile endEntity() {
			return new CertProfile(false, -1);
		}

		/**
		 * The master signs booster certificates and intermediate (delegate) certificates.
		 */
		public static CertProfile master() {
			return new CertProfile(true, 1);
		}

		public static CertProfile delegate(final int pathLength) {
			return new CertProfile(true, pathLength);
		}

		/**
		 * A certificate without basic constraints is an end entity.
		 */
		public static CertProfile fromExtension(final BasicConstraintsExtension extension) {
			if (extension == null)
				return endEntity();
			try {
				final boolean ca = (Boolean) extension.get(BasicConstraintsExtension.IS_CA);
				return ca ? delegate((Integer) extension.get(BasicConstraintsExtension.PATH_LEN)) : endEntity();
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}

		private CertificateExtensions toExtensions() throws IOException {
			final CertificateExtensions extensions = new CertificateExtensions();
			extensions.set(BasicConstraintsExtension.NAME, new BasicConstraintsExtension(ca, ca, pathLength));
			return extensions;
		}
	}

	/**
	 * An RSA key generator; the caller picks the key size with generate.
	 */
	public static CertAndKeyGen createKeyGen() throws NoSuchAlgorithmException, InvalidKeyException {
		return new CertAndKeyGen("RSA", SIG_ALG);
	}

	/**
	 * A PKCS#10 request for "CN=cn", signed with the generated key, in PEM.
	 */
	public static String createSigningRequest(final String cn, final CertAndKeyGen keyGen) throws GeneralSecurityException, IOException {
		final PKCS10 request = new PKCS10(keyGen.getPublicKeyAnyway());
		request.encodeAndSign(CertificateTools.toX500Name(cn), keyGen.getPrivateKey(), SIG_ALG);
		return encodeRequest(request);
	}

	private static String encodeRequest(final PKCS10 request) {
		return pem("CERTIFICATE REQUEST", request.getEncoded());
	}

	/**
	 * A self-signed certificate for "CN=cn", valid from now for validSecs seconds.
	 */
	public static X509Certificate createBoosterCertificate(final String cn, final long validSecs,
			final CertAndKeyGen keyGen, final CertProfile profile) throws GeneralSecurityException, IOException {
		final X500Name name = CertificateTools.toX500Name(cn);
		final Date from = new Date();
		final Date to = new Date(from.getTime() + TimeUnit.SECONDS.toMillis(validSecs));
		return createCertificate(name, keyGen.getPublicKeyAnyway(), name, keyGen.getPrivateKey(), SIG_ALG, from, to, profile);
	}

	public static X509Certificate createSelfSignedCertificate(final X500Name name, final KeyPair keyPair,
			final int days, final String sigAlg, final CertProfile profile) throws GeneralSecurityException, IOException {
		final Date from = new Date();
		final Date to = new Date(from.getTime() + TimeUnit.DAYS.toMillis(days));
		return createCertificate(name, keyPair.getPublic(), name, keyPair.getPrivate(), sigAlg, from, to, profile);
	}

	/**
	 * Signs the PEM request with the key and certificate under signerAlias. The request's own
	 * signature is checked while it is parsed. A null sigAlg means SHA256withRSA.
	 */
	public static X509Certificate signRequest(final String signerAlias, final String sigAlg, final Reader csr,
			final BoosterKeyStore keyStore, final Date from, final Date to, final CertProfile profile)
			throws GeneralSecurityException, IOException {
		final PKCS10 request = new PKCS10(readPem(csr));
		final X509Certificate signerCert = keyStore.getCertificate(signerAlias);
		final PrivateKey signerKey = keyStore.getPrivateKey(signerAlias);
		if (signerCert == null || signerKey == null)
			throw new KeyStoreException("No private key under alias " + signerAlias);
		return createCertificate(request.getSubjectName(), request.getSubjectPublicKeyInfo(),
				X500Name.asX500Name(signerCert.getSubjectX500Principal()), signerKey,
				sigAlg == null ? SIG_ALG : sigAlg, from, to, profile);
	}

	/**
	 * The signed certificate followed by the signer's chain, in PEM.
	 */
	public static String exportSignedCertificate(final X509Certificate certificate, final BoosterKeyStore keyStore,
			final String signerAlias) throws KeyStoreException, IOException, CertificateException {
		final StringBuilder text = new StringBuilder(toPem(certificate));
		for (X509Certificate chainCert : keyStore.getCertificateChain(signerAlias))
			text.append(toPem(chainCert));
		return text.toString();
	}

	/**
	 * Reads the certificates of a reply and installs them as by installCertificateChain.
	 */
	public static void installReply(final String fromAlias, final String toAlias, final InputStream reply,
			final BoosterKeyStore keyStore) throws GeneralSecurityException, IOException {
		final X509Certificate[] chain = CertificateFactory.getInstance("X.509").generateCertificates(reply)
				.toArray(new X509Certificate[0]);
		installCertificateChain(fromAlias, toAlias, chain, keyStore);
	}

	/**
	 * Stores the private key held under fromAlias, with the chain, under toAlias. The chain starts with
	 * the certificate for that key, each certificate must be signed by the next, and the last one
	 * must already be in the keystore, so a chain that does not lead to a trusted certificate is
	 * refused.
	 */
	public static void installCertificateChain(final String fromAlias, final String toAlias,
			final X509Certificate[] chain, final BoosterKeyStore keyStore) throws GeneralSecurityException, IOException {
		final PrivateKey key = keyStore.getPrivateKey(fromAlias);
		final X509Certificate own = keyStore.getCertificate(fromAlias);
		if (key == null || own == null)
			throw new KeyStoreException("No private key under alias " + fromAlias);
		if (chain.length == 0 || !own.getPublicKey().equals(chain[0].getPublicKey()))
			throw new CertificateException("Public key in reply does not match " + fromAlias);
		for (int i = 0; i + 1 < chain.length; i++)
			chain[i].verify(chain[i + 1].getPublicKey());
		final X509Certificate top = chain[chain.length - 1];
		if (keyStore.getAlias(top) == null)
			throw new CertificateException("Certificate chain does not lead to a trusted certificate: "
					+ top.getSubjectX500Principal());
		keyStore.setKeyEntry(toAlias, key, chain);
	}

	/**
	 * True when the certificate names itself as issuer and verifies with its own key.
	 */
	public static boolean isSelfSigned(final X509Certificate certificate) {
		if (!certificate.getSubjectX500Principal().equals(certificate.getIssuerX500Principal()))
			return false;
		try {
			certificate.verify(certificate.getPublicKey());
			return true;
		} catch (GeneralSecurityException e) {
			return false;
		}
	}

	/**
	 * Attribute keyword to value, e.g. "CN=Net, O=Org" gives CN→Net and O→Org.
	 */
	public static Map<String, String> parseDn(final String dn) {
		final Map<String, String> attributes = new HashMap<>();
		try {
			for (Rdn rdn : new LdapName(dn).getRdns())
				attributes.put(rdn.getType(), rdn.getValue().toString());
		} catch (InvalidNameException e) {
			throw new IllegalArgumentException("Invalid distinguished name: " + dn, e);
		}
		return attributes;
	}

	public static CertRequest parseRequest(final Reader csr) throws NoSuchAlgorithmException, SignatureException, IOException {
		return new CertRequest(readPem(csr));
	}

	public static String toPem(final X509Certificate certificate) throws CertificateEncodingException, IOException {
		return pem("CERTIFICATE", certificate.getEncoded());
	}

	private static String pem(final String label, final byte[] der) {
		final Base64.Encoder encoder = Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII));
		return "-----BEGIN " + label + "-----\n" + encoder.encodeToString(der) + "\n-----END " + label + "-----\n";
	}

	/**
	 * The bytes of the first PEM block in the text.
	 */
	private static byte[] readPem(final Reader text) throws IOException {
		final BufferedReader reader = new BufferedReader(text);
		final StringBuilder body = new StringBuilder();
		boolean inside = false;
		for (String line = reader.readLine(); line != null; line = reader.readLine()) {
			line = line.trim();
			if (line.startsWith("-----BEGIN ")) {
				inside = true;
			} else if (line.startsWith("-----END ")) {
				if (inside)
					return decode(body.toString());
			} else if (inside) {
				body.append(line);
			}
		}
		throw new IOException("No PEM block found");
	}

	private static byte[] decode(final String base64) throws IOException {
		try {
			return Base64.getMimeDecoder().decode(base64);
		} catch (IllegalArgumentException e) {
			throw new IOException("Invalid PEM data: " + e.getMessage());
		}
	}

	private static X509Certificate createCertificate(final X500Name subject, final PublicKey publicKey,
			final X500Name issuer, final PrivateKey signerKey, final String sigAlg, final Date from, final Date to,
			final CertProfile profile) throws GeneralSecurityException, IOException {
		final X509CertInfo info = new X509CertInfo();
		info.set(X509CertInfo.VERSION, new CertificateVersion(CertificateVersion.V3));
		info.set(X509CertInfo.SERIAL_NUMBER, CertificateSerialNumber.newRandom64bit(new SecureRandom()));
		info.set(X509CertInfo.ALGORITHM_ID, new CertificateAlgorithmId(AlgorithmId.get(sigAlg)));
		info.set(X509CertInfo.SUBJECT, subject);
		info.set(X509CertInfo.ISSUER, issuer);
		info.set(X509CertInfo.VALIDITY, new CertificateValidity(from, to));
		info.set(X509CertInfo.KEY, new CertificateX509Key(publicKey));
		info.set(X509CertInfo.EXTENSIONS, profile.toExtensions());
		final X509CertImpl certificate = new X509CertImpl(info);
		certificate.sign(signerKey, sigAlg);
		return certificate;
	}
}
