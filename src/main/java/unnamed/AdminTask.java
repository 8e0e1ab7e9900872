package unnamed;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.functions.Function0;
import android.widget.LinearLayout;
import android.widget.Switch;

import com.elveren.alert.AdminActivity;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * Background work for AdminActivity. Type 0 logs in, type 1 loads settings, and any other type
 * runs a Function0. Results go back through runOnUiThread, because views may only be touched
 * on the main thread.
 */
public final class AdminTask implements Runnable {
    public final int taskType;
    public final Object arg1;
    public final AdminActivity activity;
    public final Object arg2;

    /**
     * The arguments must match the casts in run: two Strings for type 0, two Function0s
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
                Intrinsics.checkNotNull(adminActivity, "this$0");
                Intrinsics.checkNotNull(str, "$phoneValue");
                Intrinsics.checkNotNull(str2, "$passwordValue");
                Object result;
                // Any throwable is wrapped in Failure, so it reaches the error branch instead of
                // ending the thread.
                try {
                    result = adminActivity.getSession().authenticate("/api/admin/login", str, str2, "android-admin", "");
                } catch (Throwable th) {
                    result = new Failure(th);
                }
                if (!(result instanceof Failure)) {
                    adminActivity.runOnUiThread(new AdminActionTask(adminActivity, 6));
                }
                Throwable error = AbstractResult.exceptionOrNull(result);
                if (error != null) {
                    adminActivity.runOnUiThread(new ActivityTask(adminActivity, error, 0, 0));
                }
                return;
            }
            case 1: {
                Switch webEnabled = (Switch) obj;
                LinearLayout linearLayout = (LinearLayout) obj2;
                Intrinsics.checkNotNull(linearLayout, "$this_apply");
                Intrinsics.checkNotNull(adminActivity, "this$0");
                Intrinsics.checkNotNull(webEnabled, "$webEnabled");
                Object result;
                try {
                    result = adminActivity.getSession().requestAuthedSafe("GET", "/api/admin/settings", null);
                } catch (Throwable th) {
                    result = new Failure(th);
                }
                // A failed settings load posts nothing, so the switch keeps its current state.
                if (!(result instanceof Failure)) {
                    adminActivity.runOnUiThread(new ActivityTask(webEnabled, (JSONObject) result, 1, 2));
                }
                return;
            }
            default: {
                Function0 call = (Function0) obj2;
                Function0 afterSuccess = (Function0) obj;
                Intrinsics.checkNotNull(adminActivity, "this$0");
                Intrinsics.checkNotNull(call, "$call");
                Intrinsics.checkNotNull(afterSuccess, "$afterSuccess");
                Object result;
                try {
                    // The cast is inside the try. A result that is not a JSONObject becomes a
                    // caught Failure.
                    result = (JSONObject) call.invoke();
                } catch (Throwable th) {
                    result = new Failure(th);
                }
                if (!(result instanceof Failure)) {
                    adminActivity.runOnUiThread(new ActivityTask(adminActivity, afterSuccess, 2, 2));
                }
                Throwable error = AbstractResult.exceptionOrNull(result);
                if (error != null) {
                    adminActivity.runOnUiThread(new ActivityTask(adminActivity, error, 1, 0));
                }
                return;
            }
        }
    }
}
