/*
 * Runs an update check's result on the activity. A null info means no update, and the "up to date"
 * toast appears only when showNoUpdateToast is set. Otherwise an update dialog opens, and its
 * confirm button is handled by MultiActionDialogListener.
 */
package unnamed;

import android.app.AlertDialog;
import android.widget.Toast;

import com.elveren.alert.MainActivity;

public final class UpdateDialogRunnable implements Runnable {
    public final UpdateInfo info;
    public final boolean showNoUpdateToast;
    public final MainActivity activity;

    public UpdateDialogRunnable(UpdateInfo info, boolean showNoUpdateToast, MainActivity activity) {
        this.info = info;
        this.showNoUpdateToast = showNoUpdateToast;
        this.activity = activity;
    }

    @Override
    public final void run() {
        if (info == null) {
            if (this.showNoUpdateToast) Toast.makeText(activity, "当前已是最新版本", Toast.LENGTH_SHORT).show();
        } else {
            // The dialog is skipped when the activity is finishing or lacks window focus, so the
            // update prompt is dropped rather than queued.
            if (activity.isFinishing() || !activity.hasWindowFocus()) return;
            new AlertDialog.Builder(activity).setTitle("发现新版本 ".concat(info.versionName))
                    .setMessage("下载并安装最新版本，获得最新功能和修复。")
                    .setNegativeButton("稍后", null)
                    .setPositiveButton("立即更新", new MultiActionDialogListener(activity, info, 1, 1)).show();
        }
    }
}
