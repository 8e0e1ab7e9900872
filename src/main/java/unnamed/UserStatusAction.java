/*
 * Implements the user card's status button as a Kotlin Function0 that runs in two steps. The
 * instance attached to the button has mode 0 and builds a mode 1 copy with the same fields. That
 * copy goes to AdminActivity.loadInBackground, so the PATCH request happens there and not on the
 * calling thread.
 */
package unnamed;

import com.elveren.alert.AdminActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The 启用/禁用 button of a user card. Mode 0 (the button) hands mode 1 to loadInBackground; mode 1
 * sets the opposite status: a disabled user becomes "active", any other becomes "disabled".
 */
public final class UserStatusAction extends AbstractResult implements Function0 {
    public final AdminActivity admin;
    public final String userId;
    public final boolean disabled;
    public final int mode;

    public UserStatusAction(AdminActivity admin, String userId, boolean disabled, int mode) {
        super(0);
        this.admin = admin;
        this.userId = userId;
        this.disabled = disabled;
        this.mode = mode;
    }

    @Override
    public final Object invoke() {
        // Mode 0 only schedules work and returns Unit.
        if (mode == 0) {
            admin.loadInBackground(new UserStatusAction(admin, userId, disabled, 1));
            return Unit.INSTANCE;
        }
        try {
            // The response of requestAuthedSafe becomes the function's return value for
            // loadInBackground. For example, disabled=true sends {"status":"active"} to
            // /api/admin/users/<userId>/status.
            return admin.getSession().requestAuthedSafe("PATCH", "/api/admin/users/" + userId + "/status",
                    new JSONObject().put("status", disabled ? "active" : "disabled"));
        } catch (JSONException e) {
            // invoke cannot declare a checked exception, so the JSONException that put declares is
            // rethrown unchecked.
            throw new RuntimeException(e);
        }
    }
}
