/*
 * Runs all connecting and writing on one single-thread executor: send queues a task that, when no
 * open socket exists, parses the endpoint URI, opens a socket from the factory and starts a reader
 * thread, then writes the message as one JSON line. The reader thread turns each received line
 * into a SimpleMessage for the listener and calls onClosed when the stream ends or fails. The
 * socket field is shared: assigned on the executor thread and read by the reader. close queues the
 * socket close behind pending sends before stopping the executor.
 */
package se.zalvivex.lsa.tcp;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ConnectException;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import javax.net.SocketFactory;

import se.zalvivex.booster.util.IoUtils;
import se.zalvivex.lsa.concurrent.NamedThreadFactory;
import se.zalvivex.lsa.message.MessageConnector;
import se.zalvivex.lsa.message.SimpleMessage;

/**
 * Simple TCP connection that reads and writes messages in a two-way
 * stream where the messages are separated by newlines.
 */
public class SocketConnector implements MessageConnector {

	private static final Logger logger = Logger.getLogger(SocketConnector.class.getName());
	private final Gson gson = new Gson();
	private final String endpoint;
	/**
	 * Starts as a no-op listener so callbacks have a target before setListener is called.
	 */
	private Listener listener = new NoOpListener();
	/**
	 * A single thread keeps sends in submission order and serializes connect, so the socket is
	 * only assigned from this thread; its thread is a daemon.
	 */
	private ExecutorService executor = Executors.newSingleThreadScheduledExecutor(
			new NamedThreadFactory("Executor for SimpleTcpConnector.this"));

	private SocketFactory socketFactory;
	private Socket socket;

	public SocketConnector(String endpoint, SocketFactory socketFactory) {
		this.endpoint = endpoint;
		this.socketFactory = socketFactory;
	}

	/**
	 * Each call starts a new reader thread on the current socket; connect calls it after every new
	 * connection.
	 */
	public void startReader() {
		new SocketReader().start();
	}

	@Override
	public void setListener(Listener listener) {
		this.listener = listener;
	}

	@Override
	public void send(final SimpleMessage message) {
		Runnable sendTask = new Runnable() {
			@Override
			public void run() {
				// Connect
				if (!isConnected()) {
					try {
						connect();
					} catch (URISyntaxException e) {
						if (listener != null) {
							listener.onError(e.getMessage());
						}
						logger.warning("URISyntaxException when connecting to " + endpoint + ": " + e.getMessage());
						return;
					} catch (ConnectException e) {
						if (listener != null) {
							listener.onError(e.getMessage());
						}
						return;
					} catch (UnknownHostException e) {
						if (listener != null) {
							listener.onError("Unknown host " + e.getMessage());
						}
						logger.warning("UnknownHostException when connecting to " + endpoint + ": " + e.getMessage());
						return;
					} catch (IOException e) {
						if (listener != null) {
							listener.onError(e.getMessage());
						}
						logger.warning("IOException when connecting to " + endpoint + ": " + e.getMessage());
						return;
					} catch (IllegalArgumentException e) {
						if (listener != null) {
							listener.onError(e.getMessage());
						}
						logger.warning("IllegalArgumentException when connecting to " + endpoint + ": " + e.getMessage());
						return;
					}
					// Reached only after a fresh connection, not on sends over an existing one.
					listener.onConnected();
				}

				// Send message
				try {
					OutputStream os = socket.getOutputStream();
					// A new PrintStream wraps the socket stream per message and is not closed,
					// since closing it would close the socket. PrintStream swallows IOExceptions,
					// so checkError is the only way to detect a failed write; turning it into an
					// IOException routes it to onWriteFailed.
					PrintStream os_writer = new PrintStream(os);
					// The elements map becomes one JSON object, e.g. {"type":"ping"}; JSON escapes
					// newlines inside strings, so each message fits on one line as the reader
					// expects.
					String json = gson.toJson(message.getElements());
					os_writer.println(json);
					os_writer.flush();
					if (os_writer.checkError()) {
						throw new IOException("Socket write failed");
					}
					logger.fine("Socket write: '" + json + "'");
				} catch (IOException e) {
					if (listener != null) {
						listener.onWriteFailed();
					}
					logger.warning("IOException when sending message: " + e.getMessage());
				}
			}
		};
		// After close has shut the executor down, the message is dropped silently.
		try {
			executor.submit(sendTask);
		} catch (RejectedExecutionException e) {
			// Already shutdown
		}
	}

	@Override
	public void close() {
		// Queued behind any pending sends, so those are written before the socket is closed;
		// closing it also ends the reader's blocking readLine.
		executor.submit(new Runnable() {
			@Override
			public void run() {
				IoUtils.closeQuietly(socket);
			}
		});
		executor.shutdown();
		try {
			// Waits at most one second for queued tasks; whether they finished is not checked.
			executor.awaitTermination(1, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			// ignore at shutdown
		}
	}

	private boolean isConnected() {
		return socket != null && !socket.isClosed();
	}

	private void connect() throws IOException, URISyntaxException {
		URI uri = new URI(endpoint);
		String host = uri.getHost();
		int port = uri.getPort();

		socket = socketFactory.createSocket(host, port);
		// Must follow the assignment, because the reader takes its stream from the socket field.
		startReader();
	}

	private class SocketReader extends Thread {
		private final Gson gson = new Gson();

		public SocketReader() {
			super("Socket reader");
			setDaemon(true);
		}

		@Override
		public void run() {
			InputStream is = null;
			// Captures the stream of the socket current when the thread starts; a later reconnect
			// starts its own reader.
			try {
				is = socket.getInputStream();
			} catch (IOException ioe) {
				ioe.printStackTrace();
				return;
			}
			BufferedReader is_reader = new BufferedReader(new InputStreamReader(is));

			String message_text;
			try {
				while ((message_text = is_reader.readLine()) != null) {

					logger.fine("Socket read: '" + message_text + "'");

					// Each line must hold one JSON object; key order is not kept, as it is parsed
					// into a HashMap. Invalid JSON throws JsonParseException, which ends the whole
					// read loop instead of skipping the line.
					Map map = gson.fromJson(message_text, HashMap.class);
					SimpleMessage sm = new SimpleMessage(map);

					// A failing listener is logged per message so reading continues with the next
					// line.
					try {
						listener.onMessage(sm);
					} catch (Exception e) {
						logger.warning("Message processing failed: " + e.getMessage());
					}
				}
			} catch (JsonParseException je) {
				logger.warning("Message parsing failed: " + je.getMessage());
			} catch (IOException ioe) {
			}

			try {
				// Closing the reader closes the socket's input stream and with it the socket, so
				// the next send reconnects.
				is_reader.close();
			} catch (IOException e) {
			}

			// Called once per reader at every end of reading except a failure to get the input
			// stream.
			listener.onClosed();
		}
	}
}
