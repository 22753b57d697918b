/*
 * Keeps the booster's keys and certificates in a PKCS#12 KeyStore held in memory. The constructor
 * loads it from the file; each mutating method changes the in-memory store and then rewrites the
 * whole file through save, and the read methods query only the in-memory store. One password, kept
 * as a char array, protects both the file and every key entry, so keys written by setKeyEntry can
 * be read back by getPrivateKey and createSslContext. createSslContext builds a TLS context from
 * the identity key entry and either an accept-all trust manager or a trust store holding only the
 * "master" certificate.
 */
package se.zalvivex.booster.options;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableEntryException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * BoosterKeyStore over a PKCS#12 file. Every change is written to the file at once. Key entries
 * are protected by the keystore password. With a null file the store lives in memory only.
 */
public class PkcsKeyStore implements BoosterKeyStore {
	/**
	 * Null keeps the store in memory: load starts it empty and save writes nothing.
	 */
	private final String file;
	private final char[] password;
	private final KeyStore keyStore;

	/**
	 * Loads the file, or starts empty when it does not exist yet.
	 */
	public PkcsKeyStore(final String file, final String password) throws GeneralSecurityException, IOException {
		this.file = file;
		this.password = password.toCharArray();
		keyStore = KeyStore.getInstance("PKCS12");
		load();
	}

	/**
	 * The key entry that identifies this booster in a TLS handshake.
	 */
	protected String identityAlias() {
		return "booster";
	}

	@Override
	public void load() throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException {
		// A file that does not exist yet is not an error; the store starts empty and the file is
		// created at the first save.
		if (file != null && new File(file).exists()) {
			try (InputStream in = new FileInputStream(file)) {
				keyStore.load(in, password);
			}
		} else {
			// Loading with a null stream initialises an empty KeyStore; without a load call its
			// other methods throw KeyStoreException.
			keyStore.load(null, password);
		}
	}

	private void save() throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException {
		if (file == null)
			return;
		// The whole store is written each time, replacing the previous file contents.
		try (OutputStream out = new FileOutputStream(file)) {
			keyStore.store(out, password);
		}
	}

	/**
	 * The context presents the identity key with its chain. With forTesting it accepts any peer
	 * certificate (the encrypted level, where each booster has its own dummy certificate);
	 * otherwise it accepts peers whose chain leads to the "master" certificate. forServer changes
	 * nothing: the connection sets client or server mode on each socket.
	 */
	@Override
	public SSLContext createSslContext(final boolean forServer, final boolean forTesting) throws NoSuchAlgorithmException, KeyManagementException, UnrecoverableKeyException, KeyStoreException {
		// Only the identity entry is copied into a fresh store, so no other private key held here
		// is offered in a handshake; when the alias has no key entry, the key managers have
		// nothing to present.
		final KeyStore identity = emptyStore();
		final String alias = identityAlias();
		if (keyStore.isKeyEntry(alias))
			identity.setKeyEntry(alias, keyStore.getKey(alias, password), password, keyStore.getCertificateChain(alias));
		final KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		// The key manager reads the copied entry with the same password used when copying it.
		kmf.init(identity, password);

		final TrustManager[] trustManagers;
		if (forTesting) {
			trustManagers = new TrustManager[] { new X509TrustManager() {
				@Override
				public void checkClientTrusted(X509Certificate[] chain, String authType) {
				}

				@Override
				public void checkServerTrusted(X509Certificate[] chain, String authType) {
				}

				@Override
				public X509Certificate[] getAcceptedIssuers() {
					return new X509Certificate[0];
				}
			} };
		} else {
			final KeyStore trusted = emptyStore();
			// Without a master certificate the trust store stays empty, so no peer chain
			// validates.
			final X509Certificate master = getCertificate("master");
			if (master != null)
				trusted.setCertificateEntry("master", master);
			final TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(trusted);
			trustManagers = tmf.getTrustManagers();
		}
		final SSLContext context = SSLContext.getInstance("TLS");
		// A null SecureRandom lets the provider pick its default source.
		context.init(kmf.getKeyManagers(), trustManagers, null);
		return context;
	}

	private KeyStore emptyStore() throws KeyStoreException, NoSuchAlgorithmException {
		final KeyStore store = KeyStore.getInstance("PKCS12");
		try {
			store.load(null, password);
		} catch (IOException | CertificateException e) {
			// The checked load exceptions are wrapped so callers deal only with the
			// KeyStoreException already in the signature.
			throw new KeyStoreException(e);
		}
		return store;
	}

	@Override
	public String getAlias(final Certificate certificate) throws KeyStoreException {
		// Null when no entry holds this certificate; installCertificateChain uses that null to
		// refuse a chain whose top is not in the store.
		return keyStore.getCertificateAlias(certificate);
	}

	@Override
	public void setTrustedCertificate(final String alias, final Certificate trustedCert) throws KeyStoreException, IOException, CertificateException, NoSuchAlgorithmException {
		// If the in-memory change throws, save is not reached and the file keeps its old contents.
		keyStore.setCertificateEntry(alias, trustedCert);
		save();
	}

	@Override
	public void deleteEntry(final String alias) throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException {
		keyStore.deleteEntry(alias);
		save();
	}

	@Override
	public void setKeyEntry(final String alias, final PrivateKey key, final Certificate... certificate) throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException {
		keyStore.setKeyEntry(alias, key, password, certificate);
		save();
	}

	/**
	 * Removes every entry.
	 */
	@Override
	public void reset() throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException {
		// Collections.list copies the aliases first, so deleting entries does not disturb the
		// enumeration being walked.
		for (String alias : Collections.list(keyStore.aliases()))
			keyStore.deleteEntry(alias);
		save();
	}

	@Override
	public Map<String, KeyStore.PrivateKeyEntry> getPrivateKeyEntries() throws KeyStoreException, UnrecoverableEntryException, NoSuchAlgorithmException {
		// A TreeMap keeps the result sorted by alias.
		final Map<String, KeyStore.PrivateKeyEntry> entries = new TreeMap<>();
		for (String alias : Collections.list(keyStore.aliases())) {
			if (keyStore.entryInstanceOf(alias, KeyStore.PrivateKeyEntry.class))
				entries.put(alias, (KeyStore.PrivateKeyEntry) keyStore.getEntry(alias, new KeyStore.PasswordProtection(password)));
		}
		return entries;
	}

	/**
	 * With trustedOnly, only trusted-certificate entries; otherwise also the certificates of the
	 * key entries.
	 */
	@Override
	public Map<String, X509Certificate> getCertificates(final boolean trustedOnly) throws KeyStoreException {
		final Map<String, X509Certificate> certificates = new TreeMap<>();
		for (String alias : Collections.list(keyStore.aliases())) {
			// For a key entry, getCertificate gives the first certificate of its chain.
			if (!trustedOnly || keyStore.isCertificateEntry(alias))
				certificates.put(alias, getCertificate(alias));
		}
		return certificates;
	}

	/**
	 * Empty for a trusted-certificate entry or a missing alias.
	 */
	@Override
	public List<X509Certificate> getCertificateChain(final String alias) throws KeyStoreException {
		final List<X509Certificate> chain = new ArrayList<>();
		final Certificate[] certificates = keyStore.getCertificateChain(alias);
		if (certificates != null) {
			for (Certificate certificate : certificates)
				chain.add((X509Certificate) certificate);
		}
		return chain;
	}

	@Override
	public PrivateKey getPrivateKey(final String name) throws KeyStoreException, UnrecoverableKeyException, NoSuchAlgorithmException {
		// Null when the alias is missing or names no key entry, as KeyStore.getKey returns.
		return (PrivateKey) keyStore.getKey(name, password);
	}

	@Override
	public boolean containsAlias(final String alias) throws KeyStoreException {
		return keyStore.containsAlias(alias);
	}

	@Override
	public X509Certificate getCertificate(final String alias) throws KeyStoreException {
		// Null for a missing alias; for a key entry this is the first certificate of its chain.
		return (X509Certificate) keyStore.getCertificate(alias);
	}

	@Override
	public boolean isKeyEntry(final String alias) throws KeyStoreException {
		return keyStore.isKeyEntry(alias);
	}
}
