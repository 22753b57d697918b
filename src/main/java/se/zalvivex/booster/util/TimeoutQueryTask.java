/*
 * Timer task whose run calls the handler's timeoutQuery; any Throwable is logged and reported
 * rather than thrown, since one escaping would end the Timer's thread.
 */
package se.zalvivex.booster.util;

import java.util.TimerTask;
import java.util.logging.Level;

import se.zalvivex.booster.util.EndpointConnection.ExceptionHandler;

final class TimeoutQueryTask extends TimerTask
{
	final ExceptionHandler handler;
	
	TimeoutQueryTask(ExceptionHandler handler)
	{
		this.handler = handler;
	}
	
	public final void run()
	{
		try
		{
			handler.timeoutQuery();
		}
		catch (Throwable t)
		{
			ExceptionHandler.LOG.log(Level.WARNING, handler.describe() + "Unexpected exception", t);
			
			DebugLog.reportUnexpected("Booster Timeout", t);
		}
	}
}
