/*
 * Wraps a handler so that running the task calls its runHandlerMethod on the executing thread.
 */
package se.zalvivex.booster.util;

import se.zalvivex.booster.util.EndpointConnection.ExceptionHandler;

final class HandlerMethodTask implements Runnable
{
	final ExceptionHandler handler;
	
	HandlerMethodTask(ExceptionHandler handler)
	{
		this.handler = handler;
	}
	
	public final void run()
	{
		handler.runHandlerMethod();
	}
}
