/*
 * Gathers per-connection settings through chained setters and turns them into a
 * ConnectionImpl.ConnectionConfig. Each setter stores one field unchanged and returns the same
 * builder, so no value is checked for range or sign. Build reads all thirteen fields at the moment
 * it is called, so one builder can be built more than once, and setters called afterwards affect
 * only later builds. The alias methods at the end delegate to the set-prefixed setters.
 */
package se.zalvivex.booster.impl;

/**
 * Fields left unset reach build as zero or false. The exceptions are the send buffer of 32 * 1024
 * = 32768 bytes and the SSL handshake timeout of 60_000 ms, one minute.
 */
public class ConnectionOptionsBuilder
{
	/**
	 * Same 32768-byte default that ConnectionManager.configure falls back to when
	 * Booster.sendBufferSize is absent.
	 */
	private int sendBufferSize = 32*1024;
	/**
	 * Stays 0 unless set, whereas ConnectionManager.configure falls back to 50 when
	 * Booster.queueLength is absent.
	 */
	private int queueLength;
	private long simulatedLatency;
	private boolean enableNagle;
	private boolean keepAlive;
	private boolean disableRoundRobin;
	private long connectionTimeout;
	private boolean useBufferedInputStream;
	private int inputBufferSize;
	private boolean useBufferedOutputStream;
	private int outputBufferSize;
	private int zipLimit;
	private int sslHandshakeTimeout = 60_000;
	
	/**
	 * Replaces the 32768 default, and zero or negative values are stored as given.
	 */
	public ConnectionOptionsBuilder setSendBufferSize(int sendBufferSize)
	{
		this.sendBufferSize = sendBufferSize;
		return this;
	}
	public ConnectionOptionsBuilder setQueueLength(int queueLength)
	{
		this.queueLength = queueLength;
		return this;
	}
	public ConnectionOptionsBuilder setSimulatedLatency(long simulatedLatency)
	{
		this.simulatedLatency = simulatedLatency;
		return this;
	}
	public ConnectionOptionsBuilder setEnableNagle(boolean enableNagle)
	{
		this.enableNagle = enableNagle;
		return this;
	}
	public ConnectionOptionsBuilder setKeepAlive(boolean keepAlive)
	{
		this.keepAlive = keepAlive;
		return this;
	}
	public ConnectionOptionsBuilder setDisableRoundRobin(boolean disableRoundRobin)
	{
		this.disableRoundRobin = disableRoundRobin;
		return this;
	}
	/**
	 * The builder has no default of its own for this timeout, so it reaches build as 0 unless set
	 * here.
	 */
	public ConnectionOptionsBuilder setConnectionTimeout(long connectionTimeout)
	{
		this.connectionTimeout = connectionTimeout;
		return this;
	}
	/**
	 * Arguments are positional and must match the ConnectionConfig constructor order. Reordering
	 * them silently swaps values of the same type.
	 */
	public ConnectionImpl.ConnectionConfig build()
	{
		// Example: new ConnectionOptionsBuilder().setQueueLength(50).build() passes 32768, 50, 0,
		// false, false, false, 0, false, 0, false, 0, 0, 60000, with every unset field at its
		// field initializer or the Java zero default.
		return new ConnectionImpl.ConnectionConfig(
				sendBufferSize,queueLength,simulatedLatency,enableNagle,keepAlive,disableRoundRobin,
				connectionTimeout,useBufferedInputStream,inputBufferSize,useBufferedOutputStream,outputBufferSize,zipLimit,sslHandshakeTimeout);
	}
	public ConnectionOptionsBuilder setUseBufferedInputStream(boolean useBufferedInputStream)
	{
		this.useBufferedInputStream = useBufferedInputStream;
		return this;
	}
	public ConnectionOptionsBuilder setInputBufferSize(int inputBufferSize)
	{
		this.inputBufferSize = inputBufferSize;
		return this;
	}
	public ConnectionOptionsBuilder setUseBufferedOutputStream(boolean useBufferedOutputStream)
	{
		this.useBufferedOutputStream = useBufferedOutputStream;
		return this;
	}
	public ConnectionOptionsBuilder setOutputBufferSize(int outputBufferSize)
	{
		this.outputBufferSize = outputBufferSize;
		return this;
	}
	public ConnectionOptionsBuilder setZipLimit(int zipLimit)
	{
		this.zipLimit = zipLimit;
		return this;
	}
	/**
	 * Takes an int, unlike the long simulated latency and connection timeout.
	 */
	public ConnectionOptionsBuilder setSslHandshakeTimeout(int sslHandshakeTimeout)
	{
		this.sslHandshakeTimeout = sslHandshakeTimeout;
		return this;
	}

	// The setter names the booster node (001) builds its connection settings with, at the same
	// positions of the ConnectionConfig constructor.
	public ConnectionOptionsBuilder sendBufferSize(int value) { return setSendBufferSize(value); }
	public ConnectionOptionsBuilder queueLength(int value) { return setQueueLength(value); }
	public ConnectionOptionsBuilder simulatedLatency(long value) { return setSimulatedLatency(value); }
	public ConnectionOptionsBuilder enableNagle(boolean value) { return setEnableNagle(value); }
	public ConnectionOptionsBuilder keepAlive(boolean value) { return setKeepAlive(value); }
	public ConnectionOptionsBuilder disableRoundRobin(boolean value) { return setDisableRoundRobin(value); }
	public ConnectionOptionsBuilder connectionTimeout(long value) { return setConnectionTimeout(value); }
	public ConnectionOptionsBuilder useBufferedInputStream(boolean value) { return setUseBufferedInputStream(value); }
	public ConnectionOptionsBuilder inputBufferSize(int value) { return setInputBufferSize(value); }
	public ConnectionOptionsBuilder useBufferedOutputStream(boolean value) { return setUseBufferedOutputStream(value); }
	public ConnectionOptionsBuilder outputBufferSize(int value) { return setOutputBufferSize(value); }
	public ConnectionOptionsBuilder zipLimit(int value) { return setZipLimit(value); }
	/**
	 * Every alias here returns what its set-prefixed setter returns, which is this builder, so
	 * aliases and setters can be mixed in one chain.
	 */
	public ConnectionOptionsBuilder sslHandshakeTimeout(int value) { return setSslHandshakeTimeout(value); }
}
