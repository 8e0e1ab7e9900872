/*
 * Handles MainActivity dialog confirmations, chosen by actionId: clearing stored alert records and
 * the floating-ball count, opening the permission guide in auto-pilot mode, turning off the
 * permission-guide prompt, or discarding a picked post image.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.elveren.alert.MainActivity;
import com.elveren.alert.PermissionGuideActivity;

public final class MainDialogClickListener implements DialogInterface.OnClickListener {

	public final int actionId;
	public final MainActivity activity;

	public MainDialogClickListener(MainActivity activity, int actionId) {
		this.actionId = actionId;
		this.activity = activity;
	}

	public final void onClick(DialogInterface dialogInterface, int which) {
		switch (this.actionId) {
			case 0: {
				MainActivity activity = this.activity;
				activity.getSharedPreferences("elveren_preferences", Context.MODE_PRIVATE).edit().remove("alert_history").apply();
				// Written through the application context to the same preferences file. The count
				// is reset to 0 rather than removed.
				activity.getApplicationContext().getSharedPreferences("elveren_preferences", Context.MODE_PRIVATE).edit().putInt("floating_ball_match_count", 0).apply();
				// The badge change is posted to MainHandler.handler instead of being applied here.
				MainHandler.handler.post(new BadgeUpdate(0));
				// The message list and status text may be null, so each is checked before use.
				ViewGroup messageList = activity.sharedMessageList;
				if (messageList != null) {
					messageList.removeAllViews();
				}
				TextView statusText = activity.shareStatusText;
				if (statusText != null) {
					statusText.setText("记录已清理");
				}
				activity.refreshHomeAlerts();
				Toast.makeText(activity, "提醒记录、共享记录和悬浮球计数已清理", Toast.LENGTH_SHORT).show();
				return;
			}
			case 1: {
				MainActivity activity = this.activity;
				activity.startActivity(new Intent(activity, PermissionGuideActivity.class).putExtra("auto_pilot", true));
				return;
			}
			case 2: {
				this.activity.getSharedPreferences("elveren_preferences", Context.MODE_PRIVATE).edit().putBoolean("perm_guide_no_prompt", true).apply();
				return;
			}
			// Every actionId other than 0, 1 or 2 clears the selected image and sets its name to
			// an empty string.
			default:
				this.activity.selectedImageUri = null;
				this.activity.postImageName = "";
				return;
		}
	}
}
