package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Evicts the eldest entry past 256; with accessOrder true that is the least recently used.
 */
public final class LruMap extends LinkedHashMap {

    public LruMap(int initialCapacity, float loadFactor, boolean accessOrder) {
        super(initialCapacity, loadFactor, accessOrder);
    }

    @Override
    public final boolean removeEldestEntry(Map.Entry eldest) {
        return size() > 256;
    }
}
