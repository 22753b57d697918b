/*
 * Timer task that calls the handler's reconnect on each run, but only while its reconnectEnabled
 * flag is set.
 */
package se.zalvivex.booster.util;

import java.util.TimerTask;
import java.util.logging.Level;

import se.zalvivex.booster.util.EndpointConnection.ExceptionHandler;

final class ReconnectCheckTask extends TimerTask
{
	final ExceptionHandler handler;
	
	ReconnectCheckTask(ExceptionHandler handler)
	{
		this.handler = handler;
	}
	
	public final void run()
	{
		// Every Throwable is logged and reported, because one escaping a TimerTask ends its
		// Timer's thread and cancels later tasks.
		try
		{
			if (handler.reconnectEnabled)
				handler.reconnect();
		}
		catch (Throwable t)
		{
			ExceptionHandler.LOG.log(Level.WARNING, handler.describe() + "Unexpected exception", t);

			DebugLog.reportUnexpected("Booster Reconnect", t);
		}
	}
}
