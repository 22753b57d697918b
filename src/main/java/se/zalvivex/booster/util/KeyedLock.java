/*
 * Gives each key its own ReentrantLock, created on first lock and dropped from the map once every
 * caller that locked that key has unlocked it. The map and the counts change only under monitor.
 * The blocking wait on the key's lock happens outside monitor, so other keys stay usable
 * meanwhile.
 */
package se.zalvivex.booster.util;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class KeyedLock {

    private static class LockEntry {
        private final Object key;
        private final Lock lock = new ReentrantLock() {
            @Override
            public String toString() {
                return super.toString() + " " + key;
            }
        };
        private int refCount = 0;

        private LockEntry(Object key) {
            this.key = key;
        }
    }

    private final Object monitor = new Object();
    private final Map<Object, LockEntry> locks = new HashMap<Object, LockEntry>();

    public void lock(Object key) {
        LockEntry entry;
        synchronized (monitor) {
            entry = locks.get(key);
            if( entry==null ) {
                entry = new LockEntry(key);
                locks.put(key, entry);
            }
            // The count covers threads holding or waiting for the lock, so the entry survives
            // until the last of them unlocks.
            ++entry.refCount;
        }

        entry.lock.lock();
    }

    public void unlock(Object key) {
          synchronized (monitor) {
            LockEntry e = locks.get(key);
            if( e==null ) {
                throw new IllegalArgumentException("No such lock");
            }
            e.lock.unlock();
            --e.refCount;
            if( e.refCount==0 ) {
                locks.remove(key);
            }
          }
    }

}
