/*
 * Keeps only String keys that have no entry in the listener's suppressedTimes map, reading the map
 * on each test call.
 */
package unnamed;

import com.elveren.alert.WeChatNotificationListener;

import java.util.function.Predicate;

public final class ListenerNotInMapPredicate implements Predicate {
    public final WeChatNotificationListener listener;

    public ListenerNotInMapPredicate(WeChatNotificationListener listener) {
        this.listener = listener;
    }

    @Override
    public final boolean test(Object item) {
        // A non-String item throws ClassCastException.
        String key = (String) item;
        return !listener.suppressedTimes.containsKey(key);
    }
}
