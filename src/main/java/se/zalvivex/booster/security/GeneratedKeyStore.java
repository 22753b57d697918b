package se.zalvivex.booster.security;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import se.zalvivex.booster.options.PkcsKeyStore;

/**
 * In-memory key store for the levels below authenticated: nothing is written to disk, and the
 * TLS identity is the dummy certificate that CertificateTools.initialize stores under
 * "dummy-alias".
 */
public class GeneratedKeyStore extends PkcsKeyStore {
	public GeneratedKeyStore() throws GeneralSecurityException, IOException {
		super(null, Long.toHexString(new SecureRandom().nextLong()));
	}

	@Override
	protected String identityAlias() {
		return "dummy-alias";
	}
}
