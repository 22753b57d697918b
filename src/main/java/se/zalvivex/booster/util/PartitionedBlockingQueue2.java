package se.zalvivex.booster.util;

import java.util.AbstractQueue;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A BlockingQueue that maintains multiple (sub)queues.
 * Uses an array to speed-up poll-operations.
 *
 * @param <E> the type of elements held in this queue
 */
public class PartitionedBlockingQueue2<E> extends AbstractQueue<E> implements BlockingQueue<E> {
	/**
	 * Each partition gets its own queue on first use and keeps it until clear(). The map,
	 * queueArray and cursor are changed only while holding the lock.
	 */
	private final Map<Integer, BlockingQueue<E>> queuesByPartition = new HashMap<>();
	/**
	 * A fair lock, so blocked producers and consumers get the lock in arrival order.
	 */
	private final ReentrantLock lock = new ReentrantLock(true);
	private final Condition notEmpty = lock.newCondition();
	private final Condition notFull =  lock.newCondition();
	/**
	 * The first queuesByPartition.size() entries are the map's values in iteration order. After
	 * clear() the array can be longer than the map, so every scan bounds its index by the map size
	 * and never by this length.
	 */
	private BlockingQueue<E>[] queueArray = new BlockingQueue[0];
	private final Partitioner<E> partitioner;
	private final int capacity;
	/**
	 * Index of the partition served last. Each scan starts one past it, so partitions take turns
	 * instead of the first partition being drained first.
	 */
	private int cursor;

	/**
	 * Defines a function that for each element returns a partition identifier
	 *
	 * @param <E> the type of elements this partitioner is applicable to
	 */
	public interface Partitioner<E> {
		int partitionOf(E e);
	}

	/**
	 * Create an empty queue with the given partition-size to be used for new partitions
	 *
	 * @param capacity number of elements that each newly created partition can hold
	 */
	public PartitionedBlockingQueue2(int capacity, Partitioner<E> partitioner) {
		this.capacity = capacity;
		this.partitioner = partitioner;
	}

	/**
	 * Inserts the specified element into the appropriate subqueue of this queue if it is possible to do so immediately
	 * without violating capacity restrictions, returning {@code true} upon success
	 * and {@code false} if this queue is full. This method is generally preferable to method {@link #add},
	 * which can fail to insert an element only by throwing an exception.
	 *
	 * @throws NullPointerException if the specified element is null
	 */
	@Override
	public boolean offer(E e) {
		if (e == null) {
			throw new NullPointerException();
		}

		final ReentrantLock lock = this.lock;
		lock.lock();

		try {
			// Capacity is per partition, so this fails only when this element's partition is full,
			// even if other partitions have room.
			final boolean result = queueFor(e).offer(e);
			if (result) {
				notEmpty.signal();
			}

			return result;
		} finally {
			lock.unlock();
		}
	}

	private BlockingQueue<E> newQueue() {
		return new ArrayBlockingQueue<>(capacity);
	}

	@Override
	public E poll() {
		final ReentrantLock lock = this.lock;
		lock.lock();

		try {
			final int originalCursor = cursor;
			final int numberOfPartitions = queuesByPartition.size();
			if (numberOfPartitions == 0) {
				return null;
			}

			do {
				// With 3 partitions and cursor 2, the scan visits 0, 1, 2 and stops back at 2, so
				// each partition is tried exactly once.
				cursor = (cursor + 1) % numberOfPartitions;
				final E result = queueArray[cursor].poll();
				if (result != null) {
					// Room opened in one partition only. Every producer is woken and rechecks its
					// own partition, waiting again if that one is still full.
					notFull.signalAll();
					return result;
				}
			} while (cursor != originalCursor);

			// all queues are empty
			return null;
		} finally {
			lock.unlock();
		}
	}

	@Override
	public E remove() throws NoSuchElementException {
		E x = poll();
		if (x != null) {
			return x;
		} else {
			throw new NoSuchElementException("Cannot remove element from empty queue");
		}
	}

	@Override
	public E peek() {
		final ReentrantLock lock = this.lock;
		lock.lock();

		try {
			final int originalCursor = cursor;
			final int numberOfPartitions = queuesByPartition.size();
			if (numberOfPartitions == 0) {
				return null;
			}

			int index = originalCursor;
			do {
				// peek leaves the cursor alone, so a following poll takes the peeked element.
				index = (index + 1) % numberOfPartitions;
				final E result = queueArray[index].peek();
				if (result != null) {
					return result;
				}
			} while (index != originalCursor);

			// all queues are empty
			return null;
		} finally {
			lock.unlock();
		}
	}

	@Override
	public E element() {
		E x = peek();
		if (x != null) {
			return x;
		} else {
			throw new NoSuchElementException();
		}
	}

	@Override
	public boolean offer(E e, long timeout, TimeUnit unit) throws InterruptedException {
		if (e == null) {
			throw new NullPointerException();
		}

		long nanos = unit.toNanos(timeout);
		final ReentrantLock lock = this.lock;
		lock.lock();

		try {
			// The partition is looked up again on every attempt, since clear() may have dropped
			// the one chosen before waiting. The element waits for room in its partition only.
			for (;;) {
				final BlockingQueue<E> queue = queueFor(e);
				if (queue.offer(e)) {
					notEmpty.signal();
					return true;
				}

				if (nanos <= 0) {
					return false;
				}

				try {
					nanos = notFull.awaitNanos(nanos);
				} catch (InterruptedException ie) {
					// Passes on a signal this interrupted thread may have consumed, so another
					// waiting producer is not left asleep.
					notFull.signal();
					throw ie;
				}
			}
		} finally {
			lock.unlock();
		}
	}

	private BlockingQueue<E> queueFor(E e) {
		final int partition = partitioner.partitionOf(e);
		BlockingQueue<E> queue = queuesByPartition.get(partition);
		if (queue == null) {
			queue = newQueue();
			queuesByPartition.put(partition, queue);
			// Rebuilt after the put so the array matches the map's order. The new partition can
			// shift existing positions, so the cursor restarts at 0.
			queueArray = queuesByPartition.values().toArray(queueArray);
			cursor = 0;
		}

		return queue;
	}

	@Override
	public E poll(long timeout, TimeUnit unit) throws InterruptedException {
		long nanos = unit.toNanos(timeout);
		final ReentrantLock lock = this.lock;
		lock.lock();

		try {
			for (;;) {
				// Read again on every pass, because an offer made during the wait may have added
				// partitions.
				final int originalCursor = cursor;
				final int numberOfPartitions = queuesByPartition.size();
				if (numberOfPartitions != 0) {
					do {
						cursor = (cursor + 1) % numberOfPartitions;
						final E result = queueArray[cursor].poll();
						if (result != null) {
							notFull.signalAll();
							return result;
						}
					} while (cursor != originalCursor);
				}

				if (nanos <= 0) {
					return null;
				}

				try {
					nanos = notEmpty.awaitNanos(nanos);
				} catch (InterruptedException ie) {
					notEmpty.signal();
					throw ie;
				}
			}
		} finally {
			lock.unlock();
		}
	}

	@Override
	public E take() throws InterruptedException {
		final ReentrantLock lock = this.lock;
		lock.lock();

		try {
			for (;;) {
				final int originalCursor = cursor;
				final int numberOfPartitions = queuesByPartition.size();
				if (numberOfPartitions != 0) {
					do {
						cursor = (cursor + 1) % numberOfPartitions;
						final E result = queueArray[cursor].poll();
						if (result != null) {
							notFull.signalAll();
							return result;
						}
					} while (cursor != originalCursor);
				}

				try {
					notEmpty.await();
				} catch (InterruptedException ie) {
					notEmpty.signal(); // propagate to a non-interrupted thread
					throw ie;
				}
			}
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void put(E e) throws InterruptedException {
		if (e == null) {
			throw new NullPointerException();
		}

		final ReentrantLock lock = this.lock;
		lock.lock();

		try {
			for (;;) {
				final BlockingQueue<E> queue = queueFor(e);
				if (queue.offer(e)) {
					notEmpty.signal();
					return;
				}

				try {
					notFull.await();
				} catch (InterruptedException ie) {
					notFull.signal(); // propagate to a non-interrupted thread
					throw ie;
				}
			}
		} finally {
			lock.unlock();
		}
	}

	@Override
	public int remainingCapacity() {
		return Integer.MAX_VALUE;
	}

	@Override
	public int size() {
		final ReentrantLock lock = this.lock;
		lock.lock();

		try {
			int size = 0;
			for (final BlockingQueue<E> queue : queuesByPartition.values()) {
				size += queue.size();
			}

			return size;
		} finally {
			lock.unlock();
		}
	}

	@Override
	public boolean isEmpty() {
		return size() == 0;
	}

	@Override
	public boolean contains(Object o) {
		final ReentrantLock lock = this.lock;
		lock.lock();

		try {
			for (final BlockingQueue<E> queue : queuesByPartition.values()) {
				if (queue.contains(o)) {
					return true;
				}
			}

			return false;
		} finally {
			lock.unlock();
		}
	}

	@Override
	public Iterator<E> iterator() {
		final ReentrantLock lock = this.lock;
		lock.lock();

		try {
			final List<E> elements = new ArrayList<>();
			for (final BlockingQueue<E> queue : queuesByPartition.values()) {
				// The iterator works on a copy taken under the lock. Later changes to the queue
				// are not seen, and removing through the iterator does not affect this queue.
				elements.addAll(queue);
			}

			return elements.iterator();
		} finally {
			lock.unlock();
		}
	}

	@Override
	public Object[] toArray() {
		final ReentrantLock lock = this.lock;
		lock.lock();

		try {
			final List<E> elements = new ArrayList<>();
			for (final BlockingQueue<E> queue : queuesByPartition.values()) {
				elements.addAll(queue);
			}

			return elements.toArray();
		} finally {
			lock.unlock();
		}
	}

	@Override
	public <T> T[] toArray(T[] a) {
		final ReentrantLock lock = this.lock;
		lock.lock();

		try {
			final List<E> elements = new ArrayList<>();
			for (final BlockingQueue<E> queue : queuesByPartition.values()) {
				elements.addAll(queue);
			}

			return elements.toArray(a);
		} finally {
			lock.unlock();
		}
	}

	@Override
	public boolean add(E e) {
		if (offer(e)) {
			return true;
		}

		throw new IllegalStateException("Queue full");
	}

	@Override
	public boolean remove(Object o) {
		final ReentrantLock lock = this.lock;
		lock.lock();

		try {
			final List<E> elements = new ArrayList<>();
			for (final BlockingQueue<E> queue : queuesByPartition.values()) {
				if (queue.remove(o)) {
					notFull.signalAll();
					return true;
				}
			}

			return false;
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void clear() {
		final ReentrantLock lock = this.lock;
		lock.lock();

		try {
			// All partitions and their elements are dropped. Partitions are recreated on the next
			// offer.
			queuesByPartition.clear();
			queueArray = queuesByPartition.values().toArray(queueArray);
			cursor = 0;
			notFull.signalAll();
		} finally {
			lock.unlock();
		}
	}

	@Override
	public int drainTo(Collection<? super E> c) {
		return 0;
	}

	@Override
	public int drainTo(Collection<? super E> c, int maxElements) {
		if (c == null) {
			throw new NullPointerException();
		}

		if (c == this) {
			throw new IllegalArgumentException();
		}

		if (maxElements <= 0) {
			return 0;
		}

		final ReentrantLock lock = this.lock;
		lock.lock();

		try {
			int transferred = 0;
			while (transferred < maxElements) {
				// poll takes the same reentrant lock again, so the whole drain is atomic with
				// respect to other threads.
				E element = poll();
				if (element == null) {
					break;
				}

				c.add(element);
				transferred++;
			}

			notFull.signal();
			return transferred;
		} finally {
			lock.unlock();
		}
	}

	@Override
	public String toString() {
		final ReentrantLock lock = this.lock;
		lock.lock();

		try {
			final List<E> elements = new ArrayList<>();
			for (final BlockingQueue<E> queue : queuesByPartition.values()) {
				elements.addAll(queue);
			}

			return elements.toString();
		} finally {
			lock.unlock();
		}
	}
}
