package se.zalvivex.booster.util;

import java.util.logging.Logger;

import se.zalvivex.booster.EndpointSink2;

/**
 * Holds the callback type that the timer and executor tasks of this package run against.
 */
final class EndpointConnection
{
	private EndpointConnection()
	{
	}

	/**
	 * The owner of the reconnect, update and timeout work that the tasks of this package call back.
	 * A task catches what its call throws and logs it here under describe() as prefix.
	 */
	abstract static class ExceptionHandler
	{
		static final Logger LOG = Logger.getLogger(EndpointConnection.class.getName());

		/**
		 * Read by ReconnectCheckTask on every tick; clearing it stops the reconnect attempts.
		 */
		volatile boolean reconnectEnabled = true;

		/**
		 * Receives the endpoint messages that EndpointMessageDispatchTask hands on.
		 */
		final EndpointSink2 endpointDispatcher;

		ExceptionHandler(EndpointSink2 endpointDispatcher)
		{
			this.endpointDispatcher = endpointDispatcher;
		}

		abstract void reconnect();

		abstract void update();

		abstract void timeoutQuery();

		abstract void timeoutOperation();

		abstract void runHandlerMethod();

		/**
		 * @return the prefix for log lines about this owner
		 */
		abstract String describe();
	}
}
