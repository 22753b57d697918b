package se.zalvivex.booster.util;

import java.util.AbstractQueue;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * An unlimited (no capacity limit) blocking queue which maintains sub-queues according
 * to a client-supplied categorization.
 * 
 * The sub-queues have a specified capacity. The main queue has unlimited capacity.
 * Q: Should remainingCapacity take sub-queues into account?
 * 
 * @param <E>   The element type for the queue.
 */
public final class CategorizedBlockingQueue<E> extends AbstractQueue<E> implements BlockingQueue<E>
{
	// Categorize an element.
	// This defines how we maintain the sub-divisions.
	public static interface Categorizer<EE>
	{
		/**
		 * Called while the queue lock is held, once per offer or put, and again if clear drops the
		 * sub-queue while it waits. Elements with the same result share one sub-queue and its capacity.
		 */
		int categorize(EE element);
	}
	
	// Map from integer to an appropriate sub-queue to service it.
	private Map<Integer,BlockingQueue<E>> queueMap = new HashMap<Integer,BlockingQueue<E>>();

	// The rest follows the closely the structure and naming used by LinkedBlockingQueue
	
	// Lock held by take, poll, etc.
	private final ReentrantLock lock = new ReentrantLock(true);
	
	// Wait queue for waiting takes.
	private final Condition notEmpty = lock.newCondition();

	// Wait queue for waiting puts.
	private final Condition notFull  = lock.newCondition();
	

	/**
	 * This is the capacity of each sub-queue, not of the whole queue. ArrayBlockingQueue rejects
	 * values below 1, and that shows up on the first insert, not here.
	 */
	private final int capacity;
	private final Categorizer categorizer;
	
	/**
	 * Index into queueArray of the sub-queue last examined by pollNext or peek.
	 */
	private int cursor;
	/**
	 * Sub-queues in ascending category order, rebuilt whenever queueMap gains a key.
	 */
	private BlockingQueue<E>[] queueArray = new BlockingQueue[0];
	
	
	public CategorizedBlockingQueue(int capacity, Categorizer categorizer)
	{
		this.capacity = capacity;
		this.categorizer = categorizer;
	}
	
	
	// Not implemented for this class

	public final int drainTo(Collection<? super E> c)
	{
		return 0;
	}

	
	/**
	 * Moves up to maxElements elements, in the order that take would return them.
	 */
	public final int drainTo(Collection<? super E> c, int maxElements)
	{
		if (c == null)
			throw new NullPointerException();
		if (c == this)
			throw new IllegalArgumentException();
		
		// A non-positive limit returns without taking the lock.
		if (maxElements <= 0)
		{
			return 0;
		}
		
		final ReentrantLock lock = this.lock;
		lock.lock();
		try
		{
			int count = 0;
			E e = null;
			while (count < maxElements  &&  (e = pollNext()) != null)
			{
				c.add(e);
				count++;
			}
			
			// Could this exit early because it reached maxElements?
			notFull.signalAll();
			
			return count;
		}
		finally
		{
			lock.unlock();
		}	
	}

	
	// Abstract methods from AbstractCollection.
	
	public final int size()
	{
		final ReentrantLock lock = this.lock;
		lock.lock();
		try
		{
			int count = 0;
			for (BlockingQueue queue : queueMap.values())
			{
				count += queue.size();
			}
			return count;
		}
		finally
		{
			lock.unlock();
		}				
	}
	
	
	// Sync'd and delegate to size, which is already sync'd
	public final boolean isEmpty()
	{
		if (size() == 0)
			return true;
		else
			return false;
	}
	
	
	public final boolean contains(Object o)
	{
		final ReentrantLock lock = this.lock;
		lock.lock();
		try
		{
			for (BlockingQueue queue : queueMap.values())
			{
				if (queue.contains(o))
					return true;
			}
			return false;			
		}
		finally
		{
			lock.unlock();
		}		
	}

	/**
	 * Returns an iterator over a snapshot, so later changes are not seen and Iterator.remove only
	 * changes the copy. Order follows HashMap iteration, not the order take uses.
	 */
	public final Iterator<E> iterator()
	{
		final ReentrantLock lock = this.lock;
		lock.lock();
		try
		{	
			// Flatten into an array list and iterate over that.
			// This is O(N) but it's wildly unsafe to try to do something more ambitious.
			ArrayList<E> list = new ArrayList<E>();
			for (BlockingQueue<E> queue  :  queueMap.values())
			{
				list.addAll(queue);
			}
			return list.iterator();
		}
		finally
		{
			lock.unlock();
		}
	}

	/**
	 * Snapshot in HashMap order, the same as the iterator.
	 */
	public final Object[] toArray()
	{
		final ReentrantLock lock = this.lock;
		lock.lock();
		try
		{	
			// Gather into an array list and use that
			ArrayList<E> list = new ArrayList<E>();
			for (BlockingQueue<E> queue  :  queueMap.values())
			{
				list.addAll(queue);
			}
			return list.toArray();
		}
		finally
		{
			lock.unlock();
		}		
	}

	public final <T> T[] toArray(T[] a)
	{
		final ReentrantLock lock = this.lock;
		lock.lock();
		try
		{	
			// Gather into an array list and use that
			ArrayList<E> list = new ArrayList<E>();
			for (BlockingQueue<E> queue  :  queueMap.values())
			{
				list.addAll(queue);
			}
			return list.toArray(a);			
		}
		finally
		{
			lock.unlock();
		}		
	}
	
	
	// This is a truly unlimited queue so there is no concept of capacity.
	public final int remainingCapacity()
	{
		return Integer.MAX_VALUE;
	}
	

	// Querying and manipulating the queue

	// Insert element if it can be done without exceeding capacity.
	// Return true for success, false for failure (queue full)
	//
	// LinkedBlockingQueue throws ClassCastException, NullPointerException if the specified element is null
	public final boolean offer(E e)
	{
		if (e == null)
			throw new NullPointerException();

		final ReentrantLock lock = this.lock;
		lock.lock();
		try
		{
			// Only the element's own sub-queue counts, so this fails when that one is full even if
			// others have room.
			BlockingQueue<E> queue = queueFor(e);
			boolean inserted = queue.offer(e);
			if (inserted)
				notEmpty.signal();
			return inserted;
		}
		finally
		{
			lock.unlock();
		} 
	}


	private BlockingQueue<E> createQueue()
	{
		// Each category gets its own bounded queue of the given capacity.
		return new ArrayBlockingQueue<E>(capacity);
	}


	// Retrieve and remove the element at the head of the queue.
	// Return null if the queue is empty
	public final E poll()
	{
		final ReentrantLock lock = this.lock;
		lock.lock();
		try
		{
			E e = pollNext();
			if (e != null)
				notFull.signalAll();
			return e;
		}
		finally
		{
			lock.unlock();
		}
	}

	
	private E pollNext()
	{
		// Scans each sub-queue at most once in queueArray order, from index 0, and returns the
		// first head found. It returns null only when every sub-queue is empty.
		final int size = queueMap.size();
		
		final int start = cursor = size - 1;
		// With no categories the cursor is left at -1; the next new category resets it.
		if (size == 0)
			return null;
		
		E e = null;
		do
		{
			// Example: with size 3, start is 2, so indexes 0, 1 and 2 are visited and then the
			// loop stops.
			cursor = (cursor + 1) % size;
			e = queueArray[cursor].poll();
			if (e != null)
				return e;
		}
		while (cursor != start);
		
		return null;
	}
	
	// Retrieve and remove the element at the head of the queue.
	// Throw NoSuchElementException if the queue is empty.
	public final E remove()
	{
		E e = poll();
		if (e != null)
			return e;
		else
			throw new NoSuchElementException("Cannot remove element from empty queue");
	}

	
	// Get the head element of the queue, but without removing it.
	// Return null if the queue is empty.
	public final E peek()
	{
		
		final ReentrantLock lock = this.lock;
		lock.lock();
		try
		{
			// Uses the same scan as pollNext, so this returns the element that poll would remove
			// next.
			final int size = queueMap.size();
			
			final int start = cursor = size - 1;
			if (size == 0)
				return null;

			E e = null;
			do
			{
				cursor = (cursor + 1) % size;
				e = queueArray[cursor].peek();
				if (e != null)
					return e;
			}
			while (cursor != start);

			return null;
		}
		finally
		{
			lock.unlock();
		}
	}

	
	public final E element() {
		E e = peek();
		if (e != null)
			return e;
		else
			throw new NoSuchElementException();		
	}

	
	public final boolean offer(E e, long timeout, TimeUnit unit) throws InterruptedException
	{
		if (e == null)
			throw new NullPointerException();
		// A zero or negative timeout means one attempt with no wait.
		long nanos = unit.toNanos(timeout);

		final ReentrantLock lock = this.lock;
		lock.lock();
		try
		{	
			// The sub-queue is chosen once, and again only if clear drops it. A new category is
			// created here even if the offer later times out.
			BlockingQueue<E> queue = queueFor(e);
			
			for (;;)
			{
				// Woken by a removal from any sub-queue, so this re-checks its own sub-queue and
				// waits again if it is still full.
				if (queue.offer(e))
				{
					notEmpty.signal();
					return true;
				}
				
				// Minimal test for success or failure
				if (nanos <= 0)
					return false;
				
				try
				{
					// This is the only point at which we actually wait
					nanos = notFull.awaitNanos(nanos);
					if (!queueMap.containsValue(queue))
						queue = queueFor(e);
				}
				catch (InterruptedException ie)
				{
					notFull.signal(); // propagate to a non-interrupted thread
					
					throw ie;
				}
			}
		}
		finally
		{
			lock.unlock();
		}
	}
	
	
	private BlockingQueue<E> queueFor(E e)
	{
		// An exception from the categorizer propagates before the map is changed.
		final int category = categorizer.categorize(e);
		BlockingQueue<E> queue = queueMap.get(category);
		if (queue == null)
		{
			// Categories are added lazily and removed only by clear.
			queue = createQueue();
			queueMap.put(category, queue);
			
			// Rebuild our cached array view of the keys
			refreshQueueArray();
			
			// Restart the round-robin cycle
			cursor = 0;
		}
		return queue;
	}
	
	
	/**
	 * Example: keys 7, 2, 5 give queueArray [q2, q5, q7].
	 */
	private void refreshQueueArray()
	{
		// Sort the keys to provide predictable ordering for the queues
		SortedSet<Integer> sortedKeys = new TreeSet<Integer>(queueMap.keySet());
		
		// Map into queues
		ArrayList<BlockingQueue<E>> orderedQueues = new ArrayList<BlockingQueue<E>>();
		for (int key : sortedKeys)
		{
			BlockingQueue<E> queue = queueMap.get(key);
			orderedQueues.add(queue);
		}
		
		// Setup as an array
		queueArray = orderedQueues.toArray(new BlockingQueue[queueMap.size()]);
	}
	
	
	
	public final E poll(long timeout, TimeUnit unit) throws InterruptedException
	{
		// A zero or negative timeout means one attempt with no wait.
		long nanos = unit.toNanos(timeout);
		final ReentrantLock lock = this.lock;
		lock.lock();
		try
		{
			for (;;)
			{
				E e = pollNext();
				if (e != null)
				{
					notFull.signalAll();
					return e;
				}
				if (nanos <= 0)
					return null;
				try
				{
					// This is the only point at which we actually wait
					nanos = notEmpty.awaitNanos(nanos);
				}
				catch (InterruptedException ie)
				{
					notEmpty.signal(); // propagate to a non-interrupted thread
					throw ie;
				}
			}
		} finally {
			lock.unlock();
		}
		
	}


	public final E take() throws InterruptedException
	{
		final ReentrantLock lock = this.lock;
		lock.lock();
		try
		{
			for (;;)
			{
				E e = pollNext();
				if (e != null)
				{
					notFull.signalAll();
					return e;
				}
				try
				{
					// This is the only point at which we actually wait
					notEmpty.await();
				}
				catch (InterruptedException ie)
				{
					notEmpty.signal(); // propagate to a non-interrupted thread
					throw ie;
				}
			}
		}
		finally
		{
			lock.unlock();
		}
	}

	
	/**
	 * Waits with no limit until the element's own sub-queue has room.
	 */
	public final void put(E e) throws InterruptedException
	{
		if (e == null)
			throw new NullPointerException();

		final ReentrantLock lock = this.lock;
		lock.lock();
		try
		{	
			BlockingQueue<E> queue = queueFor(e);
			
			for (;;)
			{
				if (queue.offer(e))
				{
					notEmpty.signal();
					return;
				}
				
				try
				{
					// This is the only point at which we actually wait
					notFull.await();
					if (!queueMap.containsValue(queue))
						queue = queueFor(e);
				}
				catch (InterruptedException ie)
				{
					notFull.signal(); // propagate to a non-interrupted thread
					throw ie;
				}
			}
		}
		finally
		{
			lock.unlock();
		}
	}
	

	// Add the specified element to the queue without violating capacity restrictions.
	// Return true upon success.
	// Throws IllegalStateException if this implementation would violate capacity restrictions.
	public final boolean add(E e)
	{
		// Fails only when the element's sub-queue is full, because offer never waits.
		if (offer(e))
			return true;
		else
			throw new IllegalStateException("Queue full"); 
	}

	
	// Remove any single instance of the specified element, if present in the queue.
	public final boolean remove(Object o)
	{
		final ReentrantLock lock = this.lock;
		lock.lock();
		try
		{
			// Removes at most one element: the first match in HashMap order.
			for (BlockingQueue<E> queue : queueMap.values())
			{
				if (queue.remove(o))
				{
					notFull.signalAll();
					return true;
				}
			}
			return false;
		}
		finally
		{
			lock.unlock();
		}
	}


	// Atomically remove all elements from this queue. The queue will be empty after this call returns.
	public final void clear()
	{
		final ReentrantLock lock = this.lock;
		lock.lock();
		try
		{
			// Drops the sub-queues themselves, so categories are created afresh on the next
			// insert.
			queueMap.clear();
			queueArray = queueMap.values().toArray(queueArray);
			cursor = 0;
			notFull.signalAll();
		}
		finally
		{
			lock.unlock();
		}
	}
	
	
	/**
	 * Snapshot in HashMap order, built under the lock.
	 */
	public final String toString()
	{
		final ReentrantLock lock = this.lock;
		lock.lock();
		try
		{	
			// Flatten everything onto a single queue and use that
			ArrayList<E> list = new ArrayList<E>();
			for (BlockingQueue<E> queue  :  queueMap.values())
			{
				list.addAll(queue);
			}
			return list.toString();
		}
		finally
		{
			lock.unlock();
		}
	}
}
