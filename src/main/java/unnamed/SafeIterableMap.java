/*
 * Exposes a linked sequence of entries, from head to tail, as an Iterable, and derives equality,
 * hashing and text by walking that sequence. Each walk starts with iterator(), which registers the
 * new iterator in mIterators, so equals, hashCode and toString also register iterators.
 */
package unnamed;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

public final class SafeIterableMap implements Iterable {

    @Override
    public final Iterator iterator() {
        NodeRangeIterator keyValueIterator = new NodeRangeIterator(this.head, this.tail, 0);
        // mIterators is a WeakHashMap, so a registered iterator drops out once nothing else
        // references it.
        this.mIterators.put(keyValueIterator, Boolean.FALSE);
        return keyValueIterator;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof SafeIterableMap)) {
            return false;
        }
        SafeIterableMap other = (SafeIterableMap) obj;
        // Unequal size fields end the comparison before any walk. Equal sizes lead to a pairwise
        // walk in order, so the same entries in a different order are not equal.
        if (this.size != other.size) {
            return false;
        }
        Iterator it = iterator();
        Iterator otherIterator = other.iterator();
        NodeRangeIterator nodeIterator;
        while (true) {
            nodeIterator = (NodeRangeIterator) it;
            if (!nodeIterator.hasNext()
                    || !((NodeRangeIterator) otherIterator).hasNext()) {
                break;
            }
            Map.Entry entry = (Map.Entry) nodeIterator.next();
            Object otherEntry = ((NodeRangeIterator) otherIterator).next();
            // A null entry matches only a null entry; otherwise Map.Entry.equals decides.
            if ((entry == null && otherEntry != null) || (entry != null && !entry.equals(otherEntry))) {
                return false;
            }
        }
        // True only when both walks end together.
        return !nodeIterator.hasNext() && !((NodeRangeIterator) otherIterator).hasNext();
    }

    @Override
    public final int hashCode() {
        Iterator iterator = iterator();
        int hash = 0;
        while (true) {
            NodeRangeIterator keyValueIterator = (NodeRangeIterator) iterator;
            if (!keyValueIterator.hasNext()) {
                return hash;
            }
            // Summing entry hashes, as java.util.Map defines hashCode, makes the result
            // independent of order: entries hashing 3 and 5 give 8 either way. An empty map gives
            // 0, and int overflow wraps.
            hash += ((Map.Entry) keyValueIterator.next()).hashCode();
        }
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("[");
        Iterator it = iterator();
        while (true) {
            NodeRangeIterator keyValueIterator = (NodeRangeIterator) it;
            if (!keyValueIterator.hasNext()) {
                sb.append("]");
                return sb.toString();
            }
            sb.append(((Map.Entry) keyValueIterator.next()).toString());
            // The separator is added only when another entry follows, so an empty map prints []
            // and there is never a trailing comma.
            if (keyValueIterator.hasNext()) {
                sb.append(", ");
            }
        }
    }

    public EntryNode head;
    public EntryNode tail;
    public final WeakHashMap mIterators = new WeakHashMap();
    public int size = 0;
    public final HashMap mHashMap = new HashMap();
}
