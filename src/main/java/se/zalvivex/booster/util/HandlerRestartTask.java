/*
 * Running the task reconnects the handler and then updates it; nothing is caught, so failures
 * reach the executing thread.
 */
package se.zalvivex.booster.util;

import se.zalvivex.booster.util.EndpointConnection.ExceptionHandler;

final class HandlerRestartTask implements Runnable
{
	final ExceptionHandler handler;
	
	HandlerRestartTask(ExceptionHandler handler)
	{
		this.handler = handler;
	}
	
	public final void run()
	{
		handler.reconnect();
		handler.update();
	}
}
