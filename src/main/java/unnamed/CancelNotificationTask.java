package unnamed;

import android.util.Log;

import com.elveren.alert.WeChatNotificationListener;

import java.util.concurrent.ConcurrentHashMap;

import kotlin.Unit;

/**
 * Cancels a notification only if the map still holds this task's token for the key. A newer
 * suppression replaces the token, so stale tasks do nothing.
 */
public final class CancelNotificationTask implements Runnable {
    public final WeChatNotificationListener listener;
    public final String key;
    public final long token;
    public final long delayMs;
    public final boolean isFinal;

    public CancelNotificationTask(WeChatNotificationListener listener, String str, long l, long l2, boolean bool) {
        this.listener = listener;
        String key = str;
        this.key = key;
        this.token = l;
        this.delayMs = l2;
        this.isFinal = bool;
    }

    @Override
    public void run() {
        Object result;
        String str = key;
        WeChatNotificationListener listener = this.listener;
        ConcurrentHashMap map = listener.suppressedSequences;
        Long sequence = (Long) map.get(str);
        if (sequence != null && sequence == this.token) {
            try {
                // A failure to cancel is captured and logged, not rethrown.
                listener.cancelNotification(str);
                result = Unit.INSTANCE;
            } catch (Throwable throwable) {
                result = new Failure(throwable);
            }
            Throwable error = AbstractResult.exceptionOrNull(result);
            if (error != null) {
                Log.w("ElverenNotify", "cannot suppress WeChat notification key=" + str, error);
            }
            if (isFinal) {
                Log.d("ElverenNotify", "suppress retry final delayMs=" + delayMs + " key=" + str);
                // The two-argument remove leaves the entry alone if a newer sequence has replaced
                // this token.
                map.remove(str, Long.valueOf(token));
            }
        }
    }
}
