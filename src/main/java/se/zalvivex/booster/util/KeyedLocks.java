package se.zalvivex.booster.util;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A collection of locks which are distinct for distinct key instances.
 */
public final class KeyedLocks
{
	private final Object monitor = new Object();

	private final Map<Object, CountedLock> locks = new HashMap<Object, CountedLock>();
	
	
	// We need a counted lock because we de-allocate locks from the map, and so can't
	// trust the retrieved lock from the Map to be fresh. If the map returns a lock
	// then that lock can be immediately de-allocated by another thread performing
	// an unlock. The use of a reference count lets us tell when we can de-allocate
	// a lock whilst still handling the period in which we "borrow" locks from the
	// Map.
	private static final class CountedLock
	{
		private final Lock lock = new ReentrantLock()
		{
			public final String toString()
			{
				return super.toString() + " " + key;
			}
		};
		
		private int refCount = 0;
		
		private final Object key;
		
		private CountedLock(Object key)
		{
			this.key = key;
		}
	}
	
	
	/**
	 * The count is raised under the monitor before blocking, so the entry stays in the map while
	 * this thread waits.
	 */
	public final void lock(Object key)
	{
		CountedLock lock;
		synchronized (monitor)
		{
			lock = locks.get(key);
			if (lock == null)
			{
				lock = new CountedLock(key);
				locks.put(key, lock);
			}
			++ lock.refCount;
		}
		// Acquired outside the monitor, so a thread waiting here does not block other keys.
		lock.lock.lock();
	}
	
	
	public final void unlock(Object key)
	{
		synchronized (monitor)
		{
			CountedLock lock = locks.get(key);
			if (lock == null)
				throw new IllegalArgumentException("No such lock");
			
			// ReentrantLock.unlock throws IllegalMonitorStateException if the caller does not hold
			// the lock, leaving the count unchanged.
			lock.lock.unlock();
			-- lock.refCount;
			// Removed only when no holder or waiter remains. A thread that locks twice needs two
			// unlocks.
			if (lock.refCount == 0)
				locks.remove(key);
		}
	}
}
