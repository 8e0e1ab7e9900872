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

    public MainClickListener(MainActivity mainActivity, int i) {
        this.actionId = i;
        this.activity = mainActivity;
    }

    @Override
    public final void onClick(View view) {
        MainActivity activity = this.activity;
        // Ids 0 to 12 map to the actions below. Any other id, negatives included, opens the
        // background settings page.
        switch (actionId) {
            case 0:
                if (MainActivity.debugEnabled) {
                }
                activity.startActivity(new Intent(activity, (Class<?>) PermissionGuideActivity.class).putExtra("auto_pilot", true));
                return;
            case 1:
                if (MainActivity.debugEnabled) {
                }
                Checks.openPage(0, activity);
                return;
            case 2:
                if (MainActivity.debugEnabled) {
                }
                activity.refreshTab();
                return;
            case 3:
                if (MainActivity.debugEnabled) {
                }
                activity.showEditProfileDialog();
                return;
            case 4:
                if (MainActivity.debugEnabled) {
                }
                activity.showEditProfileDialog();
                return;
            case 5:
                if (MainActivity.debugEnabled) {
                }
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
                if (MainActivity.debugEnabled) {
                }
                Checks.openNotificationSettings(activity);
                return;
            case 7:
                if (MainActivity.debugEnabled) {
                }
                Checks.openAccessibilitySettings(activity);
                return;
            case 8:
                if (MainActivity.debugEnabled) {
                }
                // The image travels in the view's tag. A tag that is not a Bitmap, including null,
                // makes the click do nothing.
                Object tag = view.getTag();
                if (tag instanceof Bitmap) {
                    AppUtils.showImageViewer(activity, (Bitmap) tag, null);
                    return;
                }
                return;
            case 9:
                if (MainActivity.debugEnabled) {
                }
                Checks.openBatterySettings(activity);
                return;
            case 10:
                if (MainActivity.debugEnabled) {
                }
                Checks.openAutoStartSettings(activity);
                return;
            case 11:
                if (MainActivity.debugEnabled) {
                }
                Checks.openOverlaySettings(activity);
                return;
            case 12:
                if (MainActivity.debugEnabled) {
                }
                Checks.openAppDetailsSettings(activity);
                return;
            default:
                if (MainActivity.debugEnabled) {
                }
                Checks.openBackgroundSettings(activity);
                return;
        }
    }
}
