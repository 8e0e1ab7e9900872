/*
 * Pairs an Iterable with a count of leading elements to skip. Each iterator() call builds a fresh
 * OffsetIterator over this object.
 */
package unnamed;

import java.util.Iterator;

/**
 * The elements of source after its first count ones; iterating it skips them lazily.
 */
public final class TakeSequence implements Iterable {
    public final Iterable source;
    public final int count;

    public TakeSequence(Iterable source, int count) {
        this.source = source;
        this.count = count;
    }

    @Override
    public Iterator iterator() {
        return new OffsetIterator(this);
    }
}
