package se.zalvivex.booster.options;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.security.auth.x500.X500Principal;

import se.zalvivex.booster.exceptions.BoosterSecurityException;

import sun.security.tools.keytool.CertAndKeyGen;
import sun.security.x509.X500Name;
import sun.security.x509.X509CertImpl;

/**
 * This class handles certificates and key stores.
 *
 * There are two roles in the booster certificate system -
 * the master and the booster instance.
 *
 * This is the bootstrapping process:
 *
 * Part 1: initialize the keystore with master and booster entries.
 *
 * CertificateTools.bootstrap(keyStore, masterCn, boosterCn, masterOrg, masterDays, boosterDays);
 *
 * This generates a self-signed master certificate and a booster certificate
 * that is signed with the master key.
 *
 *
 * Part 2: create a booster certificate signing request
 *
 * String csr = CertificateTools.createSigningRequest(keyStore, boosterCn);
 *
 * This generates a new booster key, stores it under the "booster-csr" alias
 * and returns a certificate signing request for it.
 *
 * Part 3: sign this certificate signing request
 *
 * String reply = CertificateTools.signRequest(keyStore, csr, true, days);
 *
 * Here the master key (or the booster key when there is no master key) is used to
 * sign the certificate signing request.  The "true" parameter
 * will make the resulting certificate a CA (delegation) certificate.
 *
 *
 * Part 4: import reply
 *
 * CertificateTools.importCertificates(keyStore, reply, verifier);
 *
 * The signed reply is imported and replaces the booster certificate.
 */
public class CertificateTools {
	/**
	 * Maps the owner OID to the keyword OWNER, so formatPrincipal prints that attribute by name
	 * instead of as a dotted OID.
	 */
	private static final Map<String, String> oidNames = buildOidNames();

	private static Map<String, String> buildOidNames() {
		Map<String, String> names = new HashMap<>();
		names.put("2.5.4.32", "OWNER");
		return names;
	}

	/**
	 * The CN value goes through quoteDn, so names with spaces or commas are accepted.
	 */
	static public X500Name toX500Name(final String cn) throws IOException {
		final String x500id = "CN=" + quoteDn(cn);
		return new X500Name(x500id);
	}

	static public X500Name toX500NameFull(final String cn, final String org, final String owner) throws IOException {
		final String x500id = "CN=" + quoteDn(cn) + "; O=" + quoteDn(org) + "; " + "2.5.4.32" + "=" + quoteDn(owner);
		return new X500Name(x500id);
	}

	/**
	 * The keys come from RFC 1779 formatting with the OWNER mapping.
	 */
	static public Map<String, String> getSubjectAttributes(final X509Certificate certificate) {
		return CertOps.parseDn(formatPrincipal(certificate.getSubjectX500Principal()));
	}

	static public void initialize(final BoosterKeyStore keyStore) throws GeneralSecurityException, IOException {
		// Returns at once if "dummy-alias" exists, so repeated calls keep the first key and
		// certificate.
		if (keyStore.containsAlias("dummy-alias"))
			return;

		final KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
		keyGen.initialize(2048);
		final KeyPair keyPair = keyGen.generateKeyPair();

		final X500Name x500Name = toX500Name("dummyName");

		final X509Certificate certificate = CertOps.createSelfSignedCertificate(x500Name, keyPair, 0, "SHA256withRSA",
				CertOps.CertProfile.endEntity());

		keyStore.setKeyEntry("dummy-alias", keyPair.getPrivate(), certificate);
	}

	/**
	 * Return true when you should be able to sign booster certificate requests.
	 */
	static public boolean canSignCertificates(final BoosterKeyStore keyStore) {
		// A master private key is enough. Without one, the booster certificate must be a CA. A
		// missing booster certificate or any keystore error gives false.
		try {
			if (keyStore.isKeyEntry("master"))
				return true;
			final X509Certificate boosterCert = keyStore.getCertificate("booster");
			if (boosterCert == null)
				return false;
			return isCa((X509CertImpl) boosterCert);
		} catch (KeyStoreException e) {
			return false;
		}
	}

	/**
	 * Return true when the keystore contains a master key.
	 */
	static public boolean canTransferAuthority(final BoosterKeyStore keyStore) {
		try {
			return keyStore.isKeyEntry("master");
		} catch (KeyStoreException e) {
			return false;
		}
	}

	static public boolean isCa(final X509CertImpl boosterCert) {
		final CertOps.CertProfile info = CertOps.CertProfile.fromExtension(boosterCert.getBasicConstraintsExtension());
		return info.ca;
	}

	static public String createSigningRequest(
			final BoosterKeyStore keyStore,
			final String boosterCn) throws BoosterSecurityException {
		// A fresh 2048-bit key is kept under "booster-csr" because importCertificates matches the
		// reply against that entry's public key. A later call stores to the same alias.
		CertAndKeyGen keyGen;
		try {
			keyGen = CertOps.createKeyGen();
			keyGen.generate(2048);
		} catch (NoSuchAlgorithmException | InvalidKeyException e) {
			throw new BoosterSecurityException("Error generating booster key: " + e.toString());
		}

		final X509Certificate cert;
		try {
			// 365 days = 31,536,000 seconds. This self-signed certificate only carries the key
			// until a signed reply is imported.
			final long localBoosterCertValidSec = TimeUnit.DAYS.toSeconds(365);
			cert = CertOps.createBoosterCertificate(boosterCn, localBoosterCertValidSec, keyGen, CertOps.CertProfile.endEntity());
		} catch (GeneralSecurityException | IOException e) {
			throw new BoosterSecurityException("Error generating booster certificate: " + e.toString());
		}

		final String csr;
		try {
			csr = CertOps.createSigningRequest(boosterCn, keyGen);
		} catch (GeneralSecurityException | IOException e) {
			throw new BoosterSecurityException("Error creating certificate signing request: " + e.toString());
		}

		// Stored last, so a failure in any earlier step leaves the keystore unchanged.
		try {
			keyStore.setKeyEntry("booster-csr", keyGen.getPrivateKey(), cert);
		} catch (GeneralSecurityException | IOException e) {
			throw new BoosterSecurityException("Error storing booster certificate: " + e.toString());
		}

		return csr;
	}

	// TODO: hard coded master key length

	static public void bootstrap(
			final BoosterKeyStore keyStore,
			final String masterAlias,
			final String boosterCn,
			final String masterOrg,
			final int masterCertValidDays,
			final int boosterCertValidDays
	) throws BoosterSecurityException {
		KeyPairGenerator keyGen;
		try {
			keyGen = KeyPairGenerator.getInstance("RSA");
		} catch (NoSuchAlgorithmException e) {
			throw new BoosterSecurityException("Error creating keypair generator: " + e.toString());
		}
		keyGen.initialize(2048);
		final KeyPair keyPair = keyGen.generateKeyPair();

		final X509Certificate masterCert;
		try {
			final X500Name x500Name = toX500NameFull(masterAlias, masterOrg, boosterCn);
			masterCert = CertOps.createSelfSignedCertificate(x500Name, keyPair, masterCertValidDays, "SHA256withRSA", CertOps.CertProfile.master());
		} catch (GeneralSecurityException | IOException e) {
			throw new BoosterSecurityException("Error generating master certificate: " + e.toString());
		}

		try {
			// Must be stored before signRequest below, which finds the signer in the keystore by
			// the alias "master".
			keyStore.setKeyEntry("master", keyPair.getPrivate(), masterCert);
		} catch (GeneralSecurityException | IOException e) {
			throw new BoosterSecurityException("Error storing master certificate: " + e.toString());
		}

		// Generate booster key and certificate

		final CertAndKeyGen boosterKeyGen;
		try {
			boosterKeyGen = CertOps.createKeyGen();
			boosterKeyGen.generate(2048);
		} catch (NoSuchAlgorithmException | InvalidKeyException e) {
			throw new BoosterSecurityException("Error generating booster key: " + e.toString());
		}

		final X500Name boosterX500Name;
		final X509Certificate boosterCertificate;
		try {
			// A temporary self-signed certificate gives "booster" a key entry. installReply later
			// replaces it with the master-signed one.
			boosterX500Name = toX500Name(boosterCn);

			final long boosterCertValidSecs = TimeUnit.DAYS.toSeconds(boosterCertValidDays);
			boosterCertificate = boosterKeyGen.getSelfCertificate(boosterX500Name, boosterCertValidSecs);
		} catch (GeneralSecurityException | IOException e) {
			throw new BoosterSecurityException("Error generating booster certificate: " + e.toString());
		}

		try {
			keyStore.setKeyEntry("booster", boosterKeyGen.getPrivateKey(), boosterCertificate);
		} catch (GeneralSecurityException | IOException e) {
			throw new BoosterSecurityException("Error storing booster certificate: " + e.toString());
		}

		// Sign the booster certificate with the master key.

		final String boosterRequest;
		try {
			boosterRequest = CertOps.createSigningRequest(boosterCn, boosterKeyGen);
		} catch (GeneralSecurityException | IOException e) {
			throw new BoosterSecurityException("Error creating certificate signing request: " + e.toString());
		}

		final X509Certificate boosterSignedCertificate;
		try {
			final Date earliest = new Date();
			final Date latest = new Date();
			// Validity runs from now for boosterCertValidDays. For example, 30 days adds
			// 2,592,000,000 ms.
			latest.setTime(earliest.getTime() + TimeUnit.DAYS.toMillis(boosterCertValidDays));
			boosterSignedCertificate = CertOps.signRequest("master", null, new StringReader(boosterRequest),
					keyStore, earliest, latest, CertOps.CertProfile.endEntity());
		} catch (GeneralSecurityException | IOException e) {
			throw new BoosterSecurityException("Error signing booster certificate: " + e.toString());
		}

		final String masterX509Str;
		try {
			masterX509Str = CertOps.exportSignedCertificate(boosterSignedCertificate, keyStore, "master");
		} catch (KeyStoreException | IOException | CertificateException e) {
			throw new BoosterSecurityException("Error exporting signed booster certificate: " + e.toString());
		}
		try {
			CertOps.installReply("booster", "booster",
					new ByteArrayInputStream(masterX509Str.getBytes(StandardCharsets.UTF_8)),
					keyStore);
		} catch (GeneralSecurityException | IOException e) {
			throw new BoosterSecurityException("Error installing signed booster certificate: " + e.toString());
		}

		try {
			// Drops any pending request, so an earlier request cannot later be imported over the
			// booster entry just installed.
			if (keyStore.containsAlias("booster-csr"))
				keyStore.deleteEntry("booster-csr");
		} catch (GeneralSecurityException | IOException e) {
			throw new BoosterSecurityException("Error removing request: " + e.toString());
		}
	}

	/*
	 * Replacement for sun X500Name constructor, that fails on spaces, etc.
	 */
	static String quoteDn(String s) {
		// Any of , = newline + < > # ; backslash, quote or space triggers quoting, so every value
		// with a space is quoted. Inside the quotes only , + < > ; quote and backslash are
		// escaped. For example, My,Box becomes "My\,Box" and Box1 is returned as is.
		boolean surroundWithQuotes = false;

		if (s.startsWith(" ") || s.endsWith(" ") || s.contains("  ")) {
			surroundWithQuotes = true;
		} else {
			for (int i = 0; i < s.length(); i++) {
				if (",=\n+<>#;\\\" ".indexOf(s.charAt(i)) != -1) {
					surroundWithQuotes = true;
					break;
				}
			}
		}
		if (!surroundWithQuotes)
			return s;

		final StringBuilder quoted = new StringBuilder(s.length());
		quoted.append("\"");
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);

			if (",+<>;\"\\".indexOf(c) != -1) {
				quoted.append("\\").append(c);
			} else {
				quoted.append(c);
			}
		}
		quoted.append("\"");
		return quoted.toString();
	}

	/**
	 * Sign a certificate request and return the exported master certificate
	 * followed by the exported signed certificate.
	 */
	static public String signRequest(final BoosterKeyStore keyStore,
			final String csr, final boolean isBuilder, final int maxValidDays)
			throws BoosterSecurityException {
		try {
			// Parsed first only to reject a malformed request with a clear message before any
			// signing.
			CertOps.parseRequest(new StringReader(csr));
		} catch (GeneralSecurityException | IOException e) {
			throw new BoosterSecurityException("Error parsing signing request: " + e.toString());
		}

		X509Certificate childCert;
		final Date earliest = new Date();
		final Date latest = new Date();
		latest.setTime(earliest.getTime() + TimeUnit.DAYS.toMillis(maxValidDays));
		final CertOps.CertProfile profile;
		// isBuilder gives the delegation (CA) profile, which canSignCertificates accepts for a
		// booster without a master key.
		if(isBuilder) {
			profile = CertOps.CertProfile.delegate(0);
		} else {
			profile = CertOps.CertProfile.endEntity();
		}
		final String signerAlias;
		// Without a master key the booster key signs. This is the delegated case.
		try {
			if(keyStore.isKeyEntry("master"))
				signerAlias = "master";
			else
				signerAlias = "booster";
		} catch (KeyStoreException e) {
			throw new BoosterSecurityException( "Error accessing keystore: " + e.toString());

		}
		try {
			childCert = CertOps.signRequest(signerAlias, null, new StringReader(csr),
					keyStore, earliest, latest, profile);
		} catch (GeneralSecurityException | IOException e) {
			throw new BoosterSecurityException("Error signing booster certificate: " + e.toString());
		}

		final String masterX509Str;
		try {
			// The "master" certificate goes first even when the booster key signed.
			// importCertificates stores that first certificate as the trusted master.
			masterX509Str = CertOps.toPem((keyStore.getCertificate("master")));
		} catch (GeneralSecurityException | IOException e) {
			throw new BoosterSecurityException("Error exporting master certificate: " + e.toString());
		}

		final String signedX509Str;
		try {
			signedX509Str = CertOps.exportSignedCertificate(childCert, keyStore, signerAlias);
		} catch (GeneralSecurityException | IOException e) {
			throw new BoosterSecurityException("Error exporting signed booster certificate: " + e.toString());
		}

		return masterX509Str + signedX509Str;
	}

	/**
	 * False when the booster certificate is missing or self-signed, or when the keystore fails.
	 */
	static public boolean hasSignedCertificate(BoosterKeyStore keyStore) {
		try {
			X509Certificate cert = keyStore.getCertificate("booster");
			if(cert == null)
				return false;
			return !CertOps.isSelfSigned(cert);
		} catch (KeyStoreException e) {
			return false;
		}
	}

	public interface ChainVerifier {
		/**
		 * The default accepts every chain.
		 */
		default boolean verify(final X509Certificate certificate, final X509Certificate[] certificates) {
			return true;
		}
	}

	public static String formatPrincipal(X500Principal principal) {
		return principal.getName(X500Principal.RFC1779, oidNames);
	}

	public static boolean importCertificates(final BoosterKeyStore keyStore, final String csr,
											ChainVerifier verifier) throws BoosterSecurityException {
		final CertificateFactory factory;
		try {
			factory = CertificateFactory.getInstance("X.509");
		} catch (CertificateException ex) {
			// Can't really happen
			throw new BoosterSecurityException(ex.toString());
		}
		final X509Certificate signedCertificate;
		final X509Certificate[] certificates;

		// One stream serves both reads. generateCertificate takes the first certificate and
		// generateCertificates takes the rest, matching the master-first order of
		// signRequest.
		final ByteArrayInputStream is = new ByteArrayInputStream(csr.getBytes(StandardCharsets.UTF_8));
		try {
			signedCertificate = (X509Certificate) factory.generateCertificate(is);
		} catch (ClassCastException | CertificateException e) {
			throw new BoosterSecurityException("Error parsing reply: " + e.toString());
		}

		try {
			Collection<? extends Certificate> c = factory.generateCertificates(is);
			certificates = c.toArray(new X509Certificate[0]);
		} catch (ClassCastException | CertificateException e) {
			throw new BoosterSecurityException("Error parsing reply: " + e.toString());
		}

		final PublicKey pk;
		try {
			// A reply is accepted only if one of its later certificates carries the public key of
			// the pending "booster-csr" entry. With no pending request it is rejected.
			final X509Certificate cert = keyStore.getCertificate("booster-csr");
			if (cert == null)
				throw new BoosterSecurityException("No matching request or certificate");
			pk = cert.getPublicKey();
		} catch (KeyStoreException e) {
			throw new BoosterSecurityException("Error accessing keystore: " + e.toString());
		}

		{
			boolean match = false;
			for (X509Certificate cert : certificates) {
				if (pk.equals(cert.getPublicKey())) {
					match = true;
					break;
				}
			}
			if (!match) {
				throw new BoosterSecurityException("No matching request or certificate");
			}
		}

        // Checked after the key match and before any keystore change, so a rejection leaves the
        // keystore as it was.
        if(!verifier.verify(signedCertificate, certificates)) {
			return false;
		}

		// Replace the old master certificate with the new one
		try {
			// "master" becomes a trusted-certificate entry only, so any master private key is
			// removed and canTransferAuthority then returns false.
			keyStore.deleteEntry("master");
		} catch (GeneralSecurityException | IOException e) {
			throw new BoosterSecurityException("Error removing previous master certificate: " + e.toString());
		}
		try {
			keyStore.setTrustedCertificate("master", signedCertificate);
		} catch (GeneralSecurityException | IOException e) {
			throw new BoosterSecurityException("Error importing master certificate: " + e.toString());
		}

		try {
			// Puts the received chain under "booster" with the private key held under
			// "booster-csr". The request entry is deleted next.
			CertOps.installCertificateChain("booster-csr", "booster",
					certificates,
					keyStore);
		} catch (GeneralSecurityException | IOException e) {
			throw new BoosterSecurityException("Error importing signed certificate: " + e.toString());
		}
		try {
			keyStore.deleteEntry("booster-csr");
		} catch (GeneralSecurityException | IOException e) {
			throw new BoosterSecurityException("Error removing request: " + e.toString());
		}
		return true;
	}
}
