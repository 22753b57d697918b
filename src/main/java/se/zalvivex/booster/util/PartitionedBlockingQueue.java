/*
 * Bounded queue whose elements a Partitioner routes to a per-key partition, so a full partition
 * blocks only producers of that key. Producers go through queueFor, which creates a partition on
 * first use and rebuilds queueArray. Consumers go through pollNext, which scans queueArray in
 * ascending key order. Every public operation holds the single lock, which also guards roundRobin,
 * the map and the array. Inserts signal one waiting consumer on notEmpty, while removals wake all
 * producers on notFull.
 */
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
 * Blocking queue split into one ArrayBlockingQueue per partition key. Each partition holds up to
 * capacity elements on its own. One fair lock guards all partitions, with notEmpty and notFull
 * conditions shared across them. Partitions are created on first use; clear empties them in place.
 */
public class PartitionedBlockingQueue<E> extends AbstractQueue<E> implements BlockingQueue<E>
{
    /**
     * Partitions are added but never removed, and clear only empties them, so queueArray's length
     * always equals this map's size.
     */
    private final Map<Integer, BlockingQueue<E>> queuesByKey;
    private final ReentrantLock lock = new ReentrantLock(true);
    private final Condition notEmpty = lock.newCondition();
    private final Condition notFull = lock.newCondition();
    private final int capacity;
    private final Partitioner<E> partitioner;
    /**
     * Partitions in ascending key order, rebuilt each time queuesByKey gains a key; pollNext and
     * peek index it with values below queuesByKey.size().
     */
    private BlockingQueue<E>[] queueArray = new BlockingQueue[0];
    /**
     * Scan cursor shared by pollNext and peek, both of which reset it before scanning.
     */
    private int roundRobin;

    public PartitionedBlockingQueue(final int capacity, final Partitioner<E> partitioner)
    {
        queuesByKey = new HashMap<Integer, BlockingQueue<E>>();
        this.capacity = capacity;
        this.partitioner = partitioner;
    }

    @Override
    public boolean offer(final E e)
    {
        // Null is refused because poll, peek and drainTo use null to mean that no element was
        // found.
        if (e == null) throw new NullPointerException();
        final ReentrantLock lock = this.lock;
        lock.lock();
        try
        {
            // Never waits: with capacity 2 and key 5 already holding two elements, offering
            // another key-5 element returns false even while an empty key-7 partition could take
            // one.
            final boolean result = queueFor(e).offer(e);
            // One added element can satisfy at most one consumer, so a single signal is enough.
            if (result) notEmpty.signal();
            return result;
        }
        finally
        {
            lock.unlock();
        }
    }

    private BlockingQueue<E> newQueue()
    {
        return new ArrayBlockingQueue<E>(capacity);
    }

    @Override
    public E poll()
    {
        final ReentrantLock lock = this.lock;
        lock.lock();
        try
        {
            final E result = pollNext();
            // signalAll, because a single signal could wake a producer of a different, still full
            // partition, which would wait again while the producer that could use this slot stays
            // asleep.
            if (result != null) notFull.signalAll();
            return result;
        }
        finally
        {
            lock.unlock();
        }
    }

    private E pollNext()
    {
        final int nQueues = queuesByKey.size();
        // Caller must hold the lock. Setting the cursor to n-1 makes the first step wrap to 0, so
        // each call visits every index once: with three partitions it polls 0, 1, 2 and stops when
        // the cursor is back at 2, serving the lowest key that has an element.
        roundRobin = nQueues - 1;
        final int initialRR = roundRobin;

        // first try to find a non empty queue
        if (nQueues == 0) return null;
        do
        {
            roundRobin = (roundRobin+1) % nQueues;
            final E result = queueArray[roundRobin].poll();
            if (result != null)
                return result;
        }
        while (roundRobin != initialRR);

        // all queues are empty
        return null;
    }
    
    @Override
    public E remove()
    {
        // Null from poll can only mean every partition is empty, because nulls are never stored.
        final E result = poll();
        if (result != null) return result;
        throw new NoSuchElementException("Cannot remove element from empty queue");
    }

    @Override
    public E peek()
    {
        final ReentrantLock lock = this.lock;
        lock.lock();
        try
        {
            // Same scan order as pollNext, so peek shows the element that poll would remove next
            // if nothing changes in between.
            final int nQueues = queuesByKey.size();
            roundRobin = nQueues - 1;
            final int initialRR = roundRobin;

            // first try to find a non empty queue
            if (nQueues == 0) return null;
            do
            {
                roundRobin = (roundRobin+1) % nQueues;
                final E result = queueArray[roundRobin].peek();
                if (result != null) return result;
            }
            while (roundRobin != initialRR);

            // all queues are empty
            return null;
        }
        finally
        {
            lock.unlock();
        }
    }

    @Override
    public E element()
    {
        final E result = peek();
        if (result != null) return result;
        throw new NoSuchElementException();
    }

    @Override
    public boolean offer(final E e, final long timeout, final TimeUnit unit)
        throws InterruptedException
    {
        if (e == null) throw new NullPointerException();
        long nanos = unit.toNanos(timeout);
        final ReentrantLock lock = this.lock;
        lock.lock();
        try
        {
            // The partition is resolved once; the element then waits only for room in that
            // partition, rechecked after each notFull wakeup.
            final BlockingQueue<E> q = queueFor(e);
            for (;;)
            {
                if (q.offer(e))
                {
                    notEmpty.signal();
                    return true;
                }
                if (nanos <= 0)
                    return false;
                try
                {
                    // awaitNanos returns the time still left, so wakeups for other partitions
                    // don't extend the total wait.
                    nanos = notFull.awaitNanos(nanos);
                }
                catch (final InterruptedException ex)
                {
                    notFull.signal(); // propagate to non-interrupted thread
                    throw ex;
                }
            }
        }
        finally
        {
            lock.unlock();
        }
    }

    private BlockingQueue<E> queueFor(final E e)
    {
        final int key = partitioner.partition(e);
        BlockingQueue<E> queue = queuesByKey.get(key);
        if (queue == null)
        {
            // The first element of a new key creates an ArrayBlockingQueue, which throws
            // IllegalArgumentException when capacity is below 1.
            queue = newQueue();
            queuesByKey.put(key, queue);
            // Rebuilding before returning keeps queueArray in step with the map, which pollNext
            // relies on when it indexes the array by map size.
            rebuildArray();
            roundRobin = 0;
        }
        return queue;
    }
    private void rebuildArray()
    {
        // TreeSet sorts the keys, so array position follows key order: keys {7, 2, 5} give [queue
        // 2, queue 5, queue 7].
        final SortedSet<Integer> sortedKeys = new TreeSet<Integer>(queuesByKey.keySet());
        final ArrayList<BlockingQueue<E>> queues = new ArrayList<BlockingQueue<E>>();
        for (final int key : sortedKeys)
        {
            queues.add(queuesByKey.get(key));
        }
        queueArray = (BlockingQueue<E>[]) queues.toArray(new BlockingQueue[queuesByKey.size()]);
    }

    @Override
    public E poll(final long timeout, final TimeUnit unit) throws InterruptedException
    {
        long nanos = unit.toNanos(timeout);
        final ReentrantLock lock = this.lock;
        lock.lock();
        try
        {
            for (;;)
            {
                final E result = pollNext();
                if (result != null)
                {
                    notFull.signalAll();
                    return result;
                }
                // A zero or negative timeout makes this behave like poll after a single scan.
                if (nanos <= 0)
                    return null;
                try
                {
                    nanos = notEmpty.awaitNanos(nanos);
                }
                catch (final InterruptedException ex)
                {
                    notEmpty.signal(); // propagate to non-interrupted thread
                    throw ex;
                }
            }
        }
        finally
        {
            lock.unlock();
        }
    }

    @Override
    public E take() throws InterruptedException
    {
        final ReentrantLock lock = this.lock;
        lock.lock();
        try
        {
            for (;;)
            {
                final E result = pollNext();
                if (result != null)
                {
                    notFull.signalAll();
                    return result;
                }
                try
                {
                    // Waits without a time limit until an insert signals notEmpty or the thread is
                    // interrupted.
                    notEmpty.await();
                }
                catch (final InterruptedException ex)
                {
                    notEmpty.signal(); // propagate to non-interrupted thread
                    throw ex;
                }
            }
        }
        finally
        {
            lock.unlock();
        }
    }

    @Override
    public void put(final E e) throws InterruptedException
    {
        if (e == null) throw new NullPointerException();
        final ReentrantLock lock = this.lock;
        lock.lock();
        try
        {
            final BlockingQueue<E> q = queueFor(e);
            for (;;)
            {
                if (q.offer(e))
                {
                    notEmpty.signal();
                    return;
                }
                try
                {
                    // Every removal wakes all producers, so this loop rechecks its own partition
                    // and waits again if that one is still full.
                    notFull.await();
                }
                catch (final InterruptedException ex)
                {
                    notFull.signal(); // propagate to non-interrupted thread
                    throw ex;
                }
            }
        }
        finally
        {
            lock.unlock();
        }
    }

    @Override
    public int remainingCapacity()
    {
        return Integer.MAX_VALUE;
    }

    @Override
    public int size()
    {
        final ReentrantLock lock = this.lock;
        lock.lock();
        try
        {
            // Summing under the lock gives a count that no concurrent insert or removal can
            // interleave with.
            int n = 0;
            for (final BlockingQueue<E> q : queuesByKey.values())
            {
                n += q.size();
            }
            return n;
        }
        finally
        {
            lock.unlock();
        }
    }

    @Override
    public boolean isEmpty()
    {
        return size() == 0;
    }

    @Override
    public boolean contains(final Object o)
    {
        final ReentrantLock lock = this.lock;
        lock.lock();
        try
        {
            int n = 0;
            for (final BlockingQueue<E> q : queuesByKey.values())
            {
                if (q.contains(o)) return true;
            }
            return false;
        }
        finally
        {
            lock.unlock();
        }
    }

    @Override
    public Iterator<E> iterator()
    {
        final ReentrantLock lock = this.lock;
        lock.lock();
        try
        {
            // Iterates a snapshot copy in HashMap order, not key order; later queue changes are
            // not reflected, and removing through the iterator changes only the copy.
            final ArrayList<E> result = new ArrayList<E>();
            for (final BlockingQueue<E> q : queuesByKey.values())
            {
                result.addAll(q);
            }
            return result.iterator();
        }
        finally
        {
            lock.unlock();
        }
    }

    @Override
    public Object[] toArray()
    {
        final ReentrantLock lock = this.lock;
        lock.lock();
        try
        {
            final ArrayList<E> result = new ArrayList<E>();
            for (final BlockingQueue<E> q : queuesByKey.values())
            {
                result.addAll(q);
            }
            return result.toArray();
        }
        finally
        {
            lock.unlock();
        }
    }

    @Override
    public <T> T[] toArray(final T[] a)
    {
        final ReentrantLock lock = this.lock;
        lock.lock();
        try
        {
            final ArrayList<E> result = new ArrayList<E>();
            for (final BlockingQueue<E> q : queuesByKey.values())
            {
                result.addAll(q);
            }
            return result.toArray(a);
        }
        finally
        {
            lock.unlock();
        }
    }

    @Override
    public boolean add(final E e)
    {
        // Throws rather than returning false when the element's partition is full.
        if (offer(e)) return true;
        throw new IllegalStateException("Queue full");
    }

    @Override
    public boolean remove(final Object o)
    {
        final ReentrantLock lock = this.lock;
        lock.lock();
        try
        {
            for (final BlockingQueue<E> q : queuesByKey.values())
            {
                if (q.remove(o))
                {
                    // Frees a slot in one partition, so every waiting producer rechecks its own.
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
    @Override
    public void clear()
    {
        final ReentrantLock lock = this.lock;
        lock.lock();
        try
        {
            for (final BlockingQueue<E> q : queuesByKey.values())
            {
                q.clear();
            }
            roundRobin = 0;
            // Every producer blocked on a full partition now has room, so all are woken.
            notFull.signalAll();
        }
        finally
        {
            lock.unlock();
        }
    }

    @Override
    public int drainTo(final Collection<? super E> c)
    {
        return 0;    
    }

    @Override
    public int drainTo(final Collection<? super E> c, final int maxElements)
    {
        if (c == null)
            throw new NullPointerException();
        if (c == this)
            throw new IllegalArgumentException();
        if (maxElements <= 0)
            return 0;
        final ReentrantLock lock = this.lock;
        lock.lock();
        try
        {
            int n = 0;
            // Takes elements in the same lowest-key-first order as poll, until maxElements are
            // moved or every partition is empty.
            while (n < maxElements)
            {
                final E next = pollNext();
                if (next == null) break;
                c.add(next);
                ++n;
            }
            // The drained elements may have come from several partitions, so every producer is
            // woken.
            notFull.signalAll();
            return n;
        }
        finally
        {
            lock.unlock();
        }
    }

    @Override
    public String toString()
    {
        final ReentrantLock lock = this.lock;
        lock.lock();
        try
        {
            final ArrayList<E> result = new ArrayList<E>();
            for (final BlockingQueue<E> q : queuesByKey.values())
            {
                result.addAll(q);
            }
            return result.toString();
        }
        finally
        {
            lock.unlock();
        }
    }

    public interface Partitioner<E>
    {
        /**
         * Maps an element to its partition key; any int, negative included, is a valid key, and it
         * is called once per insert while the lock is held.
         */
        int partition(final E e);
    }
}
