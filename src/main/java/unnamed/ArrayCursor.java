/*
 * Pairs a movable position with a backing collection; hasMore compares that position with the
 * list's size, and the list constructor starts at zero.
 */
package unnamed;

import java.util.ArrayList;

public final class ArrayCursor {
    public int index;
    public final Object items;

    public ArrayCursor(int startIndex, Object[] array) {
        index = startIndex;
        items = array;
    }

    public boolean hasMore() {
        return index < ((ArrayList) items).size();
    }

    public ArrayCursor(ArrayList list) {
        items = list;
    }
}
