/*
 * Runs one step of PermissionGuideActivity's auto-pilot, chosen by actionId. Case 0 starts
 * auto-pilot only while allGranted is false. Every other value advances to the next step and then
 * runs it.
 */
package unnamed;

import com.elveren.alert.PermissionGuideActivity;

public final class PermissionGuideTask implements Runnable {
	public final int actionId;
	public final PermissionGuideActivity activity;

	public PermissionGuideTask(PermissionGuideActivity activity, int actionId) {
		this.actionId = actionId;
		this.activity = activity;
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
				activity.advanceToNext();
				activity.runAutoStep();
				return;
			}
			default: {
				activity.advanceToNext();
				activity.runAutoStep();
				return;
			}
		}
	}
}
