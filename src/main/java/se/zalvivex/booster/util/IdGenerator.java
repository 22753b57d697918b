/*
 * Hands out sequential ids from 0 using a compare-and-set retry loop on one atomic counter,
 * wrapping through the mask: with mask 7 the ids run 0 to 7, then 0 again.
 */
package se.zalvivex.booster.util;

import java.util.concurrent.atomic.AtomicInteger;

import net.jcip.annotations.ThreadSafe;

@ThreadSafe
public final class IdGenerator {

  private final int mask;
  private final AtomicInteger counter = new AtomicInteger();

  public IdGenerator() {
    mask = Integer.MAX_VALUE;
  }

  public IdGenerator(int mask) {
    this.mask = mask;
  }

  public final int nextId() {
    int oldValue;
    int newValue;
    do {
      oldValue = counter.get();
      newValue = (oldValue + 1) & mask;
    } while (!counter.compareAndSet(oldValue, newValue));
    return oldValue;
  }
}
