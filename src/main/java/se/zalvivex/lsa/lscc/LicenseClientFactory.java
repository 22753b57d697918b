/*
 * Builds a LicenseClient from a server address string, failing on a malformed URI.
 */
package se.zalvivex.lsa.lscc;

import java.net.URISyntaxException;

public interface LicenseClientFactory {

    LicenseClient create(String address) throws URISyntaxException;
}
