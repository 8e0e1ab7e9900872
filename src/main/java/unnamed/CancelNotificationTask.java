/*
 * Delayed job that cancels a WeChat notification by key, but only if the listener's
 * suppressedSequences map still holds this task's token for that key. This way a newer scheduling
 * replaces any older ones. A failure in cancelNotification is caught and logged rather than
 * thrown. The final attempt then removes the map entry, but only while it still holds this token.
 */
package unnamed;

import android.util.Log;

import com.elveren.alert.WeChatNotificationListener;

import java.util.concurrent.ConcurrentHashMap;

import kotlin.Unit;

public final class CancelNotificationTask implements Runnable {
    public final WeChatNotificationListener listener;
    public final String key;
    public final long token;
    public final long delayMs;
    public final boolean isFinal;

    public CancelNotificationTask(WeChatNotificationListener listener, String key, long token, long delayMs, boolean isFinal) {
        this.listener = listener;
        this.key = key;
        this.token = token;
        this.delayMs = delayMs;
        this.isFinal = isFinal;
    }

    @Override
    public void run() {
        Object result;
        ConcurrentHashMap map = listener.suppressedSequences;
        Long sequence = (Long) map.get(key);
        // Unboxes the stored Long for the comparison. A different token means a later request has
        // replaced this one, so this run does nothing.
        if (sequence != null && sequence == this.token) {
            try {
                listener.cancelNotification(key);
                result = Unit.INSTANCE;
            } catch (Throwable throwable) {
                result = new Failure(throwable);
            }
            Throwable error = AbstractResult.exceptionOrNull(result);
            if (error != null) {
                Log.w("ElverenNotify", "cannot suppress WeChat notification key=" + key, error);
            }
            if (isFinal) {
                Log.d("ElverenNotify", "suppress retry final delayMs=" + delayMs + " key=" + key);
                // The two-argument remove deletes the entry only if it still equals this token, so
                // any newer entry stays in place.
                map.remove(key, Long.valueOf(token));
            }
        }
    }
}
