package unnamed;

import android.content.DialogInterface;

import com.elveren.alert.PermissionGuideActivity;

/**
 * Handles a guide step's dialog buttons. Action 0 skips the step and moves on; any other value
 * requests that step's permission.
 */
public final class DialogActionListener implements DialogInterface.OnClickListener {
    public final int actionId;
    public final PermissionGuideActivity activity;
    public final GuideStep item;

    public DialogActionListener(PermissionGuideActivity permissionGuideActivity, GuideStep guideStep, int i) {
        this.actionId = i;
        this.activity = permissionGuideActivity;
        this.item = guideStep;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        GuideStep item = this.item;
        PermissionGuideActivity permissionGuideActivity = this.activity;
        switch (actionId) {
            case 0:
                int noIndex = PermissionGuideActivity.NO_INDEX;
                permissionGuideActivity.markSkipped(item);
                permissionGuideActivity.advanceToNext();
                permissionGuideActivity.runAutoStep();
                return;
            default:
                // This is set before the request starts, so it is already true when the activity
                // comes back from the permission screen.
                permissionGuideActivity.awaitingReturn = true;
                permissionGuideActivity.requestPermission(item);
                return;
        }
    }
}
