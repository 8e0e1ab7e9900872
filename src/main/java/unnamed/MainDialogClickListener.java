package unnamed;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.elveren.alert.MainActivity;
import com.elveren.alert.PermissionGuideActivity;

public final class MainDialogClickListener implements DialogInterface.OnClickListener {

	public final int actionId;
	public final MainActivity activity;

	public MainDialogClickListener(MainActivity mainActivity, int i) {
		this.actionId = i;
		this.activity = mainActivity;
	}

	/**
	 * The pressed button index is ignored. actionId alone selects the behaviour.
	 */
	public final void onClick(DialogInterface dialogInterface, int which) {
		switch (this.actionId) {
			case 0: {
				MainActivity mainActivity = this.activity;
				// Clears alert history, then resets the floating ball count to 0 in the same
				// preferences file through the application context.
				mainActivity.getSharedPreferences("elveren_preferences", 0).edit().remove("alert_history").apply();
				Handler handler = MainHandler.handler;
				mainActivity.getApplicationContext().getSharedPreferences("elveren_preferences", 0).edit().putInt("floating_ball_match_count", 0).apply();
				// The badge update goes through the main handler so the badge shows 0 after the
				// reset.
				MainHandler.handler.post(new BadgeUpdate(0));
				ViewGroup viewGroup = mainActivity.sharedMessageList;
				// The header and status views may be null, so each one is touched only when
				// present.
				if (viewGroup != null) {
					viewGroup.removeAllViews();
				}
				TextView textView = mainActivity.shareStatusText;
				if (textView != null) {
					textView.setText("记录已清理");
				}
				mainActivity.refreshHomeAlerts();
				Toast.makeText(mainActivity, "提醒记录、共享记录和悬浮球计数已清理", 0).show();
				return;
			}
			case 1: {
				boolean ignored = MainActivity.debugEnabled;
				MainActivity mainActivity2 = this.activity;
				// The auto_pilot extra makes the guide start its automatic flow.
				mainActivity2.startActivity(new Intent(mainActivity2, PermissionGuideActivity.class).putExtra("auto_pilot", true));
				return;
			}
			case 2: {
				boolean ignored = MainActivity.debugEnabled;
				// Stores the user's choice to stop seeing the permission guide prompt.
				this.activity.getSharedPreferences("elveren_preferences", 0).edit().putBoolean("perm_guide_no_prompt", true).apply();
				return;
			}
			default:
				// Any other actionId clears the selected image and resets the filter to empty.
				this.activity.selectedImageUri = null;
				this.activity.postImageName = "";
				return;
		}
	}
}
