/*
 * Supplies fixed parameters: each getter parses its hex constant (base 16) into a new BigInteger
 * on every call, and the exponent string equals SecondaryKeyParams'.
 */
package se.zalvivex.license.keys;

import java.math.BigInteger;

class PrimaryKeyParams implements KeyParams {
	@Override
	public BigInteger getModulus() {
		return new BigInteger("2192d3ad0019aa70b5401945fdc72bd99682f3d3709f75c75ffd59cace64aac9b95f472ee894f18142198f49a3f194652ec5801433f8845a7046c504ec6a87d3", 16);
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
