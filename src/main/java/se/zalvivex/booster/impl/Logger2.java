package se.zalvivex.booster.impl;

import java.io.PrintWriter;

/**
 * printf takes a format plus arguments, while println and print take a finished string.
 */
public interface Logger2
{
	boolean confirm( String question );
	void println();
	void println( String str );
	void print( String str );
	void printf( String format, Object ... args );
	PrintWriter getOutputStream();
    String readLine();
}
