/*
 * Contract for key parameters: a modulus, an exponent and a vendor name.
 */
package se.zalvivex.license.keys;

import java.math.BigInteger;

public interface KeyParams {
	BigInteger getModulus();
	BigInteger getExponent();
	String getVendorName();
}
