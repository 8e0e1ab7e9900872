/*
 * Runs one of the main screen's session actions, chosen by action: forced logout, the profile
 * refresh with its retry, showing the profile, the login view, logout and its cleanup, the masked
 * phone display, or a heartbeat. Cases 1, 4 and the heartbeat do network work and hand UI changes
 * to the UI thread as new SessionTask instances (2, 3, 5), so each chained action depends on the
 * step before it. Failure counts are kept in the static refreshFailures and in
 * ExecutorHolder.failureCount.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.elveren.alert.MainActivity;

import java.util.concurrent.atomic.AtomicInteger;

import kotlin.text.StringsKt;

import org.json.JSONObject;

/**
 * action selects the work: 0 forced logout, 1 profile refresh, 2 profile applied, 3 login view, 4
 * logout, 5 logout cleanup, 6 phone display, and any other value a heartbeat.
 */
public final class SessionTask implements Runnable {
    public final int action;
    public final Object payload;
    /**
     * Shared main-thread handler, used to schedule the delayed refresh retry.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Counts consecutive profile-refresh failures across all instances. It resets only on a
     * successful refresh or in a new process.
     */
    public static final AtomicInteger refreshFailures = new AtomicInteger(0);

    public SessionTask(int action, Object payload) {
        this.action = action;
        this.payload = payload;
    }

    /**
     * Returns true only when the first OrderApiException in the chain has code 401 and its message
     * matches an auth keyword. For example, 401 "token_expired" gives true, 401 "forbidden" gives
     * false, and 403 with any message gives false.
     */
    public static boolean isAuthFailure(Throwable error) {
        Throwable cause = error;
        // Walks at most 8 levels of the cause chain, which also ends cyclic cause chains.
        for (int i = 0; cause != null && i < 8; i++) {
            if (cause instanceof OrderApiException) {
                OrderApiException e = (OrderApiException) cause;
                if (e.code == 401) {
                    // A null message is treated as empty, and an empty message counts as an auth
                    // failure.
                    String detail = e.getMessage() == null ? "" : e.getMessage();
                    // contains is case-sensitive, so "Token" does not match. Only "request_failed"
                    // has to match exactly.
                    if (detail.contains("token") || detail.contains("refresh") || detail.contains("session") || detail.contains("account") || detail.contains("auth") || detail.equals("request_failed") || detail.isEmpty()) {
                        return true;
                    }
                }
                // The first OrderApiException decides the result; deeper causes are not examined.
                return false;
            }
            cause = cause.getCause();
        }
        return false;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                MainActivity mainActivity = (MainActivity) payload;
                // Unlike case 5, this keeps the invite and price keys.
                mainActivity.getSharedPreferences("elveren_preferences", 0).edit().remove("member_plan").remove("member_expires_at").remove("member_max_keywords").remove("member_max_groups").remove("user_id").remove("ads_watched_count").remove("ads_required").remove("ad_free_until").remove("ad_free_active").apply();
                mainActivity.showLoginView();
                Toast.makeText(mainActivity, "与服务器的连接已中断，已自动退出登录", Toast.LENGTH_LONG).show();
                return;
            case 1:
                MainActivity mainActivity2 = (MainActivity) payload;
                Object result;
                try {
                    // Blocking request. The profile UI updates are posted with runOnUiThread, so
                    // this case runs off the main thread.
                    result = mainActivity2.getRepository().requestAuthed("GET", "/api/me", null);
                } catch (Throwable e) {
                    // Wraps the error so success and failure go through one result object.
                    result = new Failure(e);
                }
                if (!(result instanceof Failure)) {
                    // A success clears the shared failure streak, so the retry budget starts
                    // fresh.
                    refreshFailures.set(0);
                    JSONObject me = (JSONObject) result;
                    ErrorMessages.storeProfile(mainActivity2, me);
                    mainActivity2.applyPhone(me);
                    // Profile views are updated through runOnUiThread.
                    mainActivity2.runOnUiThread(new SessionTask(2, mainActivity2));
                }
                // A success yields a null exception here, so that path simply returns.
                Throwable failure = AbstractResult.exceptionOrNull(result);
                if (failure != null) {
                    if (isAuthFailure(failure)) {
                        // The session is cleared before the login view is shown. Non-auth failures
                        // keep the session.
                        mainActivity2.getRepository().logout();
                        mainActivity2.runOnUiThread(new SessionTask(3, mainActivity2));
                        return;
                    }
                    Log.w("ElverenAuth", "profile refresh failed but session kept: " + failure.getMessage());
                    // Up to 30 retries, each 60 s apart (about 30 minutes), then no more until the
                    // counter resets.
                    if (refreshFailures.incrementAndGet() <= 30) {
                        // MainActivityTask kind 2, scheduled 60 000 ms later, is the retry of this
                        // refresh.
                        mainHandler.postDelayed(new MainActivityTask(mainActivity2, 2), 60000L);
                        return;
                    } else {
                        Log.w("ElverenAuth", "profile refresh keeps failing; giving up until next launch");
                        return;
                    }
                }
                return;
            case 2:
                ((MainActivity) payload).onProfileRefreshed();
                return;
            case 3:
                ((MainActivity) payload).showLoginView();
                return;
            case 4:
                MainActivity mainActivity4 = (MainActivity) payload;
                ((ExecutorHolder) mainActivity4.heartbeatHolder.getValue()).stop();
                mainActivity4.getRepository().logout();
                mainActivity4.runOnUiThread(new SessionTask(5, mainActivity4));
                return;
            case 5:
                MainActivity mainActivity5 = (MainActivity) payload;
                // A full logout also removes the invite and price keys that case 0 keeps.
                mainActivity5.getSharedPreferences("elveren_preferences", 0).edit().remove("member_plan").remove("member_expires_at").remove("member_max_keywords").remove("member_max_groups").remove("user_id").remove("ads_watched_count").remove("ads_required").remove("ad_free_until").remove("ad_free_active").remove("invite_code").remove("invite_count").remove("invite_link").remove("monthly_price_yuan").remove("base_price_yuan").remove("invite_discount_yuan").apply();
                mainActivity5.showLoginView();
                Toast.makeText(mainActivity5, "已退出登录", Toast.LENGTH_SHORT).show();
                return;
            case 6:
                MainActivity mainActivity6 = (MainActivity) payload;
                TextView accountPhone = mainActivity6.accountPhone;
                String phoneNumber = mainActivity6.phoneNumber;
                // Shown when the number is blank.
                String masked = "未登录";
                // An 11-digit number 13812345678 shows as 138****5678.
                if (phoneNumber.length() >= 7) {
                    int length = phoneNumber.length();
                    // Since this branch needs length >= 7, keep always works out to 4.
                    int keep = 4 > length ? length : 4;
                    String head = StringsKt.take(phoneNumber, 3);
                    String tail = phoneNumber.substring(phoneNumber.length() - keep);
                    masked = head + "****" + tail;
                } else if (!StringsKt.isBlank(phoneNumber)) {
                    masked = phoneNumber;
                }
                accountPhone.setText(masked);
                return;
            default:
                // Heartbeat
                ExecutorHolder executorHolder = (ExecutorHolder) payload;
                // With no running flag or no session, no request is sent and the failure count
                // resets.
                if (executorHolder.running && executorHolder.api.isLoggedIn()) {
                    try {
                        executorHolder.api.requestAuthed("POST", "/api/heartbeat", new JSONObject());
                        // The recovery log line appears only after at least one earlier failure.
                        if (executorHolder.failureCount > 0) {
                            Log.i("ElverenHeartbeat", "heartbeat recovered after " + executorHolder.failureCount + " failures");
                        }
                        executorHolder.failureCount = 0;
                        return;
                    } catch (Throwable error) {
                        // A network failure never ends the session. It only counts and logs.
                        executorHolder.failureCount = executorHolder.failureCount + 1;
                        Log.w("ElverenHeartbeat", "heartbeat failed (" + executorHolder.failureCount + "): " + error.getMessage());
                        // Capping at 575 stops the count from growing, and this warning repeats on
                        // every later failing tick.
                        if (executorHolder.failureCount >= 576) {
                            Log.w("ElverenHeartbeat", "heartbeat has been failing for a long time; keeping the session and retrying on the next tick");
                            executorHolder.failureCount = 575;
                            return;
                        }
                        return;
                    }
                }
                executorHolder.failureCount = 0;
                return;
        }
    }
}
