/*
 * One dialog listener covers several dialogs across two activities. actionId picks the activity
 * and flag picks the action. For actionId 0, the payload is a user id string and the work is
 * queued on AdminActivity's background loader. For any other actionId, MainActivity either starts
 * an update download or saves a speech template. Each branch casts activity and payload to the
 * types it expects.
 */
package unnamed;

import kotlin.text.StringsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Unit;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.Toast;

import com.elveren.alert.AdminActivity;
import com.elveren.alert.MainActivity;

public final class MultiActionDialogListener implements DialogInterface.OnClickListener {
    public final int actionId;
    public final int flag;
    public final Activity activity;
    public final Object payload;

    public MultiActionDialogListener(Activity activity, Object payload, int flag, int actionId) {
        this.actionId = actionId;
        this.flag = flag;
        this.activity = activity;
        this.payload = payload;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (actionId) {
            case 0:
                String id = (String) payload;
                AdminActivity adminActivity = (AdminActivity) activity;
                // A non-zero flag and a zero flag send the same id with different task codes, 0
                // and 6, to AdminActionTask2.
                if (flag != 0) {
                    Intrinsics.checkNotNull(adminActivity, "this$0");
                    Intrinsics.checkNotNull(id, "$id");
                    adminActivity.loadInBackground(new AdminActionTask2(adminActivity, id, 0, 0));
                    return;
                }
                Intrinsics.checkNotNull(adminActivity, "this$0");
                Intrinsics.checkNotNull(id, "$id");
                adminActivity.loadInBackground(new AdminActionTask2(adminActivity, id, 6, 0));
                return;
            default:
                MainActivity mainActivity = (MainActivity) activity;
                if (flag != 0) {
                    UpdateInfo updateInfo = (UpdateInfo) payload;
                    // Without the install-unknown-apps permission, the settings screen is opened
                    // and the method returns. The user has to tap again after granting it.
                    if (!mainActivity.getPackageManager().canRequestPackageInstalls()) {
                        try {
                            Intent intent = new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES");
                            intent.setData(Uri.parse("package:" + mainActivity.getPackageName()));
                            mainActivity.startActivity(intent);
                            // The toast asks the user to allow installs and then tap update again.
                            Toast.makeText(mainActivity, "请允许本应用安装更新，返回后再点击立即更新", Toast.LENGTH_LONG).show();
                            return;
                        } catch (Exception ignored) {
                        }
                    }
                    Object result;
                    try {
                        // Download errors are caught into a Failure and shown in a toast with
                        // their message, so the dialog click never throws.
                        ErrorMessages.downloadUpdate(mainActivity, updateInfo);
                        Toast.makeText(mainActivity, "已开始下载，请在通知栏点击安装", Toast.LENGTH_LONG).show();
                        result = Unit.INSTANCE;
                    } catch (Throwable thrown) {
                        result = new Failure(thrown);
                    }
                    Throwable error = AbstractResult.exceptionOrNull(result);
                    if (error != null) {
                        Toast.makeText(mainActivity, "下载失败：".concat(ErrorMessages.messageOf(error)), Toast.LENGTH_LONG).show();
                    }
                    return;
                }
                EditText editText = (EditText) payload;
                Intrinsics.checkNotNull(editText, "$input");
                // The template is trimmed before saving, and an empty input is saved as an empty
                // string.
                String template = StringsKt.trim((CharSequence) editText.getText().toString()).toString();
                Intrinsics.checkNotNull(template, "template");
                // apply writes asynchronously, so the toast can show before the value is
                // persisted.
                mainActivity.getSharedPreferences("elveren_preferences", Context.MODE_PRIVATE).edit().putString("speak_template", template).apply();
                Toast.makeText(mainActivity, "播报模板已保存", Toast.LENGTH_SHORT).show();
                return;
        }
    }
}
