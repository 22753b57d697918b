/*
 * Wraps a PKCS#10 signing request parsed from raw bytes and exposes its subject common name; parse
 * or signature failures are thrown from the constructor.
 */
package se.zalvivex.booster.options;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;

import sun.security.pkcs10.PKCS10;

public class CertRequest {
	private final PKCS10 request;

	public CertRequest(byte[] data) throws NoSuchAlgorithmException, SignatureException, IOException {
		request = new PKCS10(data);
	}

	public String getSubjectCommonName() throws IOException {
		return request.getSubjectName().getCommonName();
	}
}
