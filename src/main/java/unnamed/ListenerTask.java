package unnamed;

import android.content.Context;
import android.util.Log;

import com.elveren.alert.WeChatNotificationListener;

import org.json.JSONObject;

/**
 * The listener's share upload, run on its handler: while sharing is on and a session is stored, the
 * queued matches go to POST /api/share/messages in order; a failed upload stays queued and is tried
 * again a minute later.
 */
public final class ListenerTask implements Runnable {
    public final WeChatNotificationListener listener;

    public ListenerTask(WeChatNotificationListener listener) {
        this.listener = listener;
    }

    @Override
    public final void run() {
        if (listener.pendingShares.isEmpty()
                || !listener.getSharedPreferences("elveren_preferences", Context.MODE_PRIVATE).getBoolean("share_enabled", false)) {
            return;
        }
        ElverenApiClient api = new ElverenApiClient(listener);
        if (!api.isLoggedIn()) {
            return;
        }
        JSONObject message;
        while ((message = listener.pendingShares.peek()) != null) {
            try {
                api.requestAuthed("POST", "/api/share/messages", message);
                listener.pendingShares.poll();
            } catch (Exception e) {
                Log.w("ElverenShare", "share upload failed; retrying in 60 s", e);
                listener.handler.removeCallbacks(this);
                listener.handler.postDelayed(this, 60_000L);
                return;
            }
        }
    }
}
