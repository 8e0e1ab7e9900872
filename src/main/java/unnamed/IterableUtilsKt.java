/*
 * Appends every element of an Iterable to an ArrayList. Collections are added in one addAll call,
 * and other iterables one element at a time.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public abstract class IterableUtilsKt {
    public static void appendAll(ArrayList arrayList, Iterable iterable) {
        // getClass is used as a null check, so a null argument throws NullPointerException.
        arrayList.getClass();
        iterable.getClass();
        if (iterable instanceof Collection) {
            arrayList.addAll((Collection) iterable);
            return;
        }
        Iterator it = iterable.iterator();
        while (it.hasNext()) {
            arrayList.add(it.next());
        }
    }
}
