package se.zalvivex.baseprotocol;

/**
 * Distinct codes for the three message kinds; keep each value unique.
 */
public class BaseProtocol {
    public static final short HELLO = 1;
    public static final short HELLO_RESPONSE = 2;
    public static final short ERROR = 3;
}
