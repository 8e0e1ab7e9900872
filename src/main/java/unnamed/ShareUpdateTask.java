/*
 * Sends the share switch state to the server in the background. Turning sharing on also refreshes
 * the share status on the UI thread, and any failure becomes a long toast with a readable reason.
 */
package unnamed;

import android.widget.Toast;

import com.elveren.alert.MainActivity;

import org.json.JSONObject;

/**
 * The share switch on the server (PUT /api/me/share), run on the background executor; once
 * sharing is on the shared-messages feed is loaded again. A failure is shown as a toast.
 */
public final class ShareUpdateTask implements Runnable {
    public final MainActivity activity;
    public final boolean enabled;

    public ShareUpdateTask(MainActivity activity, boolean enabled) {
        this.activity = activity;
        this.enabled = enabled;
    }

    @Override
    public final void run() {
        try {
            // JSONObject.put throws the checked JSONException, which the Exception catch also
            // handles.
            activity.getRepository().requestAuthed("PUT", "/api/me/share", new JSONObject().put("enabled", enabled));
            // Turning sharing off makes no UI refresh, only the server call.
            if (enabled) {
                activity.runOnUiThread(activity::refreshShareStatus);
            }
        } catch (Exception e) {
            // Both the toast and ErrorMessages.describe run on the UI thread, not on this worker
            // thread.
            activity.runOnUiThread(() -> Toast.makeText(activity, "共享设置同步失败：" + ErrorMessages.describe(e), Toast.LENGTH_LONG).show());
        }
    }
}
