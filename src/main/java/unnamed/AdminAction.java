/*
 * Runs one of several admin or settings actions, chosen by the mode and variant fixed at
 * construction. Mode 0 opens a dialog: a role-toggle confirmation for a non-zero variant, or a
 * membership editor with plan and expiry inputs for variant 0. Any other mode does the work at
 * once. Variants 0 and 1 send an admin request through the activity's session client. Any other
 * variant saves two filter strings to shared preferences. The meaning of firstField and
 * secondField depends on that choice, so callers must pass matching types.
 */
package unnamed;

import kotlin.text.StringsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.functions.Function0;
import kotlin.Unit;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elveren.alert.AdminActivity;
import com.elveren.alert.MainActivity;

import java.time.Instant;
import java.time.temporal.ChronoUnit;

import org.json.JSONObject;

public final class AdminAction extends AbstractResult implements Function0 {
   public final Activity activity;
   public final Object firstField;
   public final Object secondField;
   public final int mode;
   public final int variant;

   /**
    * Mode 0 always opens a dialog, because showEditDialog picks which dialog from variant itself.
    * Any other mode acts now. Variant 0 or 1 returns the request's JSON reply, and any other
    * variant returns Unit after saving.
    */
   @Override
   public final Object invoke() {
      switch(mode) {
      case 0:
         Object unit = Unit.INSTANCE;
         if (variant != 0) {
            this.showEditDialog();
         } else {
            this.showEditDialog();
         }
         return unit;
      default:
         Object result;
         if (variant != 0) {
            if (variant != 1) {
               // Only the MainActivity constructor sets variant 2, so here both fields are the
               // keyword and group EditTexts. Each value is written in its own apply() edit to the
               // same preferences file.
               Context context = (MainActivity)this.activity;
               String keywords = ((EditText)this.firstField).getText().toString();
               Intrinsics.checkNotNullParameter(context, "context");
               Intrinsics.checkNotNullParameter(keywords, "value");
               context.getSharedPreferences("elveren_preferences", Context.MODE_PRIVATE).edit().putString("exclude_keywords", keywords).apply();
               String groups = ((EditText)this.secondField).getText().toString();
               Intrinsics.checkNotNullParameter(groups, "value");
               context.getSharedPreferences("elveren_preferences", Context.MODE_PRIVATE).edit().putString("group_filter", groups).apply();
               Toast.makeText(context, "高级规则已保存", Toast.LENGTH_SHORT).show();
               result = Unit.INSTANCE;
            } else {
               result = this.sendAdminUpdate();
            }
         } else {
            result = this.sendAdminUpdate();
         }

         return result;
      }
   }

   /**
    * Variant 0 resets a password taken from the EditText in firstField. Any other variant flips
    * the role given as the String in firstField. In both cases secondField holds the user id that
    * goes into the request path.
    */
   public JSONObject sendAdminUpdate() {
      Object first = this.firstField;
      Object second = this.secondField;
      JSONObject body;
      String userId;
      if (variant != 0) {
         ElverenApiClient client = ((AdminActivity)activity).getSession();
         userId = (String)second;
         String currentRole = (String)first;
         String newRole = "admin";
         // For example, "admin" becomes "member", while "member", an empty string or any other
         // value becomes "admin".
         if (currentRole.equals("admin")) {
            newRole = "member";
         }

         client.getClass();
         Intrinsics.checkNotNullParameter(userId, "id");

         try {
            // JSONObject.put declares the checked JSONException, so it is rethrown unchecked.
            body = (new JSONObject()).put("role", newRole);
         } catch (Exception e) {
            throw new RuntimeException(e);
         }

         return client.requestAuthedSafe("PATCH", "/api/admin/users/" + userId + "/role", body);
      } else {
         ElverenApiClient client = ((AdminActivity)activity).getSession();
         userId = (String)second;
         String password = ((EditText)first).getText().toString();
         client.getClass();
         Intrinsics.checkNotNullParameter(userId, "id");
         Intrinsics.checkNotNullParameter(password, "password");

         try {
            body = (new JSONObject()).put("password", password);
         } catch (Exception e) {
            throw new RuntimeException(e);
         }

         return client.requestAuthedSafe("POST", "/api/admin/users/" + userId + "/reset-password", body);
      }
   }

   /**
    * A non-zero variant confirms a role toggle and passes the user id and current role to
    * DialogConfirmListener. Variant 0 builds a membership editor whose two inputs go to
    * AdminDialogListener on save.
    */
   public void showEditDialog() {
      AdminActivity admin = (AdminActivity)this.activity;
      JSONObject user = (JSONObject)this.firstField;
      String userId = (String)this.secondField;
      if (this.variant != 0) {
         String role = user.optString("role");
         Intrinsics.checkNotNullExpressionValue(role, "optString(...)");
         admin.getClass();
         new AlertDialog.Builder(admin).setTitle("切换角色")
               .setMessage(role.equals("admin") ? "改为普通用户？" : "改为管理员？")
               .setNegativeButton("取消", null)
               .setPositiveButton("确定", new DialogConfirmListener(admin, userId, role, 1)).show();
         return;
      }

      admin.getClass();
      LinearLayout layout = new LinearLayout(admin);
      layout.setOrientation(LinearLayout.VERTICAL);
      layout.setPadding(admin.dp(24), admin.dp(16), admin.dp(24), 0);
      String plan;
      if (user != null) {
         plan = user.optString("plan");
      } else {
         plan = null;
      }

      String expiresAt = "";
      if (plan == null) {
         plan = "";
      }

      // A null user, a missing key or a whitespace-only plan all end as "monthly", since optString
      // returns an empty string for an absent key.
      if (StringsKt.isBlank(plan)) {
         plan = "monthly";
      }

      String storedExpiry;
      if (user != null) {
         storedExpiry = user.optString("expiresAt");
      } else {
         storedExpiry = null;
      }

      if (storedExpiry != null) {
         expiresAt = storedExpiry;
      }

      // Default expiry is thirty days from now.
      if (StringsKt.isBlank(expiresAt)) {
         // Instant.toString gives an ISO-8601 UTC timestamp ending in Z, which matches the RFC3339
         // hint on the expiry input.
         expiresAt = Instant.now().plus(30L, ChronoUnit.DAYS).toString();
         Intrinsics.checkNotNullExpressionValue(expiresAt, "toString(...)");
      }

      EditText planInput = new EditText(admin);
      planInput.setHint("monthly");
      planInput.setText(plan);
      int textColor = admin.colorText;
      planInput.setTextColor(textColor);
      planInput.setBackgroundDrawable(admin.createInputBackground());
      planInput.setPadding(admin.dp(12), admin.dp(10), admin.dp(12), admin.dp(10));
      EditText expiryInput = new EditText(admin);
      expiryInput.setHint("RFC3339");
      expiryInput.setText(expiresAt);
      expiryInput.setTextColor(textColor);
      expiryInput.setBackgroundDrawable(admin.createInputBackground());
      expiryInput.setPadding(admin.dp(12), admin.dp(10), admin.dp(12), admin.dp(10));
      layout.addView(planInput);
      // Only the expiry input gets these params, which puts a 12dp gap between the two fields.
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
      params.topMargin = admin.dp(12);
      layout.addView(expiryInput, params);
      TextView note = new TextView(admin);
      note.setText("月会员不限制关键词和群数量。延长月会员会按当前套餐价格增加收入流水；缩短或撤销不会冲减流水。");
      note.setTextColor(admin.colorTextSecondary);
      note.setTextSize(13.0F);
      note.setPadding(0, admin.dp(12), 0, 0);
      layout.addView(note);
      new AlertDialog.Builder(admin).setTitle("调整会员").setView(layout)
            .setNegativeButton("取消", null)
            .setPositiveButton("保存", new AdminDialogListener(admin, userId, planInput, expiryInput))
            .show();
   }

   /**
    * The user id always lands in secondField and the payload in firstField. The payload must match
    * mode and variant (JSON user, role String or password EditText), or the later casts throw
    * ClassCastException.
    */
   public AdminAction(AdminActivity activity, String userId, Object payload, int variant, int mode) {
      super(1);
      this.mode = mode;
      this.variant = variant;
      this.activity = activity;
      this.secondField = userId;
      this.firstField = payload;
   }

   /**
    * Fixing mode 1 and variant 2 routes invoke to saving the two inputs as exclude_keywords and
    * group_filter.
    */
   public AdminAction(EditText keywordsInput, EditText groupInput, MainActivity activity) {
      super(1);
      this.mode = 1;
      this.variant = 2;
      this.activity = activity;
      this.firstField = keywordsInput;
      this.secondField = groupInput;
   }
}
