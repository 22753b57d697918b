/*
 * Carries one message and its handler so that, when run on whichever thread executes it, the
 * message is passed to the handler's endpointDispatcher.
 */
package se.zalvivex.booster.util;

import se.zalvivex.booster.EndpointMessage;
import se.zalvivex.booster.util.EndpointConnection.ExceptionHandler;

final class EndpointMessageDispatchTask implements Runnable
{
	final EndpointMessage message;
	final ExceptionHandler handler;
	
	EndpointMessageDispatchTask(ExceptionHandler handler, EndpointMessage message)
	{
		this.handler = handler;
		this.message = message;
	}
	
	public final void run()
	{
		handler.endpointDispatcher.receiveMessage(message);
	}
}
