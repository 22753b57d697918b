/*
 * Contract for signature key parameters: a modulus, an exponent and a vendor name.
 */
package se.zalvivex.license.keys;

import java.math.BigInteger;

public interface SignatureKeyParams {
	BigInteger getModulus();
	BigInteger getExponent();
	String getVendorName();
}
