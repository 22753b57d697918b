/*
 * Fixed-capacity buffer that keeps the most recent items and overwrites the oldest once full; add
 * and the reads are synchronized on the instance.
 */
package se.zalvivex.booster.apps;

import java.util.Collection;

import com.google.common.collect.ImmutableList;

public class RingBuffer<T> {
  private final T[] items;
  private int head = 0;
  private int tail = 0;
  private int count = 0;


  public RingBuffer(int size) {
    this.items = (T[]) new Object[size];
  }

  /**
   * tail always marks the next slot to write; once count equals capacity, each write replaces the
   * oldest item, so head advances and count stays at capacity.
   */
  public synchronized void add(T item) {
    items[tail] = item;
    tail = (tail + 1) % items.length;

    if (count == items.length) {
      head = (head + 1) % items.length;
    } else {
      count++;
    }
  }

  public synchronized int size() {
    return count;
  }

  public synchronized ImmutableList<T> latest(int n) {
    if (count == 0) return ImmutableList.of();

    // Reads m items ending just before tail, oldest first: with capacity 4 after adding a to f,
    // items is [e,f,c,d] and tail is 2, so latest(3) starts at index 3 and returns d, e, f.
    int m = Math.min(n, count);
    int i = tail - m;
    if (i < 0) i += items.length;
    ImmutableList.Builder<T> builder = ImmutableList.builder();
    for (int j = 0; j < m; ++j) {
      builder.add(items[i]);
      i = (i + 1) % items.length;
    }
    return builder.build();
  }

  /**
   * Each add takes the lock separately rather than holding it for the whole collection.
   */
  public void addAll(Collection<T> messages) {
    for (T entry : messages) {
      add(entry);
    }
  }
}
