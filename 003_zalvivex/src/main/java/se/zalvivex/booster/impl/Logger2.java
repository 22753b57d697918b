package se.zalvivex.booster.impl;

import java.io.PrintWriter;

/**
 * Debug and warn take a format plus arguments, while info and error take a finished string.
 */
public interface Logger2
{
	boolean isLoggable( String level );
	void flush();
	void logInfo( String str );
	void logError( String str );
	void logDebug( String format, Object ... args );
	void logWarn( String format,  Object ... args );
	PrintWriter getWriter();
    String getName();
}
