package unnamed;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;

import com.elveren.alert.MainActivity;
import com.elveren.alert.PermissionGuideActivity;

/**
 * One listener class serves several views. The actionId, fixed at construction, chooses what a
 * click does.
 */
public final class MainClickListener implements View.OnClickListener {
    public final int actionId;
    public final MainActivity activity;

    public MainClickListener(MainActivity activity, int actionId) {
        this.actionId = actionId;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // Ids 0 to 12 map to the actions below. Any other id, negatives included, opens the
        // background settings page.
        switch (actionId) {
            case 0:
                activity.startActivity(new Intent(activity, PermissionGuideActivity.class).putExtra("auto_pilot", true));
                return;
            case 1:
                Checks.openPage(0, activity);
                return;
            case 2:
                activity.refreshTab();
                return;
            case 3:
                activity.showEditProfileDialog();
                return;
            case 4:
                activity.showEditProfileDialog();
                return;
            case 5:
                // GET_CONTENT with the OPENABLE category limits the picker to images that can be
                // opened as a stream.
                Intent intent = new Intent("android.intent.action.GET_CONTENT");
                intent.addCategory("android.intent.category.OPENABLE");
                intent.setType("image/*");
                // The activity's result handler tells this picker's result apart by request code
                // 5001, so change both together.
                activity.startActivityForResult(intent, 5001);
                return;
            case 6:
                Checks.openNotificationSettings(activity);
                return;
            case 7:
                Checks.openAccessibilitySettings(activity);
                return;
            case 8:
                // The image travels in the view's tag. A tag that is not a Bitmap, including null,
                // makes the click do nothing.
                Object tag = view.getTag();
                if (tag instanceof Bitmap) {
                    AppUtils.showImageViewer(activity, (Bitmap) tag, null);
                    return;
                }
                return;
            case 9:
                Checks.openBatterySettings(activity);
                return;
            case 10:
                Checks.openAutoStartSettings(activity);
                return;
            case 11:
                Checks.openOverlaySettings(activity);
                return;
            case 12:
                Checks.openAppDetailsSettings(activity);
                return;
            default:
                Checks.openBackgroundSettings(activity);
                return;
        }
    }
}
