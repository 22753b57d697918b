/*
 * Holds the known capability names as two static sets: one with every name, and one with just the
 * basic name that AddressRegisterMsg falls back to when a registration carries no capability list.
 */
package se.zalvivex.booster.impl.msgs;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Class <code>Capabilities</code> is the container class for Booster capability definitions.
 */
public final class Capabilities
{
	private static final String[] allCapabilityNames =
	{
		"CAP_BASIC",
		"CAP_LAN_UNIQUE_ENDPOINTS",
		"CAP_REGISTER_MULTIPLE_ENDPOINTS",
		"CAP_ZIPPED_BUNDLES",
		"CAP_MASTER_LIST",
	};
	private static final String[] basicCapabilityNames =
	{
		"CAP_BASIC",
	};
	public static final Set<String> allCapabilities = new HashSet<>(Arrays.asList(allCapabilityNames));
	public static final Set<String> basicCapabilities = new HashSet<>(Arrays.asList(basicCapabilityNames));

	/**
	 * The constructor is private, so the class is never instantiated.
	 */
	private Capabilities() {}
}
