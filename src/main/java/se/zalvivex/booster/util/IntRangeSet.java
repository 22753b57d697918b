/*
 * Holds a set of ints as single values and inclusive ranges, built from text like "1-3, 7" or
 * through add and addRange. Membership asks each segment in turn. Iteration and nextAfter first
 * find the lowest start and highest end over all segments, then scan that span one integer at a
 * time through contains. They therefore yield values in ascending order however the segments are
 * stored. Segments may overlap or repeat, and a value covered twice is still yielded once by the
 * scan.
 */
package se.zalvivex.booster.util;

import java.util.HashSet;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.StringTokenizer;

public class IntRangeSet implements Iterable<Integer>
{
    /**
     * Single and Range keep Object identity for equality, so the hash set never merges segments;
     * its order affects only toString.
     */
    private final Set<Segment> segments = new HashSet<Segment>();

    public IntRangeSet()
    {
    }

    public IntRangeSet(String spec) throws NumberFormatException
    {
       parse(spec);
    }

    /**
     * Adds to the segments already present rather than replacing them. Spaces are stripped and the
     * text is split on commas, and a token with a dash becomes a range, so "1-3,7" gives
     * Range(1,3) and Single(7). Because the first dash is taken as the separator, a negative
     * number such as "-5" leaves an empty start and throws NumberFormatException.
     */
    public final void parse(String spec) throws NumberFormatException
    {
        spec = spec.replaceAll(" ", "");

        StringTokenizer st = new StringTokenizer(spec, ",");
        while (st.hasMoreTokens())
        {
            String segm = st.nextToken();

            int ix = segm.indexOf('-');
            if (ix == -1)
            {
                add(Integer.parseInt(segm));
            }
            else
            {
                String startStr = segm.substring(0, ix);
                String endStr = segm.substring(ix + 1);
                addRange(Integer.parseInt(startStr), Integer.parseInt(endStr));
            }
        }
    }

    public void add(int i)
    {
        segments.add(new Single(i));
    }

    public void addRange(int start, int end)
    {
        segments.add(new Range(start, end));
    }

    public boolean contains(int i)
    {
        for (Segment segment : segments)
        {
            if (segment.contains(i))
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public Iterator<Integer> iterator()
    {
        // On an empty set start stays above end, so the returned iterator reports no elements.
        int start = Integer.MAX_VALUE;
        int end = Integer.MIN_VALUE;

        for (Iterator<Segment> iterator = segments.iterator(); iterator.hasNext(); )
        {
            Segment segment = iterator.next();
            start = Math.min(start, segment.getStart());
            end = Math.max(end, segment.getEnd());
        }
        
        final int lowest = start;
        final int highest = end;

        return new Iterator() {
            int next = lowest;

            @Override
            public boolean hasNext() {
                for (int i = next; i <= highest; ++i) {
                    if (contains(i)) return true;
                }
                return false;
            }

            public Integer nextValue() {
                // Scans upward from the value after the last one returned. With "1-3,7",
                // successive calls give 1, 2, 3, 7, and a further call throws
                // NoSuchElementException.
                for (int i = next; i <= highest; ++i) {
                    if (contains(i)) {
                        next = i + 1;
                        return i;
                    }
                }
                throw new NoSuchElementException();
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException("Cannot remove element from range");
            }

            @Override
            public Object next() {
                return nextValue();
            }
        };
    }

    /**
     * The search wraps around: for "1-3,7", nextAfter(3) is 7, nextAfter(7) is 1 and nextAfter(5)
     * is 7. When no other member exists, i itself is returned, whether or not it is in the set.
     */
    public int nextAfter(int i)
    {
        int lowest = Integer.MAX_VALUE;
        int highest = Integer.MIN_VALUE;

        for (Iterator<Segment> iterator = segments.iterator(); iterator.hasNext(); )
        {
            Segment segment = iterator.next();
            lowest = Math.min(lowest, segment.getStart());
            highest = Math.max(highest, segment.getEnd());
        }

        for (int j = i+1; j <= highest; j++)
        {
            if (contains(j)) return j;
        }
        
        for (int j = lowest; j < i; j++)
        {
            if (contains(j)) return j;
        }

        return i;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (Segment segment : segments) {
            if (sb.length() != 0) {
                sb.append(", ");
            }
            sb.append(segment);
        }
        return sb.toString();
    }

    private interface Segment
    {
        boolean contains(int i);

        int getStart();

        int getEnd();
    }

    private class Single implements Segment
    {
        private final int value;

        private Single(int value)
        {
            this.value = value;
        }

        @Override
        public boolean contains(int i)
        {
            return i == value;
        }

        @Override
        public int getStart()
        {
            return value;
        }

        @Override
        public int getEnd()
        {
            return value;
        }

        @Override
        public String toString() {
            return String.valueOf(value);
        }
    }

    private class Range implements Segment
    {
        private final int start;
        private final int end;

        private Range(int start, int end)
        {
            this.start = start;
            this.end = end;
        }

        @Override
        public boolean contains(int i)
        {
            return i >= start && i <= end;
        }

        @Override
        public int getStart()
        {
            return start;
        }

        @Override
        public int getEnd()
        {
            return end;
        }

        @Override
        public String toString() {
            return start + "-" + end;
        }
    }
}
