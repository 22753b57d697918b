/*
 * Supplies fixed parameters: each getter builds a new BigInteger from a base-16 constant on every
 * call; its exponent string matches PrimaryKeyParams' exactly.
 */
package se.zalvivex.license.keys;

import java.math.BigInteger;

class SecondaryKeyParams implements SignatureKeyParams {

	@Override
	public BigInteger getModulus() {
		return new BigInteger("147893e6d0613f3ac7b5bffd0df12198b66a90eb230b784e90b6e14eeb51f30ad562622ccfd3ee39d35d3ee46997ebfad3679c563865f1fcb7f87c151ff36f8b", 16);
	}

	@Override
	public BigInteger getExponent() {
		return new BigInteger("69d98466c0215e971187a21756c5985547113b2a1334b9ff0c77ea879122280dfa5dd9c8f62c1c5f1020c43d9cff442a6d45f40583073b49069fccb3145ed5f7", 16);
	}

	@Override
	public String getVendorName() {
		return "Example Vendor Inc";
	}

}
