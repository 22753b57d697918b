/*
 * Holds one shared instance of each of the three key-parameter classes in static fields and
 * returns them through the LicenseProvider getters, so every LicenseKeys object hands out the same
 * objects.
 */
package se.zalvivex.license.keys;

public class LicenseKeys implements LicenseProvider {

	private static final SignatureKeyParams tertiaryParams = new TertiaryKeyParams();
	private static final KeyParams primaryParams = new PrimaryKeyParams();
	private static final SignatureKeyParams secondaryParams = new SecondaryKeyParams();
	/**
	 * Set to the common vendor name when all three parameter sets agree, otherwise null; the three
	 * fields above must be declared first or they would still be null here.
	 */
	private static final String companyName = tertiaryParams.getVendorName().equals(primaryParams.getVendorName()) &&
							tertiaryParams.getVendorName().equals(secondaryParams.getVendorName()) ? tertiaryParams.getVendorName() : null;
	
	@Override
	public SignatureKeyParams getTertiaryParams() {
		return tertiaryParams;
	}

	@Override
	public SignatureKeyParams getSecondaryParams() {
		return secondaryParams;
	}

	@Override
	public KeyParams getPrimaryParams() {
		return primaryParams;
	}

}
