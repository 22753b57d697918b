/*
 * Gives access to three key-parameter sets; Factory.create returns a new LicenseKeys.
 */
package se.zalvivex.license.keys;

public interface LicenseProvider {
	
	public SignatureKeyParams getTertiaryParams();
	public SignatureKeyParams getSecondaryParams();
	public KeyParams getPrimaryParams();

	public static class Factory {
		public static LicenseProvider create() {
			return new LicenseKeys();
		}
	}
}
