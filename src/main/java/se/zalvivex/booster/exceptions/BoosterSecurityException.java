package se.zalvivex.booster.exceptions;

/**
 * Thrown by the certificate jobs of CertificateTools; the message tells which step failed.
 */
public class BoosterSecurityException extends Exception {
    public BoosterSecurityException(String message) {
        super(message);
    }
}
