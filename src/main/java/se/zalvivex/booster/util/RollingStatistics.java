/*
 * Aggregates int samples into a ring of time slots, each slotMillis wide and counted from
 * windowStartMillis. advanceTo maps a timestamp to an ever-increasing absolute slot index and
 * clears every slot the head moves into, so a ring position is emptied before it is reused. Both
 * add and buildReport pass through advanceTo while holding lock. A report copies the newest
 * reportSlotCount slots, oldest first, and computes its totals after releasing the lock.
 */
package se.zalvivex.booster.util;

import java.util.Arrays;

import net.jcip.annotations.GuardedBy;

/**
 * Collects max, min, sum and count of values in a ring of time slots.
 */
public final class RollingStatistics {
   /**
    * Filled by buildReport. The field max holds the largest slot maximum, average the mean of
    * all values, and rate the total divided by the number of reported slots.
    */
   public final class RollingReport {
      public int[] maxes;
      public int[] mins;
      public int[] sums;
      public int[] counts;
      public int   max;
      public int   min;
      public int   average;
      public int   total;
      public int   rate;
   }

////////////////////////////////////////////////////////////////////////////////
//instance data
////////////////////////////////////////////////////////////////////////////////
   private final Object lock = new String( "Guard" );
   /**
    * Empty slots hold Integer.MIN_VALUE here and Integer.MAX_VALUE in slotMin. The max and min
    * helpers skip these sentinels.
    */
   @GuardedBy("lock") private int[]   slotMax;
   @GuardedBy("lock") private int[]   slotMin;
   @GuardedBy("lock") private int[]   slotSum;
   @GuardedBy("lock") private int[]   slotHits;
   /**
    * Absolute slot number of the newest slot, not a ring position. It is -1 after reset, so the
    * first advance clears slot 0.
    */
   @GuardedBy("lock") private int     headIndex;
   /**
    * Must be positive, since it is used as a modulus and as the rotate bound.
    */
   private final int    slotCount;
   /**
    * Must be non-zero, since advanceTo divides by it.
    */
   private final long   slotMillis;
   /**
    * Changed only by reset, which runs from the constructor and from advanceTo under lock.
    */
   private long   windowStartMillis;

   public RollingStatistics( int slotCount, long milliSecondsPerSlot ) {
      this(slotCount,milliSecondsPerSlot,System.currentTimeMillis());
   }

   private RollingStatistics
      ( int slotCount
      , long milliSecondsPerSlot
      , long millisNow )
   {
      this.slotCount = slotCount;
      this.slotMillis = milliSecondsPerSlot;
      this.slotMax = new int[slotCount];
      this.slotMin = new int[slotCount];
      this.slotSum = new int[slotCount];
      this.slotHits = new int[slotCount];
      this.reset( millisNow );
   }

   private void reset( long millisNow ) {
      Arrays.fill( this.slotMax, Integer.MIN_VALUE );
      Arrays.fill( this.slotMin, Integer.MAX_VALUE );
      Arrays.fill( this.slotSum, 0 );
      Arrays.fill( this.slotHits, 0 );
      this.windowStartMillis = millisNow;
      this.headIndex = -1;
   }

   public final void add( int value, long millisTime ) {
      synchronized( lock ){
         long absoluteSlot = this.advanceTo(millisTime);
         // For example, with 10 slots of 1000 ms, a sample 25,300 ms after windowStartMillis falls
         // in absolute slot 25, which is ring slot 5.
         int slot = (int) (absoluteSlot % this.slotCount);

         slotMax[slot] = Math.max(slotMax[slot], value);
         slotMin[slot] = Math.min(slotMin[slot], value);
         slotSum[slot] += value;
         slotHits[slot]++;
      }
   }

   /**
    * The lock is re-entrant, so the nested synchronized blocks from add and buildReport are
    * harmless.
    */
   private long advanceTo( long millisTime ){
      synchronized( lock ){
         long offset = millisTime - this.windowStartMillis;

         if( offset < 0 ){
            // clock shifted backwards, so we reset the window and start from scratch
            reset( millisTime );
            offset = 0;
         }
         // A timestamp earlier than windowStartMillis resets the window, so everything collected
         // so far is lost.
         long absoluteSlot = offset / this.slotMillis;

         // A late sample older than the head is counted in the head slot.
         if( absoluteSlot < this.headIndex ){
            // never move the head backwards
            absoluteSlot = this.headIndex;
         }

         // clear every slot the head passes on its way forward
         while( absoluteSlot != this.headIndex ){
            // The loop runs once per elapsed slot. For example, moving from head 3 to absolute 6
            // clears ring slots 4, 5 and 6, and a long idle gap costs one iteration for each slot
            // that passed.
            this.headIndex++;
            int slot = this.headIndex % this.slotCount;
            slotMax[slot] = Integer.MIN_VALUE;
            slotMin[slot] = Integer.MAX_VALUE;
            slotSum[slot] = 0;
            slotHits[slot] = 0;
         }
         return absoluteSlot;

      }
   }

   public final RollingReport report( int reportSlotCount ){
      return this.buildReport( reportSlotCount, System.currentTimeMillis() );
   }

   private RollingReport buildReport( int reportSlotCount, long millisTime ){
      RollingReport report = new RollingReport();
      synchronized( lock ){
         long absoluteSlot = this.advanceTo( millisTime );
         // The start is the oldest of the reportSlotCount slots ending at the head. For example,
         // with 10 slots, head slot 2 and 4 requested, start = (2+1-4+10)%10 = 9, covering slots
         // 9, 0, 1, 2. reportSlotCount should be between 1 and slotCount so that the copied slots
         // are distinct.
         int fromHeadCount = (int) (absoluteSlot % this.slotCount);
         int start = ( fromHeadCount + 1 - reportSlotCount + this.slotCount ) % this.slotCount;

         report.maxes = this.rotate( this.slotMax, start, reportSlotCount );
         report.mins = this.rotate( this.slotMin, start, reportSlotCount );
         report.counts = this.rotate( this.slotHits, start, reportSlotCount );
         report.sums = this.rotate( this.slotSum, start, reportSlotCount );
      }
      // If every reported slot is empty, max stays Integer.MIN_VALUE and min stays
      // Integer.MAX_VALUE.
      report.max = max( report.maxes );
      report.min = min( report.mins );
      report.average = average( report.sums, report.counts );
      report.total = sum( report.sums );
      // A reportSlotCount of zero makes this division throw ArithmeticException. The division is
      // integer, so a total of 17 over 4 slots gives a rate of 4.
      report.rate = report.total / reportSlotCount;

      return report;
   }


   /**
    * Copies len entries starting at skip, wrapping past the end of the ring. For example, with 10
    * slots, skip 9 and len 4, it copies 1 entry from index 9 and then 3 from index 0.
    */
   private int[] rotate( int[] array, int skip, int len ){
     int[] result = new int[len];
     int firstLen = Math.min( len, (this.slotCount - skip) );
     System.arraycopy( array, skip, result, 0, firstLen );
     int secondLen = len - firstLen;
     if ( secondLen == 0 ) return result;
     System.arraycopy( array, 0, result, firstLen, secondLen) ;
     return result;
   }

   private static int sum( int ...nums ){
      int sum = 0;
      for( int num : nums )
         sum += num;
      return sum;
   }

   /**
    * Returns 0 when no samples were counted. Otherwise it is integer division of the summed values
    * by the summed counts, and both sums are plain int additions.
    */
   private static int average( int[] sums, int[] counts ){
      int counter = sum(counts);
      if( counter == 0 ) return 0;
      int total = sum(sums);

      return total / counter;
   }


   /**
    * Skipping the sentinel stops empty slots from setting the maximum.
    */
   private static int max( int ...nums ){
      int max = Integer.MIN_VALUE;
      for( int num : nums )
         if( num != Integer.MIN_VALUE )
            max = Math.max( max, num );
      return max;
   }

   private static int min( int ...nums ){
      int min = Integer.MAX_VALUE;
      for( int num : nums )
         if( num != Integer.MAX_VALUE )
            min = Math.min( min, num );
      return min;
   }
}
