package unnamed;

import com.elveren.alert.MainActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Work posted for the main screen; id 1 fetches the after-sale group's QR code (a members-only call)
 * for DispatchTask 9, id 2 retries the profile refresh (SessionTask 1) in the background, id 8
 * loads the shared-messages feed in the background.
 */
public final class MainActivityTask implements Runnable {
    public final MainActivity activity;
    public final int id;

    public MainActivityTask(MainActivity activity, int id) {
        this.activity = activity;
        this.id = id;
    }

    @Override
    public final void run() {
        switch (id) {
            case 8:
                // The shared-messages feed: DispatchTask kind 8 renders it, its default kind shows the error.
                try {
                    JSONArray messages = activity.getRepository().requestAuthed("GET", "/api/share/messages", null).optJSONArray("messages");
                    ArrayList<JSONObject> list = new ArrayList<>();
                    for (int i = 0; messages != null && i < messages.length(); i++) {
                        list.add(messages.getJSONObject(i));
                    }
                    activity.runOnUiThread(new DispatchTask(this, list, 8));
                } catch (Exception e) {
                    activity.runOnUiThread(new DispatchTask(this, e, -1));
                }
                return;
            case 1:
                try {
                    JSONObject group = activity.getRepository().requestAuthed("GET", "/api/me/after-sale-group", null);
                    activity.runOnUiThread(new DispatchTask(this, group.optString("qrDataUrl"), 9));
                } catch (Exception e) {
                    // DispatchTask's default kind shows the failure.
                    activity.runOnUiThread(new DispatchTask(this, e, 10));
                }
                return;
            case 2:
                // A retry that comes due after the screen is gone has no executor to run on.
                if (!activity.isDestroyed()) {
                    activity.backgroundExecutor.execute(new SessionTask(1, activity));
                }
                return;
        }
    }
}
