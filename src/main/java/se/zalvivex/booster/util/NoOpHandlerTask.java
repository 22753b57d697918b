/*
 * Accepts a handler like its sibling tasks, but stores nothing and does nothing when run.
 */
package se.zalvivex.booster.util;

import se.zalvivex.booster.util.EndpointConnection.ExceptionHandler;

final class NoOpHandlerTask implements Runnable
{
	NoOpHandlerTask(ExceptionHandler handler)
	{
	}

	public final void run()
	{
	}
}
