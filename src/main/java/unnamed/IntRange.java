package unnamed;

import java.util.Iterator;

public final class IntRange implements Iterable
{
    /**
     * A start greater than the end is the empty form.
     */
    public static final IntRange EMPTY = new IntRange(1, 0);
    public final int start;
    public final int end;
    public IntRange(int start, int end) {
        this.start = start;
        // Alignment only happens for non-empty ranges with start below end.
        if (start < end) {
            // Align end to the step of 1, which always leaves it unchanged
            int endMod = end % 1;
            int startMod = start % 1;
            int diff = ((endMod < 0 ? endMod + 1 : endMod) - (startMod < 0 ? startMod + 1 : startMod)) % 1;
            end -= diff < 0 ? diff + 1 : diff;
        }
        this.end = end;
    }

    @Override
    public boolean equals(Object other) {
        // Two empty ranges are equal, as their hash codes are; otherwise both bounds must match.
        return other instanceof IntRange && (start > end && ((IntRange) other).start > ((IntRange) other).end
                || start == ((IntRange) other).start && end == ((IntRange) other).end);
    }

    @Override
    public int hashCode() {
        // Every range with start above end hashes to -1.
        return start > end ? -1 : (31 * start + end);
    }

    @Override
    public Iterator iterator() {
        return new IntProgressionIterator(start, end, 1);
    }

    @Override
    public String toString() {
        return start + ".." + end;
    }
}
