/*
 * Passes a dialog button press to one of two static Checks handlers, chosen by the mode fixed at
 * construction. The button that was pressed is ignored.
 */
package unnamed;

import android.app.Activity;
import android.content.DialogInterface;

public final class ActivityDialogClickListener implements DialogInterface.OnClickListener {

	public final int mode;
	public final Activity activity;

	public ActivityDialogClickListener(int mode, Activity activity) {
		this.mode = mode;
		this.activity = activity;
	}

	public final void onClick(DialogInterface dialogInterface, int which) {
		int mode = this.mode;
		Activity activity = this.activity;
		// Only mode 1 takes the confirmed path. Every other value, including 0 or a negative
		// number, falls through to handleDefaultAction.
		if (mode == 1) {
			Checks.handleConfirmedAction(activity);
			return;
		}
		Checks.handleDefaultAction(activity);
	}
}
