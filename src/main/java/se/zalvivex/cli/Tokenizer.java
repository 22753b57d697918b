package se.zalvivex.cli;

import java.io.IOException;
import java.io.StreamTokenizer;
import java.io.StringReader;

/**
 * Splits a command line into words. Words are separated by white space; a double-quoted string is
 * one word.
 */
public class Tokenizer {
    private final StreamTokenizer tokenizer;

    public Tokenizer(String line) {
        tokenizer = new StreamTokenizer(new StringReader(line));
        tokenizer.resetSyntax();
        tokenizer.wordChars(33, Character.MAX_VALUE);
        tokenizer.whitespaceChars(0, 32);
        tokenizer.quoteChar('"');
    }

    /**
     * @return the next word, or null at the end of the line
     */
    public String next() throws IOException {
        if (tokenizer.nextToken() == StreamTokenizer.TT_EOF) {
            return null;
        }
        return tokenizer.sval;
    }

    /**
     * The next call of next returns the current word again.
     */
    public void pushBack() {
        tokenizer.pushBack();
    }
}
