package unnamed;

import android.content.Intent;
import android.view.View;

import com.elveren.alert.PermissionGuideActivity;
import com.elveren.alert.TutorialActivity;

/**
 * The tutorial card's buttons: 0 checks and opens the next missing permission (the guide on
 * auto-pilot), 1 the vendor autostart page, 2 the help for greyed-out (restricted) switches.
 */
public final class ActionClickListener implements View.OnClickListener {
    public final TutorialActivity activity;
    public final int actionId;

    public ActionClickListener(TutorialActivity activity, int actionId) {
        this.activity = activity;
        this.actionId = actionId;
    }

    @Override
    public final void onClick(View view) {
        switch (actionId) {
            case 0:
                activity.startActivity(new Intent(activity, PermissionGuideActivity.class).putExtra("auto_pilot", true));
                return;
            case 1:
                Checks.openAutoStartSettings(activity);
                return;
            default:
                Checks.openPermissionHelp(activity);
                return;
        }
    }
}
