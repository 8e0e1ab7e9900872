package unnamed;

import android.app.Activity;
import android.content.DialogInterface;

public final class ActivityDialogListener implements DialogInterface.OnClickListener {
    public final int actionId;
    public final Activity activity;

    public ActivityDialogListener(int actionId, Activity activity) {
        this.actionId = actionId;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Every button opens the notification-access settings. The actionId and the button index are not used.
        Checks.openNotificationListenerSettings(this.activity);
    }
}
