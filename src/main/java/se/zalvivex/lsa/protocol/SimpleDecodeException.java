package se.zalvivex.lsa.protocol;

/**
 * Exception that signals that decoding failed.
 */
public class SimpleDecodeException extends Exception {

    /**
     * Set by MessageDecoder: 400 for a missing or unparsable field, 505 for a protocol version
     * other than "0.1".
     */
    private final int _errorCode;

    /**
     * Constructs an instance with the given error code and message.
     *
     * @param errorCode the error code
     * @param message the message
     */
    public SimpleDecodeException(int errorCode, String message) {
        super(message);
        _errorCode = errorCode;
    }

    /**
     * Returns the error code that was set for this exception.
     *
     * @return error code
     */
    public int getErrorCode() {
        return _errorCode;
    }

}
