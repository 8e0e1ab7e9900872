package unnamed;

import android.widget.LinearLayout;
import android.widget.Switch;

import com.elveren.alert.AdminActivity;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * Background work for AdminActivity. Type 0 logs in, type 1 loads settings, and any other type
 * runs a SuccessCallback. Results go back through runOnUiThread, because views may only be touched
 * on the main thread.
 */
public final class AdminTask implements Runnable {
    public final int taskType;
    public final Object arg1;
    public final AdminActivity activity;
    public final Object arg2;

    /**
     * The arguments must match the casts in run: two Strings for type 0, two SuccessCallbacks
     * otherwise. Wrong types throw ClassCastException on the worker thread.
     */
    public AdminTask(AdminActivity adminActivity, Serializable serializable, Serializable serializable2, int i) {
        this.taskType = i;
        this.activity = adminActivity;
        this.arg1 = serializable;
        this.arg2 = serializable2;
    }

    /**
     * Always type 1, with the layout as arg1 and the switch as arg2.
     */
    public AdminTask(LinearLayout linearLayout, AdminActivity adminActivity, Switch webEnabled) {
        this.taskType = 1;
        this.arg1 = linearLayout;
        this.activity = adminActivity;
        this.arg2 = webEnabled;
    }

    @Override
    public final void run() {
        AdminActivity adminActivity = this.activity;
        Object obj = this.arg2;
        Object obj2 = this.arg1;
        switch (this.taskType) {
            case 0: {
                String str = (String) obj2;
                String str2 = (String) obj;
                Checks.checkNotNull(adminActivity, "this$0");
                Checks.checkNotNull(str, "$phoneValue");
                Checks.checkNotNull(str2, "$passwordValue");
                Object result;
                // Any throwable is wrapped in Failure, so it reaches the error branch instead of
                // ending the thread.
                try {
                    result = adminActivity.getSession().register("/api/admin/login", str, str2, "android-admin", "");
                } catch (Throwable th) {
                    result = new Failure(th);
                }
                if (!(result instanceof Failure)) {
                    adminActivity.runOnUiThread(new ActivityAction(adminActivity, 6));
                }
                Throwable error = AbstractResult.exceptionOrNull(result);
                if (error != null) {
                    adminActivity.runOnUiThread(new AdminUiRunnable(adminActivity, error, 0, 0));
                }
                return;
            }
            case 1: {
                Switch webEnabled = (Switch) obj;
                LinearLayout linearLayout = (LinearLayout) obj2;
                Checks.checkNotNull(linearLayout, "$this_apply");
                Checks.checkNotNull(adminActivity, "this$0");
                Checks.checkNotNull(webEnabled, "$webEnabled");
                Object result;
                try {
                    result = adminActivity.getSession().requestAuthedSafe("GET", "/api/admin/settings", null);
                } catch (Throwable th) {
                    result = new Failure(th);
                }
                // A failed settings load posts nothing, so the switch keeps its current state.
                if (!(result instanceof Failure)) {
                    adminActivity.runOnUiThread(new AdminUiRunnable(webEnabled, (JSONObject) result, 1, 2));
                }
                return;
            }
            default: {
                SuccessCallback call = (SuccessCallback) obj2;
                SuccessCallback afterSuccess = (SuccessCallback) obj;
                Checks.checkNotNull(adminActivity, "this$0");
                Checks.checkNotNull(call, "$call");
                Checks.checkNotNull(afterSuccess, "$afterSuccess");
                Object result;
                try {
                    // The cast is inside the try. A result that is not a JSONObject becomes a
                    // caught Failure.
                    result = (JSONObject) call.invoke();
                } catch (Throwable th) {
                    result = new Failure(th);
                }
                if (!(result instanceof Failure)) {
                    adminActivity.runOnUiThread(new AdminUiRunnable(adminActivity, afterSuccess, 2, 2));
                }
                Throwable error = AbstractResult.exceptionOrNull(result);
                if (error != null) {
                    adminActivity.runOnUiThread(new AdminUiRunnable(adminActivity, error, 1, 0));
                }
                return;
            }
        }
    }
}
