/*
 * Builds the body of a membership PATCH for one user and sends it when invoked. It is meant to run
 * as the Function0 payload of a background task.
 */
package unnamed;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.functions.Function0;
import android.widget.EditText;

import com.elveren.alert.AdminActivity;

import org.json.JSONObject;

public final class MembershipUpdateTask extends AbstractResult implements Function0 {
    public final AdminActivity activity;
    public final String userId;
    public final EditText planInput;
    public final EditText expiryInput;

    public MembershipUpdateTask(AdminActivity activity, String userId, EditText planInput, EditText expiryInput) {
        super(1);
        this.activity = activity;
        this.userId = userId;
        this.planInput = planInput;
        this.expiryInput = expiryInput;
    }

    @Override
    public final Object invoke() {
        try {
            ElverenApiClient session = this.activity.getSession();
            // Both values are sent as typed, with no trimming or format check, and an empty field
            // is sent as an empty string.
            JSONObject body = new JSONObject().put("plan", this.planInput.getText().toString()).put("expiresAt", this.expiryInput.getText().toString());
            Intrinsics.checkNotNullExpressionValue(body, "put(...)");
            // userId is concatenated directly into the path.
            return session.requestAuthedSafe("PATCH", "/api/admin/users/" + this.userId + "/membership", body);
        } catch (Exception e) {
            // Any Exception is rethrown unchecked so that the caller's catch can turn it into a
            // Failure.
            throw new RuntimeException(e);
        }
    }
}
