/*
 * Click handler for the sharing dialog, where mode picks the action. Mode 0 turns sharing on: it
 * saves share_enabled in preferences and reschedules the running notification listener's pending
 * task. For a logged-in user, it also queues a ShareUpdateTask on the background executor. Any
 * other mode unchecks the activity's share switch, if that switch exists.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.widget.Switch;

import com.elveren.alert.MainActivity;
import com.elveren.alert.WeChatNotificationListener;

public final class ShareDialogClickListener implements DialogInterface.OnClickListener
{
    public final int mode;
    public final MainActivity activity;
    public ShareDialogClickListener(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (mode) {
            case 0: {
                // apply writes the preference asynchronously, so the click does not block the UI
                // thread.
                activity.getSharedPreferences("elveren_preferences", Context.MODE_PRIVATE).edit().putBoolean("share_enabled", true).apply();
                WeChatNotificationListener listener = WeChatNotificationListener.instance;
                if (listener != null) {
                    Handler handler = listener.handler;
                    ListenerTask task = listener.pendingTask;
                    // Removing the pending task first stops a queued copy from running twice. If
                    // the listener is not ready, it is prepared instead of having the task posted
                    // again.
                    handler.removeCallbacks(task);
                    if (!listener.isReady()) {
                        listener.prepare();
                    } else {
                        handler.post(task);
                    }
                }
                if (activity.getRepository().isLoggedIn()) {
                    activity.backgroundExecutor.execute(new ShareUpdateTask(activity, true));
                }
                break;
            }
            default: {
                Switch shareSwitch = this.activity.shareSwitch;
                if (shareSwitch != null) {
                    shareSwitch.setChecked(false);
                }
                break;
            }
        }
    }
}
