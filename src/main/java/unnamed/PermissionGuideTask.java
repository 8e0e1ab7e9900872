package unnamed;

import com.elveren.alert.PermissionGuideActivity;

/**
 * actionId 0 starts auto-pilot unless every permission is already granted. Any other value
 * advances and runs the next auto step.
 */
public final class PermissionGuideTask implements Runnable {
	public final int actionId;
	public final PermissionGuideActivity activity;

	public PermissionGuideTask(PermissionGuideActivity permissionGuideActivity, int i) {
		this.actionId = i;
		this.activity = permissionGuideActivity;
	}

	public final void run() {
		switch (this.actionId) {
			case 0:
				if (!this.activity.allGranted) {
					PermissionGuideActivity.startAutoPilot(this.activity);
					return;
				}
				return;
			case 1: {
				int ignored = PermissionGuideActivity.NO_INDEX;
				PermissionGuideActivity permissionGuideActivity = this.activity;
				// The step must advance first so that runAutoStep acts on the next entry.
				permissionGuideActivity.advanceToNext();
				permissionGuideActivity.runAutoStep();
				return;
			}
			default: {
				int ignored = PermissionGuideActivity.NO_INDEX;
				PermissionGuideActivity permissionGuideActivity2 = this.activity;
				permissionGuideActivity2.advanceToNext();
				permissionGuideActivity2.runAutoStep();
				return;
			}
		}
	}
}
