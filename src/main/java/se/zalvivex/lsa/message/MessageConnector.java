package se.zalvivex.lsa.message;

/**
 * A connector for sending and receiving messages.
 * Connection is done automatically on send.
 */
public interface MessageConnector {

	void setListener(Listener listener);

	/**
	 * Sends a message. Establishes connection if not already done.
	 */
	void send(SimpleMessage message);

	/**
	 * Closes the connection.
	 */
	void close();

	/**
	 * Ignores every event; SocketConnector starts with one, so events before setListener are
	 * dropped rather than failing.
	 */
	class NoOpListener implements Listener {

		@Override
		public void onConnected() {
		}

		@Override
		public void onError(String reason) {
		}

		@Override
		public void onMessage(SimpleMessage message) {
		}

		@Override
		public void onClosed() {
		}

		@Override
		public void onWriteFailed() {
		}
	}

	/**
	 * SocketConnector calls these from both its send thread and its reader thread.
	 */
	interface Listener {
		/**
		 * Called when connection is established.
		 */
		void onConnected();

		/**
		 * Called when there is a connection problem.
		 */
		void onError(String reason);

		/**
		 * Called when a message is received.
		 */
		void onMessage(SimpleMessage message);

		/**
		 * Called when the connection is closed.
		 */
		void onClosed();

		/**
		 * Called when writing a message to the connection failed.
		 */
		void onWriteFailed();
	}
}
