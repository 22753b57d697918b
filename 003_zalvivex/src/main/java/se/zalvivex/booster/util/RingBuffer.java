/*
 * A fixed-capacity list that keeps the most recent items, overwriting the oldest when full. Items
 * are addressed by absolute indices from lowerBound (inclusive) to upperBound (exclusive), and
 * these bounds only grow, while start marks where the oldest item sits in the backing array. add
 * and get translate between the two schemes. copyRange copies a slice into a new buffer, and the
 * iterator walks the absolute indices, checking modCount against add calls.
 */
package se.zalvivex.booster.util;

import java.util.AbstractList;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.NoSuchElementException;

public final class RingBuffer<T> extends AbstractList<T> {

  private final T[] items;
  private final int capacity;
  private int lowerBound;
  private int upperBound;
  private int start;

  public RingBuffer(int size) {
    capacity = size;
    items = (T[]) new Object[size];
    lowerBound = 0;
    upperBound = 0;
    start = 0;
  }

  public final boolean isEmpty() {
    if (size() == 0) return true;
    return false;
  }

  public final int size() {
    return (upperBound - lowerBound);
  }

  public final void clear() {
    lowerBound = 0;
    upperBound = 0;
    start = 0;
    for (int i = 0; i < items.length; i++) {
      items[i] = null;
    }
  }

  public final T get(int index) throws ArrayIndexOutOfBoundsException {
    if (index < lowerBound || index >= upperBound) {
      throw new ArrayIndexOutOfBoundsException("Not lowerBound(" + lowerBound + ") <= index(" + index + ") < upperBound(" + upperBound + ")");
    }
    index -= lowerBound;
    return items[toPhysicalIndex(index)];
  }

  private int toPhysicalIndex(int index) {
    return (start + index) % capacity;
  }

  /**
   * With capacity 3 after adding a, b and c, a fourth add of d finds no room, so it advances start
   * and lowerBound to 1, then stores d at (1 + 2) % 3 = 0; get(3) later maps to (1 + 3 - 1) % 3 =
   * 0 and returns d.
   */
  public final boolean add(T o) {
    final int free = capacity - size();
    if (free == 0) { // overwrite
      start++;
      lowerBound++;
    }
    items[toPhysicalIndex(size())] = o;
    upperBound++;
    modCount++;
    return true;
  }

  public final int getUpperBound() {
    return upperBound;
  }

  /**
   * Requested bounds are clipped to what is still held, so asking for 0..10 from a buffer holding
   * 5..8 copies indices 5, 6 and 7; only a start past upperBound or an end below lowerBound
   * throws.
   */
  public final RingBuffer<T> copyRange(int fromIndex, int toIndex) throws ArrayIndexOutOfBoundsException {
    if (fromIndex > upperBound) {
      throw new ArrayIndexOutOfBoundsException("fromIndex(" + fromIndex + ") > upperBound(" + upperBound + ")");
    }
    if (toIndex < lowerBound) {
      throw new ArrayIndexOutOfBoundsException("toIndex(" + toIndex + ") < lowerBound(" + lowerBound + ")");
    }
    fromIndex = Math.max(fromIndex, lowerBound);
    toIndex = Math.min(toIndex, upperBound);
    final int length = toIndex - fromIndex;
    RingBuffer<T> result = new RingBuffer<T>(length);
    for (int i = 0; i < length; i++) {
      result.add(get(fromIndex + i));
    }
    return result;
  }

  public final Iterator<T> iterator() {
    return new Itr();
  }

  private final class Itr implements Iterator<T> {

    /**
     * The cursor starts at the oldest absolute index, not at zero, because get rejects indices
     * below lowerBound.
     */
    int cursor = lowerBound;
    int lastRet = -1;
    int expectedModCount = modCount;

    public final boolean hasNext() {
      return cursor != upperBound;
    }

    public final T next() {
      checkForComodification();
      try {
        final T item = get(cursor);
        lastRet = cursor++;
        return item;
      } catch (IndexOutOfBoundsException e) {
        checkForComodification();
        throw new NoSuchElementException();
      }
    }

    public final void remove() {
      if (lastRet == -1) {
        throw new IllegalStateException();
      }
      checkForComodification();

      try {
        RingBuffer.this.remove(lastRet);
        if (lastRet < cursor) {
          cursor--;
        }
        lastRet = -1;
        expectedModCount = modCount;
      } catch (IndexOutOfBoundsException ex) {
        throw new ConcurrentModificationException();
      }
    }

    private void checkForComodification() {
      if (modCount != expectedModCount) {
        throw new ConcurrentModificationException();
      }
    }
  }
}
