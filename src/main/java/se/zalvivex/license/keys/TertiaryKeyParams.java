/*
 * Supplies fixed parameters: each getter builds a new BigInteger from a base-16 constant on every
 * call; both modulus and exponent differ from the other two sets.
 */
package se.zalvivex.license.keys;

import java.math.BigInteger;

class TertiaryKeyParams implements SignatureKeyParams {

	@Override
	public BigInteger getModulus() {
		return new BigInteger("48a1f9f82d1ee1fe3d0ee7fc814c7ecd8e07bfc3071aab8e311b593c213a4866ee76b3775286e0b586608ad6fcee33e9039c267daf4a85eff9d8df9ab0229d7", 16);
	}


	@Override
	public BigInteger getExponent() {
		return new BigInteger("57b332f38a835f51ef9f562987df4ef47a36ca4c20c825704124e95f3254f92541ba943a14c787aca41d4587ba256c604ecbfce9c4cfa651f50213bd8820ebd1", 16);
	}

	@Override
	public String getVendorName() {
		return "Example Vendor Inc";
	}

}
