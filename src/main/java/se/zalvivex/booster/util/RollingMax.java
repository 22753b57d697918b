/*
 * Keeps the max, min, sum and count of int samples in a ring of slotCount time slots, each
 * slotMillis long and numbered from startTime. add and reportAt both call advanceTo first, which
 * moves lastSlot forward to the slot for the given time and clears every slot passed on the way,
 * so data from an earlier lap of the ring is wiped before reuse. reportAt copies the windowSlots
 * slots before the current one under the lock and derives statistics from the copies. All shared
 * state is guarded by lock.
 */
package se.zalvivex.booster.util;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Arrays;

public class RollingMax
{
    private final Object lock = new Object();

    private final int slotCount;
    private final long slotMillis;

    /**
     * Empty slots hold Integer.MIN_VALUE here and Integer.MAX_VALUE in minValues, markers that max
     * and min skip.
     */
    private final int[] maxValues;
    private final int[] minValues;
    private final int[] sums;
    private final int[] counts;

    /**
     * Absolute number of the newest slot reached, -1 before any time is seen; its ring position is
     * lastSlot % slotCount.
     */
    private int lastSlot;
    private long startTime;

    public RollingMax(final int slotCount, final long slotMillis)
    {
        this(slotCount, slotMillis, System.currentTimeMillis());
    }

    public RollingMax(final int slotCount, final long slotMillis, final long startTime)
    {
        this.slotCount = slotCount;
        this.slotMillis = slotMillis;
        this.maxValues = new int[slotCount];
        this.minValues = new int[slotCount];
        this.sums = new int[slotCount];
        this.counts = new int[slotCount];
        reset(startTime);
    }

    private void reset(final long startTime)
    {
        Arrays.fill(this.maxValues, Integer.MIN_VALUE);
        Arrays.fill(this.minValues, Integer.MAX_VALUE);
        Arrays.fill(this.sums, 0);
        Arrays.fill(this.counts, 0);
        this.startTime = startTime;
        this.lastSlot = -1;
    }

    public void add(final int value, final long now)
    {
        synchronized (this.lock)
        {
            final long slot = advanceTo(now);
            // The slot number is absolute, so the modulo maps it onto the ring: with 60 slots,
            // slot 125 lands at index 5.
            final int index = (int) (slot % this.slotCount);
            this.maxValues[index] = Math.max(this.maxValues[index], value);
            this.minValues[index] = Math.min(this.minValues[index], value);
            this.sums[index] = this.sums[index] + value;
            this.counts[index]++;
        }
    }

    private long advanceTo(final long now)
    {
        synchronized (this.lock)
        {
            long deltaTime = now - this.startTime;
            // A time before startTime discards all data and restarts the ring at that time.
            if (deltaTime < 0)
            {
                reset(now);
                deltaTime = 0;
            }
            long slot = deltaTime / this.slotMillis;
            // A time that falls in a slot older than lastSlot is counted in lastSlot, so lastSlot
            // never moves backward.
            if (slot < this.lastSlot)
            {
                slot = this.lastSlot;
            }

            // Clears each slot from lastSlot+1 up to the target, one step per slot: with lastSlot
            // 3 and target 6, slots 4, 5 and 6 are cleared; the first call starts from -1 and so
            // clears from slot 0.
            while (slot != this.lastSlot)
            {
                this.lastSlot++;
                final int index = this.lastSlot % this.slotCount;
                this.maxValues[index] = Integer.MIN_VALUE;
                this.minValues[index] = Integer.MAX_VALUE;
                this.sums[index] = 0;
                this.counts[index] = 0;
            }
            return slot;
        }
    }

    /**
     * Result holder whose window arrays run oldest to newest, ending with the slot just before the
     * current one.
     */
    public class RollingReport
    {
        public int max;
        public int min;
        public int average;
        public int total;
        public int averagePerSlot;

        public int[] maxWindow;
        public int[] minWindow;
        public int[] sumWindow;
        public int[] countWindow;
    }

    public RollingReport report(final int windowSlots)
    {
        final long now = System.currentTimeMillis();
        return reportAt(windowSlots, now);
    }

    public RollingReport getReport(final int windowSlots)
    {
        return report(windowSlots);
    }

    /**
     * windowSlots must be between 1 and slotCount: copyWindow wraps around the ring at most once,
     * and averagePerSlot divides by it.
     */
    public RollingReport reportAt(final int windowSlots, final long now)
    {
        final RollingReport report = new RollingReport();
        synchronized (this.lock)
        {
            // Reset to current time
            final long currentSlot = advanceTo(now);

            // Evaluates to (currentSlot - windowSlots) mod slotCount, so the window leaves out the
            // slot still being filled; with 60 slots, current slot 125 and a window of 10, it
            // starts at index 55 and ends at index 4.
            final int startIndex =
                (((int) ((currentSlot - 1) % this.slotCount)) + 1 - windowSlots + this.slotCount) %
                this.slotCount;
            report.maxWindow = copyWindow(this.maxValues, startIndex, windowSlots);
            report.minWindow = copyWindow(this.minValues, startIndex, windowSlots);
            report.countWindow = copyWindow(this.counts, startIndex, windowSlots);
            report.sumWindow = copyWindow(this.sums, startIndex, windowSlots);
        }
        // Statistics come from the copies after the lock is released; an empty window gives max
        // Integer.MIN_VALUE, min Integer.MAX_VALUE and average 0.
        report.max = max(report.maxWindow);
        report.min = min(report.minWindow);
        report.average = ratioOfSums(report.sumWindow, report.countWindow);
        report.total = sum(report.sumWindow);
        // Integer division that counts empty slots too: a total of 25 over 10 slots gives 2.
        report.averagePerSlot = report.total / windowSlots;
        return report;
    }


    public static ThreeValues summarizeSums(final RollingMax.RollingReport report)
    {
        final int len = report.sumWindow.length;
        final int all = report.averagePerSlot;
        // Windows shorter than 10 are clamped by sumRange but still divided by 10, so 4 slots
        // summing 40 give 4.
        final int sum10Slots = sumRange(len - 10, len, report.sumWindow);
        final int avg10Slots = sum10Slots / 10;
        // The last window entry is the slot just before the current one, so the window must not be
        // empty.
        final int sumLastSlot = report.sumWindow[len - 1];
        return new ThreeValues(all, avg10Slots, sumLastSlot);
    }

    public static ThreeValues summarizeRatios(final RollingMax.RollingReport report)
    {
        final int len = report.sumWindow.length;
        final int all = report.average;

        // Averages per sample over the last 10 slots and gives 0 when they hold none, unlike the
        // per-slot division in summarizeSums.
        final int avg10Slots = ratioOfSumsRange(len - 10, len, report.sumWindow, report.countWindow);
        final int countLastSlot = report.countWindow[len - 1];
        final int avgLastSlot =
            (countLastSlot != 0)
                ? report.sumWindow[len - 1] / countLastSlot
                : 0;

        return new ThreeValues(all, avg10Slots, avgLastSlot);
    }

    private int[] copyWindow(final int[] values, final int startIndex, final int length)
    {
        final int[] window = new int[length];

        final int len1;
        // Copies up to the end of the ring, then wraps to index 0 for the rest: start 55 and
        // length 10 on 60 slots copy 55..59, then 0..4.
        len1 = Math.min(length, this.slotCount - startIndex);
        System.arraycopy(values, startIndex, window, 0, len1);

        final int len2 = length - len1;
        if (len2 != 0) System.arraycopy(values, 0, window, len1, len2);

        return window;
    }

    private static int sum(final int... values)
    {
        int sum = 0;
        for (final int value : values)
            sum += value;
        return sum;
    }

    private static int sumRange(final int start, final int end, final int... values)
    {
        int sum = 0;
        final int actualStart = Math.max(0, start);
        final int actualEnd = Math.min(values.length, end);
        for (int i = actualStart; i < actualEnd; i++)
            sum += values[i];
        return sum;
    }

    private static int ratioOfSums(final int[] sums, final int[] counts)
    {
        final int n = sum(counts);
        if (n == 0) return 0;
        else return sum(sums) / n;
    }

    private static int ratioOfSumsRange(final int start, final int end, final int[] sums, final int[] counts)
    {
        final int n = sumRange(start, end, counts);
        if (n == 0) return 0;
        else return sumRange(start, end, sums) / n;
    }

    private static int max(final int... values)
    {
        int max = Integer.MIN_VALUE;
        for (final int value : values)
        {
            // Skipping the empty-slot marker keeps the result at Integer.MIN_VALUE when no slot
            // had data.
            if (value == Integer.MIN_VALUE) continue;
            max = Math.max(max, value);
        }
        return max;
    }

    private static int min(final int... values)
    {
        int min = Integer.MAX_VALUE;
        for (final int value : values)
        {
            if (value == Integer.MAX_VALUE) continue;
            min = Math.min(min, value);
        }
        return min;
    }


    /**
     * Three summary numbers serialized through SerializationProxy: writeReplace puts the proxy in
     * the stream, and its readResolve builds a new ThreeValues when reading.
     */
    public static class ThreeValues
            implements Externalizable
    {
        private final int _all;
        private final int _last10;
        private final int _lastOne;

        public ThreeValues(final int all, final int last10, final int lastOne)
        {
            _all = all;
            _last10 = last10;
            _lastOne = lastOne;
        }

        public int getAll()
        {
            return _all;
        }

        public int getLast10()
        {
            return _last10;
        }

        public int getLastOne()
        {
            return _lastOne;
        }

        @Override
        public String toString()
        {
            // Printed newest first: last slot, last 10 slots, then the whole window, each six
            // characters wide.
            return String.format("%6d %6d %6d", _lastOne, _last10, _all);
        }

        protected Object writeReplace()
        {
            return new SerializationProxy(this);
        }

        @Override
        public void writeExternal(final ObjectOutput out)
                throws IOException
        {
            // Will not be called, replaced by SerializationProxy below
            System.out.println("RollingMax$ThreeValues.writeExternal");
        }

        @Override
        public void readExternal(final ObjectInput in)
                throws IOException, ClassNotFoundException
        {
            // Will not be called, replaced by SerializationProxy below
            System.out.println("RollingMax$ThreeValues.readExternal");
        }

        private static class SerializationProxy
                implements Externalizable
        {
            private static final long serialVersionUID = -9052949261913328513L;

            private int _average;
            private int _averageLast10;
            private int _lastOne;

            public SerializationProxy()
            {
            }

            private SerializationProxy(final ThreeValues data)
            {
                _average = data._all;
                _averageLast10 = data._last10;
                _lastOne = data._lastOne;
            }

            @Override
            public void writeExternal(final ObjectOutput out)
                    throws IOException
            {
                // The leading version number lets readExternal recognise this field layout.
                out.writeInt(1); // Version

                out.writeInt(_average);
                out.writeInt(_averageLast10);
                out.writeInt(_lastOne);
            }

            @Override
            public void readExternal(final ObjectInput in)
                    throws IOException, ClassNotFoundException
            {
                // Any other version leaves all three fields at 0, so readResolve yields
                // ThreeValues(0, 0, 0).
                if (in.readInt() == 1)
                {
                    _average = in.readInt();
                    _averageLast10 = in.readInt();
                    _lastOne = in.readInt();
                }
            }

            protected Object readResolve()
            {
                return new ThreeValues(_average, _averageLast10, _lastOne);
            }
        }
    }
}
