package unnamed;

import android.app.Activity;
import android.content.DialogInterface;

public final class ActivityDialogListener implements DialogInterface.OnClickListener {
    public final int actionId;
    public final Activity activity;

    public ActivityDialogListener(int i, Activity activity) {
        this.actionId = i;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        // Every button opens the app settings. The actionId and the button index are not used.
        Checks.openAppSettings(this.activity);
    }
}
