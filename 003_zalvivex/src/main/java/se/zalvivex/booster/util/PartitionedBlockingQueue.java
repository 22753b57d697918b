package se.zalvivex.booster.util;

import java.util.AbstractQueue;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A blocking queue split into one bounded sub-queue per category. Takers visit the sub-queues
 * round-robin, so one busy category cannot keep the others waiting. All state is guarded by the
 * single lock below.
 */
public final class PartitionedBlockingQueue<E> extends AbstractQueue<E> implements BlockingQueue<E> {

    /**
     * Capacity bounds each category's sub-queue separately, not the whole queue. With capacity 10
     * and three categories, up to 30 items can be held.
     */
    public PartitionedBlockingQueue(final int capacity, final Categorizer categorizer) {
        this.capacity = capacity;
        this.categorizer = categorizer;
    }

    /**
     * Maps an item to the integer key of its sub-queue. Items with equal keys keep FIFO order
     * among themselves; no order is kept across keys.
     */
    public interface Categorizer<E> {

        int categorize(final E item);

    }

    /**
     * Sub-queues are only added here by queueFor and only dropped all at once by clear().
     */
    private Map<Integer,BlockingQueue<E>> queues = new HashMap<Integer,BlockingQueue<E>>();
    /**
     * A fair lock, so waiting producers and consumers acquire it in arrival order.
     */
    private final ReentrantLock lock = new ReentrantLock(true);
    private final Condition notEmpty = this.lock.newCondition();
    private final Condition notFull = this.lock.newCondition();

    private final int capacity;
    private final Categorizer categorizer;

    /**
     * Index into queueArray of the sub-queue served last. The next search starts one past it.
     */
    private int cursor;     // Points to last queried queue
    /**
     * Mirrors queues.values() so the cursor can index sub-queues. It is rebuilt whenever the map
     * gains or loses entries.
     */
    private BlockingQueue<E>[] queueArray = new BlockingQueue[0];

    /**
     * Basic Queue Operations
     */

    public final boolean offer(E item) {

        if (item == null) throw new NullPointerException();

        final ReentrantLock lock = this.lock;
        lock.lock();
        try {
            // queueFor may create a sub-queue and reset the cursor, so it must run under the lock.
            BlockingQueue<E> queue = this.queueFor(item);
            // Never blocks. Returns false when this item's sub-queue is full, even if other
            // sub-queues have room.
            boolean result = queue.offer(item);
            if (result) {
                notEmpty.signal();
            }
            return result;
        } finally {
            lock.unlock();
        }

    }

    private BlockingQueue<E> createQueue() {

        return new ArrayBlockingQueue<E>(this.capacity);

    }

    public final E poll() {

        final ReentrantLock lock = this.lock;
        lock.lock();
        try {
            // The search starts one past the cursor and stops after checking every sub-queue once,
            // back at start. With size 3 and cursor 1 it checks 2, 0, 1.
            final int start = this.cursor;    // Assume that (this part of) the list is immutable while we are iterating over it
            final int size = this.queues.size();
            if (size == 0) {
                return null;
            }
            do {
                // Leaves the cursor on the sub-queue just served, so the next call starts at the
                // following one.
                this.cursor = (this.cursor+1) % size; // Advance cursor
                final E item = this.queueArray[this.cursor].poll(); // Look for next item
                if (item != null) {
                    notFull.signalAll();
                    return item;
                }
            } while (this.cursor != start);
            return null;
        } finally {
            lock.unlock();
        }

    }

    public final E remove() throws NoSuchElementException {

        E item = poll();
        if (item != null) return item;
        throw new NoSuchElementException("Cannot remove element from empty queue");

    }

    public final E peek() {

        final ReentrantLock lock = this.lock;
        lock.lock();
        try {
            final int start = this.cursor;    // Assume that (this part of) the list is immutable while we are iterating over it
            final int size = this.queues.size();
            if (size == 0) {
                return null;
            }
            do {
                this.cursor = (this.cursor+1) % size; // Advance cursor
                // Same round-robin search as poll(), but nothing is removed, so no producer is
                // signalled.
                final E item = this.queueArray[this.cursor].peek(); // Look for next item
                if (item != null) return item;
            } while (this.cursor != start);
            return null;
        } finally {
            lock.unlock();
        }

    }

    public final E element() {

        E item = peek();
        if (item != null) return item;
        throw new NoSuchElementException();

    }

    /**
     * Blocking Queue Operations
     */

    public final boolean offer(E item, long timeout, TimeUnit unit) throws InterruptedException {

        if (item == null) throw new NullPointerException();

        long nanos = unit.toNanos(timeout);
        final ReentrantLock lock = this.lock;
        lock.lock();
        try {

            // The sub-queue is chosen again on every attempt, since clear() may have dropped
            // the one chosen before waiting.
            for (;;) {

                BlockingQueue<E> queue = this.queueFor(item);
                boolean result = queue.offer(item);
                if (result) {
                    notEmpty.signal();
                    return true;
                }

                // Return false if time ran out
                if (nanos <= 0) {
                    // Checked only after a failed offer, so a zero timeout still makes one
                    // attempt.
                    return false;
                }

                try {

                    // awaitNanos returns the time left, so wake-ups that find no room do not
                    // extend the total wait.
                    nanos = notFull.awaitNanos(nanos);

                } catch (InterruptedException ie) {

                    // Passes on a signal this thread may have taken just before the interrupt, so
                    // another waiting producer is not left asleep.
                    notFull.signal(); // Wake up one other waiting thread
                    throw ie;

                }

            }

        } finally {
            lock.unlock();
        }

    }

    private BlockingQueue<E> queueFor(final E item) {

        // Called for every insertion while the lock is held.
        final int categoryValue = this.categorizer.categorize(item);
        BlockingQueue<E> queue = this.queues.get(categoryValue);
        if (queue == null) {
            queue = this.createQueue();
            this.queues.put(categoryValue, queue);
            // toArray reuses queueArray when it is large enough. The loops index by queues.size(),
            // not the array length, so a longer array left over after clear() does no harm.
            this.queueArray = this.queues.values().toArray(this.queueArray); // Update array
            // HashMap order can change when a key is added, so the old cursor may no longer name
            // the same sub-queue.
            this.cursor = 0; // Intentionally reset cursor
        }
        return queue;

    }

    public final E poll(long timeout, TimeUnit unit) throws InterruptedException {

        long nanos = unit.toNanos(timeout);
        final ReentrantLock lock = this.lock;
        lock.lock();
        try {

            for (;;) {

                // The whole search repeats after each wake-up, because a signal does not say which
                // sub-queue received the item.
                final int start = this.cursor; // Assume that (this part of) the list is immutable while we are iterating over it
                final int size = this.queues.size();
                if (size != 0) {
                    do {
                        this.cursor = (this.cursor+1) % size; // Advance cursor
                        final E item = this.queueArray[this.cursor].poll(); // Look for next item
                        if (item != null) {
                            notFull.signalAll();
                            return item;
                        }
                    } while (this.cursor != start);
                }

                // Return null if time ran out
                if (nanos <= 0) {
                    return null;
                }

                try {

                    // Returns the remaining time, as in the timed offer.
                    nanos = notEmpty.awaitNanos(nanos);

                } catch (InterruptedException ie) {

                    // Passes on a signal this thread may have taken just before the interrupt.
                    notEmpty.signal(); // Wake up one other waiting thread
                    throw ie;

                }

            }

        } finally {
            lock.unlock();
        }

    }

    public final E take() throws InterruptedException {

        final ReentrantLock lock = this.lock;
        lock.lock();
        try {

            for (;;) {

                final int start = this.cursor; // Assume that (this part of) the list is immutable while we are iterating over it
                final int size = this.queues.size();
                if (size != 0) {
                    do {
                        this.cursor = (this.cursor+1) % size; // Advance cursor
                        final E item = this.queueArray[this.cursor].poll(); // Look for next item
                        if (item != null) {
                            notFull.signalAll();
                            return item;
                        }
                    } while (this.cursor != start);
                }

                try {

                    // Waits with no time limit; only an interrupt ends the wait without an item.
                    notEmpty.await();

                } catch (InterruptedException ie) {

                    notEmpty.signal(); // Wake up one other waiting thread
                    throw ie;

                }

            }

        } finally {
            lock.unlock();
        }

    }

    public final void put(E item) throws InterruptedException {

        if (item == null) throw new NullPointerException();

        final ReentrantLock lock = this.lock;
        lock.lock();
        try {

            for (;;) {

                BlockingQueue<E> queue = this.queueFor(item);
                boolean result = queue.offer(item);
                if (result) {
                    notEmpty.signal();
                    return;
                }

                try {

                    notFull.await();

                } catch (InterruptedException ie) {

                    notFull.signal(); // Wake up one other waiting thread
                    throw ie;

                }

            }

        } finally {
            lock.unlock();
        }

    }

    public final int remainingCapacity() {

        return Integer.MAX_VALUE;

    }

    /**
     * Collection Operations
     */

    public final int size() {

        final ReentrantLock lock = this.lock;
        lock.lock();
        try {
            int result = 0;
            // The sum is taken under the lock, so it is a consistent total across all sub-queues.
            for (BlockingQueue queue : this.queues.values()) {
                result += queue.size();
            }
            return result;
        } finally {
            lock.unlock();
        }

    }

    public final boolean isEmpty() {

        // Goes through size(), so the lock is taken once.
        if (this.size() == 0) return true;
        return false;

    }

    public final boolean contains(Object o) {

        final ReentrantLock lock = this.lock;
        lock.lock();
        try {
            for (final BlockingQueue<E> queue : this.queues.values()) {
                if (queue.contains(o)) {
                    return true;
                }
            }
            return false;
        } finally {
            lock.unlock();
        }

    }

    public final Iterator<E> iterator() {

        final ReentrantLock lock = this.lock;
        lock.lock();
        try {

            // Snapshot ordered by category, then FIFO within each. Later changes to the queue do
            // not show in the iterator, and removing through the iterator does not affect the
            // queue.
            ArrayList<E> temp = new ArrayList<E>();
            for (BlockingQueue<E> queue : this.queues.values()) {
                temp.addAll(queue);
            }
            return temp.iterator();

        } finally {
            lock.unlock();
        }

    }

    public final Object[] toArray() {

        final ReentrantLock lock = this.lock;
        lock.lock();
        try {
            ArrayList<E> temp = new ArrayList<E>();
            for (BlockingQueue<E> queue : this.queues.values()) {
                temp.addAll(queue);
            }
            return temp.toArray();
        } finally {
            lock.unlock();
        }

    }

    public final <T> T[] toArray(T[] a) {

        final ReentrantLock lock = this.lock;
        lock.lock();
        try {
            ArrayList<E> temp = new ArrayList<E>();
            for (BlockingQueue<E> queue : this.queues.values()) {
                temp.addAll(queue);
            }
            return temp.toArray(a);
        } finally {
            lock.unlock();
        }

    }

    /**
     * Add this element to the queue.
     *
     * @param e the element to add
     * @return <tt>true</tt> (as specified by {@link Collection#add})
     * @throws IllegalStateException if the element cannot be added at this
     *         time due to capacity restrictions
     * @throws NullPointerException if the specified element is null
     */
    public final boolean add(final E e) {

        // Fails when this item's own sub-queue is full, whatever room the others have.
        if (this.offer(e)) {
            return true;
        } else {
            throw new IllegalStateException("Queue full");
        }

    }

    /**
     * Removes a single instance of the specified element from this
     * queue, if it is present.
     * Returns {@code true} if this queue contained the specified element
     * (or equivalently, if this queue changed as a result of the call).
     *
     * @param o element to be removed from this queue, if present
     * @return {@code true} if this queue changed as a result of the call
     */
    public final boolean remove(final Object o) {

        final ReentrantLock lock = this.lock;
        lock.lock();
        try {
            new ArrayList<E>();
            for (BlockingQueue<E> queue : this.queues.values()) {
                // Removes only the first match found, visiting sub-queues in map order.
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

    /**
     * Atomically removes all of the elements from this queue.
     * The queue will be empty after this call returns.
     */
    public final void clear() {
        final ReentrantLock lock = this.lock;
        lock.lock();
        try {
            // Discards every sub-queue. Categories are recreated on their next insertion.
            this.queues.clear();
            this.queueArray = this.queues.values().toArray(this.queueArray); // Update array
            this.cursor = 0;
            notFull.signalAll();
        } finally {
            lock.unlock();
        }
    }

    public final int drainTo(Collection<? super E> c) {

        return 0; // Drains nothing; only the bounded variant moves elements

    }

    /**
     * @throws NullPointerException          if the collection is null
     * @throws IllegalArgumentException      if the collection is this queue
     */
    public final int drainTo(Collection<? super E> c, int maxElements) {

        if (c == null) throw new NullPointerException();
        if (c == this) throw new IllegalArgumentException();
        // A non-positive maximum moves nothing and does not take the lock.
        if (maxElements <= 0) return 0;
        final ReentrantLock lock = this.lock;
        // The lock is reentrant, so the nested poll() calls re-acquire it. The whole drain is
        // atomic with respect to other threads.
        lock.lock();
        try {
            int n = 0;
            E e;
            // Elements come out in the same round-robin order as poll().
            while (n < maxElements && (e = this.poll()) != null) {
                c.add(e);
                ++n;
            }
            notFull.signal();
            return n;
        } finally {
            lock.unlock();
        }

    }

    public final String toString() {

        final ReentrantLock lock = this.lock;
        lock.lock();
        try {
            ArrayList<E> temp = new ArrayList<E>();
            for (BlockingQueue<E> queue : this.queues.values()) {
                temp.addAll(queue);
            }
            return temp.toString();
        } finally {
            lock.unlock();
        }

    }

}
