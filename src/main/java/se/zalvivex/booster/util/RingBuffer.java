/*
 * A fixed-capacity list that keeps the most recent elements and addresses them by absolute
 * position: upperBound counts every add since the last clear, and lowerBound is the position of
 * the oldest element still held. Once the buffer is full, add overwrites the oldest slot. get and
 * the iterator translate positions into array slots through start, and copyRange copies a clamped
 * span into a new buffer whose positions begin at zero.
 */
package se.zalvivex.booster.util;

import java.util.AbstractList;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public class RingBuffer<T> extends AbstractList<T> {

    private final T   [] elements;
    private final int    capacity;
    private       int    lowerBound;
    private       int    upperBound;
    /**
     * Array slot of the element at lowerBound; it only grows, and it is reduced modulo capacity
     * when used.
     */
    private       int    start;

    @SuppressWarnings("unchecked")
    public RingBuffer(int capacity) {
        super();
        this.capacity   = capacity;
        this.elements   = (T[]) new Object[capacity];
        this.lowerBound = 0;
        this.upperBound = 0;
        this.start      = 0;
    }

    @Override
    public boolean isEmpty() {
        return size() == 0;
    }

    @Override
    public int size() {
        return upperBound - lowerBound;
    }

    @Override
    public void clear() {
        lowerBound = 0;
        upperBound = 0;
        start = 0;
        Arrays.fill(elements, null);
    }

    /**
     * index is an absolute position, not an offset from zero, and must lie from lowerBound to
     * upperBound minus one. Example: with capacity 3, adding a, b, c, d gives lowerBound 1,
     * upperBound 4 and start 1, and get(3) reads slot (1 + 2) % 3 = 0, where d was written.
     */
    @Override
    public T get(int index) throws ArrayIndexOutOfBoundsException {
        if(index < lowerBound || index >= upperBound)
            throw new ArrayIndexOutOfBoundsException("Not lowerBound(" + lowerBound + ") <= index(" + index + ") < upperBound(" + upperBound + ")");
        int offset = index - lowerBound;
        return elements[physicalIndex(offset)];
    }

    private int physicalIndex(int offset) {
        return (start + offset) % capacity;
    }

    @Override
    public boolean add(T element) {
        // When full, the oldest element is dropped by advancing start and lowerBound, so the slot
        // it used becomes the write target at physicalIndex(size()).
        if(capacity - this.size() == 0) {
            this.start++;
            this.lowerBound++;
        }
        elements[physicalIndex(this.size())] = element;
        this.upperBound++;
        // Bumping modCount makes any open iterator throw ConcurrentModificationException on its
        // next call to next.
        this.modCount++;
        return true;
    }

    public int getUpperBound() {
        return upperBound;
    }

    public List<T> getRange(int fromIndex, int toIndex) throws ArrayIndexOutOfBoundsException {
        return copyRange(fromIndex, toIndex);
    }

    public RingBuffer<T> copyRange(int fromIndex, int toIndex) throws ArrayIndexOutOfBoundsException {
        if(fromIndex > upperBound)
            throw new ArrayIndexOutOfBoundsException("fromIndex(" + fromIndex + ") > upperBound(" + upperBound + ")");
        if(toIndex < lowerBound)
            throw new ArrayIndexOutOfBoundsException("toIndex(" + toIndex + ") < lowerBound(" + lowerBound + ")");
        // The request is clamped to the stored range and is rejected only when it lies wholly
        // outside it. Example: with lowerBound 5 and upperBound 10, copyRange(3, 8) copies
        // positions 5, 6 and 7 into a capacity-3 buffer, where they become positions 0 to 2.
        int start          = Math.max(fromIndex, lowerBound);
        int numberOfValues = Math.min(toIndex, upperBound) - start;
        RingBuffer<T> buffer = new RingBuffer<T>(numberOfValues);

        for(int i = 0; i < numberOfValues; i++) {
            buffer.add(this.get(start + i));
        }

        return buffer;
    }

    @Override
    public Iterator<T> iterator() {
        return new RingBufferIterator();
    }

    /**
     * Iterates over the logical indices from lowerBound up to upperBound.
     */
    private class RingBufferIterator implements Iterator<T> {
        int cursor       = lowerBound;       // index of next element to return
        int lastReturned = -1; // index of last element returned; -1 if no such
        int expectedModCount = modCount;

        public boolean hasNext() {
            return cursor != upperBound;
        }

        public T next() {
            checkModCount();
            try {
                int i = cursor;
                T next = get(i);
                lastReturned = cursor++;
                return next;
            } catch (IndexOutOfBoundsException e) {
                checkModCount();
                throw new NoSuchElementException();
            }
        }

        public void remove() {
            if (lastReturned < 0)
                throw new IllegalStateException();
            checkModCount();

            try {
                RingBuffer.this.remove(lastReturned);
                if(lastReturned < cursor) {
                    cursor--;
                }
                lastReturned = -1;
                expectedModCount = modCount;
            } catch (IndexOutOfBoundsException ex) {
                throw new ConcurrentModificationException();
            }
        }

        final void checkModCount() {
            if (modCount != expectedModCount)
                throw new ConcurrentModificationException();
        }
    }
}
