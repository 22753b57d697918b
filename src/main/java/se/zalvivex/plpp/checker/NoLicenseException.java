/*
 * Unchecked exception for calls that need a loaded license when none is present.
 */
package se.zalvivex.plpp.checker;

public class NoLicenseException extends RuntimeException {
    public NoLicenseException(String message) {
        super(message);
    }
}
