/*
 * Handles a button in a permission-guide dialog for one GuideStep. actionId 0 skips the step and
 * moves on. Any other value starts that step's permission request.
 */
package unnamed;

import android.content.DialogInterface;

import com.elveren.alert.PermissionGuideActivity;

public final class DialogActionListener implements DialogInterface.OnClickListener {
    public final int actionId;
    public final PermissionGuideActivity activity;
    public final GuideStep item;

    public DialogActionListener(PermissionGuideActivity activity, GuideStep item, int actionId) {
        this.actionId = actionId;
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The order matters: the step is marked skipped, the guide then advances, and only then
        // does the next automatic step run.
        switch (actionId) {
            case 0:
                activity.markSkipped(item);
                activity.advanceToNext();
                activity.runAutoStep();
                return;
            default:
                // The flag is set before the request leaves the screen.
                activity.awaitingReturn = true;
                activity.requestPermission(item);
                return;
        }
    }
}
