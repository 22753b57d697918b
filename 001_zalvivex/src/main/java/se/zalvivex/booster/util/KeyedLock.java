package se.zalvivex.booster.util;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A set of locks, implemented per-key, that allow acquiring and releasing
 * relevant locks using an abstract key.
 */
public class KeyedLock {

    /**
     * refCount counts threads that hold or wait for this key, so the entry is kept until the last
     * of them unlocks.
     */
    private static class LockEntry {
        private final Lock lock = new ReentrantLock() {
            @Override
            public String toString() {
                return super.toString() + " " + key;
            }
        };
        private int refCount = 0;
        private final Object key;

        private LockEntry(Object key) {
            this.key = key;
        }
    }

    private final Object lockObject = new Object();
    private final Map<Object, LockEntry> entries = new HashMap<Object, LockEntry>();

    public void lock(Object key) {
        LockEntry entry;
        synchronized(lockObject) {
            entry = entries.get(key);
            if(entry == null) {
                entry = new LockEntry(key);
                entries.put(key, entry);
            }
            entry.refCount++;
        }

        // Do not hold lockObject while locking the entry, since this can lead to a deadlock.
        entry.lock.lock();
    }

    /**
     * Must be called by the thread holding the key's lock, once per lock call. A reentrant lock by
     * the same thread raises refCount twice.
     */
    public void unlock(Object key) {
        synchronized(lockObject) {
            LockEntry entry = entries.get(key);
            if(entry == null) throw new IllegalArgumentException("No such lock");
            entry.lock.unlock();
            entry.refCount--;
            if(entry.refCount == 0) entries.remove(key);
        }
    }
}
