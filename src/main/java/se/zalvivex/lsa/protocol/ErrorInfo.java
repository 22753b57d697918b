/*
 * Immutable error code and text that MessageDecoder reads from the Error fields.
 */
package se.zalvivex.lsa.protocol;

public class ErrorInfo {

    public final int code;
    public final String text;

    public ErrorInfo(int code, String text) {
        this.code = code;
        this.text = text;
    }

}
