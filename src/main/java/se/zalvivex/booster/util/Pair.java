/*
 * Holds two final references of independent types, set once in the constructor and read through
 * getFirst and getSecond.
 */
package se.zalvivex.booster.util;

public class Pair<T, V> {
    private final T first;
    private final V second;

    public Pair(T first, V second) {
        this.first  = first;
        this.second = second;
    }

    public T getFirst() {
        return first;
    }

    public V getSecond() {
        return second;
    }
}
