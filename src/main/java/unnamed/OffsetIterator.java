/*
 * Read-only iterator with two forms that share one offset field. Over an array, offset is the next
 * index; over another iterator, offset is how many leading elements are still to be skipped. The
 * skip runs lazily on the first hasNext or next, and offset shrinks as it goes, so the skip
 * happens only once. For a count of 2 over a, b, c, the first next skips a and b and returns c.
 */
package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class OffsetIterator implements Iterator {
    public int offset;
    public final int mode;

    public final Object source;

    public OffsetIterator(Object[] array) {
        this.mode = 0;
        source = array;
    }

    public OffsetIterator(TakeSequence take) {
        this.mode = 1;
        source = take.source.iterator();
        offset = take.count;
    }

    @Override
    public final boolean hasNext() {
        switch (mode) {
            case 0: {
                Object[] arr = (Object[]) source;
                return offset < arr.length;
            }
            default: {
                Iterator it = (Iterator) source;
                int toSkip = offset;
                while (toSkip > 0 && it.hasNext()) {
                    it.next();
                    toSkip--;
                    offset = toSkip;
                }
                // If the source ends during the skip, offset keeps the unskipped remainder and
                // this returns false.
                return it.hasNext();
            }
        }
    }

    @Override
    public final Object next() {
        switch (mode) {
            case 0: {
                Object[] arr = (Object[]) source;
                try {
                    int index = offset;
                    offset = index + 1;
                    return arr[index];
                } catch (ArrayIndexOutOfBoundsException e) {
                    // Restores the index, so each call past the end throws NoSuchElementException
                    // again rather than advancing further.
                    offset--;
                    throw new NoSuchElementException(e.getMessage());
                }
            }
            default: {
                Iterator it = (Iterator) source;
                int toSkip = offset;
                while (toSkip > 0 && it.hasNext()) {
                    it.next();
                    toSkip--;
                    offset = toSkip;
                }
                return it.next();
            }
        }
    }

    @Override
    public final void remove() {
        switch (mode) {
            case 0:
                throw new UnsupportedOperationException("Operation is not supported for read-only collection");
            default:
                throw new UnsupportedOperationException("Operation is not supported for read-only collection");
        }
    }
}
