/*
 * Logs in or registers a phone and password through the activity's repository client, then reports
 * back on the UI thread. On success it saves and applies the returned "user" object and posts a
 * ProcessTask. On failure it posts an ActivityTask carrying the throwable.
 */
package unnamed;

import android.content.Context;

import com.elveren.alert.MainActivity;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

public final class AuthTask implements Runnable {
   public final MainActivity activity;
   public final String password;
   public final boolean register;
   public final String phone;

   public AuthTask(MainActivity activity, boolean register, String phone, String password) {
      this.activity = activity;
      this.register = register;
      this.phone = phone;
      this.password = password;
   }

   @Override
   public final void run() {
      try {
         Intrinsics.checkNotNullParameter(phone, "$phoneValue");
         Intrinsics.checkNotNullParameter(password, "$passwordValue");
         Object result;
         try {
            if (register) {
               ElverenApiClient client = activity.getRepository();
               client.getClass();
               // The stored invite code is sent only when registering, and login passes an empty
               // string. A missing key gives "", and a null is also mapped to "".
               String inviteCode = activity.getSharedPreferences("elveren_preferences", Context.MODE_PRIVATE).getString("pending_invite_code", "");
               result = client.authenticate("/api/auth/register", phone, password, "Android", inviteCode == null ? "" : inviteCode);
            } else {
               ElverenApiClient client = activity.getRepository();
               client.getClass();
               result = client.authenticate("/api/auth/login", phone, password, "Android", "");
            }
         } catch (Throwable thrown) {
            // Any throwable from the network call becomes a Failure, so the checks below can tell
            // success from error.
            result = new Failure(thrown);
         }

         if (!(result instanceof Failure)) {
            JSONObject user = ((JSONObject)result).getJSONObject("user");
            Intrinsics.checkNotNull(user);
            ErrorMessages.saveUser(activity, user);
            if (register) {
               // The invite code is cleared only after a successful registration, so a failed
               // attempt keeps it for a retry.
               activity.getSharedPreferences("elveren_preferences", Context.MODE_PRIVATE).edit().remove("pending_invite_code").apply();
            }

            activity.applyUser(user);
            activity.runOnUiThread(new ProcessTask(activity, register, 2));
         }

         Throwable failure = AbstractResult.exceptionOrNull(result);
         if (failure != null) {
            activity.runOnUiThread(new ActivityTask(activity, failure, 1, 3));
         }
      } catch (Exception e) {
         throw new RuntimeException(e);
      }
   }
}
