/*
 * Abstracts the key store behind the booster certificate system: it loads the store, builds an
 * SSLContext, and reads or writes private-key and trusted-certificate entries by alias.
 * CertificateTools drives it through the aliases "master", "booster", "booster-csr" and
 * "dummy-alias". It stores new keys with setKeyEntry and replaces the master with deleteEntry
 * followed by setTrustedCertificate.
 */
package se.zalvivex.booster.options;

import java.io.IOException;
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
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

public interface BoosterKeyStore {
	void load() throws
			KeyStoreException,
			UnrecoverableKeyException,
			CertificateException,
			NoSuchAlgorithmException,
			InvalidAlgorithmParameterException,
			IOException;

	/**
	 * With forTesting any peer certificate is accepted. BoosterNodeImpl passes true for every
	 * security level but authenticated.
	 */
	SSLContext createSslContext(final boolean forServer, final boolean forTesting) throws NoSuchAlgorithmException, KeyManagementException, UnrecoverableKeyException, KeyStoreException;

	String getAlias(final Certificate certificate) throws KeyStoreException;

	void setTrustedCertificate(
			final String alias,
			final Certificate trustedCert) throws KeyStoreException, IOException, CertificateException, NoSuchAlgorithmException, UnrecoverableKeyException, InvalidAlgorithmParameterException;

	/**
	 * importCertificates deletes "master" before storing a trusted certificate there.
	 */
	void deleteEntry(final String alias) throws KeyStoreException, UnrecoverableKeyException, CertificateException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, IOException;

	/**
	 * The certificate parameter is varargs, but every call in CertificateTools passes a single
	 * certificate together with the private key.
	 */
	void setKeyEntry(
			final String alias,
			final PrivateKey key,
			final Certificate... certificate) throws KeyStoreException, UnrecoverableKeyException,
			CertificateException, NoSuchAlgorithmException, IOException, InvalidAlgorithmParameterException;

	/**
	 * Removes every entry ("security reset").
	 */
	void reset() throws KeyStoreException, UnrecoverableKeyException, CertificateException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, IOException;

	Map<String, KeyStore.PrivateKeyEntry> getPrivateKeyEntries() throws KeyStoreException, UnrecoverableEntryException, NoSuchAlgorithmException;

	Map<String, X509Certificate> getCertificates(boolean trustedOnly) throws KeyStoreException;

	List<X509Certificate> getCertificateChain(String alias) throws KeyStoreException;

	PrivateKey getPrivateKey(String name) throws KeyStoreException, UnrecoverableKeyException, NoSuchAlgorithmException;

	/**
	 * CertificateTools uses this check to skip initialize when "dummy-alias" already exists, and
	 * to delete "booster-csr" only when that entry is present.
	 */
	boolean containsAlias(String alias) throws KeyStoreException;

	/**
	 * CertificateTools treats a null result as a missing entry: canSignCertificates and
	 * hasSignedCertificate then return false, and importCertificates fails.
	 */
	X509Certificate getCertificate(String alias) throws KeyStoreException;

	/**
	 * A true result for "master" makes signRequest sign with "master" instead of "booster".
	 */
	boolean isKeyEntry(String alias) throws KeyStoreException;
}
