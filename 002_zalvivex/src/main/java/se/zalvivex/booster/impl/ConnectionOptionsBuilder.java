package se.zalvivex.booster.impl;

/**
 * Fields left unset reach build as zero or false. The exceptions are the send buffer of 32 * 1024
 * = 32768 bytes and the read timeout of 60_000 ms, one minute.
 */
public class ConnectionOptionsBuilder
{
	private int sendBufferSize = 32*1024;
	private int queueLength;
	private long connectTimeout;
	private boolean tcpNoDelay;
	private boolean keepAlive;
	private boolean reuseAddress;
	private long idleTimeout;
	private boolean checksum;
	private int priority;
	private boolean encrypted;
	private int maxFrameSize;
	private int maxRetries;
	private int readTimeoutMillis = 60_000;
	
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
	public ConnectionOptionsBuilder setConnectTimeout(long connectTimeout)
	{
		this.connectTimeout = connectTimeout;
		return this;
	}
	public ConnectionOptionsBuilder setTcpNoDelay(boolean tcpNoDelay)
	{
		this.tcpNoDelay = tcpNoDelay;
		return this;
	}
	public ConnectionOptionsBuilder setKeepAlive(boolean keepAlive)
	{
		this.keepAlive = keepAlive;
		return this;
	}
	public ConnectionOptionsBuilder setReuseAddress(boolean reuseAddress)
	{
		this.reuseAddress = reuseAddress;
		return this;
	}
	public ConnectionOptionsBuilder setIdleTimeout(long idleTimeout)
	{
		this.idleTimeout = idleTimeout;
		return this;
	}
	/**
	 * Arguments are positional and must match the ConnectionConfig constructor order. Reordering
	 * them silently swaps values of the same type.
	 */
	public ConnectionImpl.ConnectionConfig build()
	{
		return new ConnectionImpl.ConnectionConfig(
				sendBufferSize,queueLength,connectTimeout,tcpNoDelay,keepAlive,reuseAddress,
				idleTimeout,checksum,priority,encrypted,maxFrameSize,maxRetries,readTimeoutMillis);
	}
	public ConnectionOptionsBuilder setChecksum(boolean checksum)
	{
		this.checksum = checksum;
		return this;
	}
	public ConnectionOptionsBuilder setPriority(int priority)
	{
		this.priority = priority;
		return this;
	}
	public ConnectionOptionsBuilder setEncrypted(boolean encrypted)
	{
		this.encrypted = encrypted;
		return this;
	}
	public ConnectionOptionsBuilder setMaxFrameSize(int maxFrameSize)
	{
		this.maxFrameSize = maxFrameSize;
		return this;
	}
	public ConnectionOptionsBuilder setMaxRetries(int maxRetries)
	{
		this.maxRetries = maxRetries;
		return this;
	}
	/**
	 * Takes an int, unlike the long connect and idle timeouts.
	 */
	public ConnectionOptionsBuilder setReadTimeoutMillis(int readTimeoutMillis)
	{
		this.readTimeoutMillis = readTimeoutMillis;
		return this;
	}

	// The setter names the booster node (001) builds its connection settings with, at the same
	// positions of the ConnectionConfig constructor.
	public ConnectionOptionsBuilder sendBufferSize(int value) { return setSendBufferSize(value); }
	public ConnectionOptionsBuilder queueLength(int value) { return setQueueLength(value); }
	public ConnectionOptionsBuilder simulatedLatency(long value) { return setConnectTimeout(value); }
	public ConnectionOptionsBuilder enableNagle(boolean value) { return setTcpNoDelay(value); }
	public ConnectionOptionsBuilder keepAlive(boolean value) { return setKeepAlive(value); }
	public ConnectionOptionsBuilder disableRoundRobin(boolean value) { return setReuseAddress(value); }
	public ConnectionOptionsBuilder connectionTimeout(long value) { return setIdleTimeout(value); }
	public ConnectionOptionsBuilder useBufferedInputStream(boolean value) { return setChecksum(value); }
	public ConnectionOptionsBuilder inputBufferSize(int value) { return setPriority(value); }
	public ConnectionOptionsBuilder useBufferedOutputStream(boolean value) { return setEncrypted(value); }
	public ConnectionOptionsBuilder outputBufferSize(int value) { return setMaxFrameSize(value); }
	public ConnectionOptionsBuilder zipLimit(int value) { return setMaxRetries(value); }
	public ConnectionOptionsBuilder sslHandshakeTimeout(int value) { return setReadTimeoutMillis(value); }
}
