/*
 * Each task runs one blocking network call on a worker thread and turns it into a value, where a
 * thrown Throwable becomes a Failure. It then posts a success or error Runnable back to the
 * activity through runOnUiThread. The two constructors differ only in how the two payload slots
 * are filled, and run casts those slots back according to taskType. Null checks happen before each
 * try block, so a null argument throws on the worker thread rather than being reported as a
 * Failure.
 */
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
    /**
     * Selects the branch in run. The second constructor always sets it to 1.
     */
    public final int taskType;
    public final Object arg1;
    public final AdminActivity activity;
    public final Object arg2;

    /**
     * The arguments must match the casts in run: two Strings for type 0, two Function0s
     * otherwise. Wrong types throw ClassCastException on the worker thread.
     */
    public AdminTask(AdminActivity activity, Serializable arg1, Serializable arg2, int taskType) {
        this.taskType = taskType;
        this.activity = activity;
        this.arg1 = arg1;
        this.arg2 = arg2;
    }

    /**
     * Used for the settings load. The card is only null-checked in run and never used after that
     * check.
     */
    public AdminTask(LinearLayout card, AdminActivity activity, Switch webEnabled) {
        this.taskType = 1;
        this.arg1 = card;
        this.activity = activity;
        this.arg2 = webEnabled;
    }

    @Override
    public final void run() {
        switch (this.taskType) {
            case 0: {
                String phone = (String) arg1;
                String password = (String) arg2;
                Intrinsics.checkNotNull(activity, "this$0");
                Intrinsics.checkNotNull(phone, "$phoneValue");
                Intrinsics.checkNotNull(password, "$passwordValue");
                // The result holds either the response or a Failure. Success is detected by "not a
                // Failure", so a call that returns null still counts as success.
                Object result;
                try {
                    result = activity.getSession().authenticate("/api/admin/login", phone, password, "android-admin", "");
                } catch (Throwable e) {
                    result = new Failure(e);
                }
                // On success the post and the error check are not exclusive in code. They are
                // separated only because exceptionOrNull returns null for a non-Failure value.
                if (!(result instanceof Failure)) {
                    activity.runOnUiThread(new AdminActionTask(activity, 6));
                }
                Throwable error = AbstractResult.exceptionOrNull(result);
                if (error != null) {
                    activity.runOnUiThread(new ActivityTask(activity, error, 0, 0));
                }
                return;
            }
            case 1: {
                Switch webEnabled = (Switch) arg2;
                LinearLayout card = (LinearLayout) arg1;
                Intrinsics.checkNotNull(card, "$this_apply");
                Intrinsics.checkNotNull(activity, "this$0");
                Intrinsics.checkNotNull(webEnabled, "$webEnabled");
                Object result;
                try {
                    result = activity.getSession().requestAuthedSafe("GET", "/api/admin/settings", null);
                } catch (Throwable e) {
                    result = new Failure(e);
                }
                // Only success is handled here. A failed settings load posts nothing to the UI
                // thread.
                if (!(result instanceof Failure)) {
                    activity.runOnUiThread(new ActivityTask(webEnabled, (JSONObject) result, 1, 2));
                }
                return;
            }
            default: {
                // Both payloads must be Function0. The first does the network work and the second
                // is handed to the success Runnable.
                Function0 call = (Function0) arg1;
                Function0 afterSuccess = (Function0) arg2;
                Intrinsics.checkNotNull(activity, "this$0");
                Intrinsics.checkNotNull(call, "$call");
                Intrinsics.checkNotNull(afterSuccess, "$afterSuccess");
                Object result;
                try {
                    // The cast sits inside the try, so a call that returns something other than a
                    // JSONObject becomes a Failure and takes the error path.
                    result = (JSONObject) call.invoke();
                } catch (Throwable e) {
                    result = new Failure(e);
                }
                if (!(result instanceof Failure)) {
                    activity.runOnUiThread(new ActivityTask(activity, afterSuccess, 2, 2));
                }
                Throwable error = AbstractResult.exceptionOrNull(result);
                if (error != null) {
                    activity.runOnUiThread(new ActivityTask(activity, error, 1, 0));
                }
                return;
            }
        }
    }
}
