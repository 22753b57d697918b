/*
 * Key suffixes for a leaf node's settings; unlike BoosterKeys, none carries the "booster." prefix.
 */
package se.zalvivex.booster.config;

public class LeafNodeKeys {
	public static final String NAME = "Name";
	public static final String IP_HOST = "IP.host";
	public static final String IP_PORT = "IP.port";
	public static final String BOOSTER_ADDRESS = "booster.address";
	public static final String ADVERTISED_ADDRESS = "Advertised.address";
	
}
