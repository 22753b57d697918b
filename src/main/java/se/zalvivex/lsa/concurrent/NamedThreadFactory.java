package se.zalvivex.lsa.concurrent;

import java.util.concurrent.ThreadFactory;

/**
 * A thread factory where threads are named.
 * Threads are daemon threads.
 */
public class NamedThreadFactory implements ThreadFactory {

	private final String name;

	public NamedThreadFactory(String name) {
		this.name = name;
	}

	@Override
	public Thread newThread(Runnable r) {
		// Every thread from this factory gets the same name; daemon threads don't block JVM exit.
		Thread thread = new Thread(r, name);
		thread.setDaemon(true);
		return thread;
	}
}
