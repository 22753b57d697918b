/*
 * Timer task whose run calls the handler's update; anything thrown is logged and reported under
 * the update label, so the Timer's thread keeps running later tasks.
 */
package se.zalvivex.booster.util;

import java.util.TimerTask;
import java.util.logging.Level;

import se.zalvivex.booster.util.EndpointConnection.ExceptionHandler;

final class UpdateTimerTask extends TimerTask
{
	final ExceptionHandler handler;
	
	UpdateTimerTask(ExceptionHandler handler)
	{
		this.handler = handler;
	}
	
	public final void run()
	{
		try
		{
			handler.update();
		}
		catch (Throwable t)
		{
			ExceptionHandler.LOG.log(Level.WARNING, handler.describe() + "Unexpected exception", t);

			DebugLog.reportUnexpected("Booster Update", t);
		}
	}
}
