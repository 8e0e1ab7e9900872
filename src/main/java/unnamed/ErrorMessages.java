/*
 * Turns failures into user-facing text and writes account data into the private
 * elveren_preferences store. describe walks the cause chain to the first server error or I/O
 * failure. saveUser and storeProfile share putAccount, so both write the same account keys.
 * downloadUpdate queues the APK with the system DownloadManager. Preference writes use apply, so
 * they are committed asynchronously.
 */
package unnamed;

import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;

import java.io.IOException;

import org.json.JSONObject;

/**
 * User texts for failures, and the account data kept in "elveren_preferences" after a login or a
 * profile refresh (the keys the logout removes again).
 */
public final class ErrorMessages {
    private ErrorMessages() {
    }

    /** The text shown after a failed call: a known server error code in words, else its cause. */
    public static String describe(Throwable throwable) {
        // Walks from the outer exception inward, and the first OrderApiException or IOException
        // decides the text; for example, a RuntimeException wrapping a SocketTimeoutException
        // gives the network message.
        for (Throwable cause = throwable; cause != null; cause = cause.getCause()) {
            if (cause instanceof OrderApiException) {
                OrderApiException error = (OrderApiException) cause;
                // A null message is treated as empty, since a switch on a null String would throw
                // NullPointerException.
                String code = error.getMessage() == null ? "" : error.getMessage();
                switch (code) {
                    case "invalid_credentials":
                        return "手机号或密码错误";
                    case "phone_registered":
                        return "该手机号已注册，请直接登录";
                    case "phone_and_password_required":
                        return "请输入手机号和密码";
                    case "device_mismatch":
                        return "该账号已绑定其他设备";
                    case "account_disabled":
                        return "账号已被停用";
                    case "missing_session":
                        return "请先登录账号";
                    default:
                        // Unknown codes are shown as they are; an empty code or request_failed
                        // shows the server error text with error.code in brackets, for example
                        // 500.
                        return code.isEmpty() || code.equals("request_failed") ? "服务器错误（" + error.code + "）" : code;
                }
            }
            if (cause instanceof IOException) {
                return "网络连接失败，请检查网络";
            }
            // A cause with no further cause, or one pointing to itself, ends the walk with its own
            // message, so the innermost exception gives the text.
            if (cause.getCause() == null || cause.getCause() == cause) {
                return messageOf(cause);
            }
        }
        // Reached only for a null throwable, which yields the empty string.
        return messageOf(throwable);
    }

    public static String messageOf(Throwable throwable) {
        if (throwable == null) {
            return "";
        }
        String message = throwable.getMessage();
        // Falls back to the exception's simple class name when the message is null or empty.
        return message == null || message.isEmpty() ? throwable.getClass().getSimpleName() : message;
    }

    /** Keeps the id, membership and invite code of the user a login or register returned. */
    public static void saveUser(Context context, JSONObject user) {
        // Mode 0 is Context.MODE_PRIVATE.
        SharedPreferences.Editor editor = context.getSharedPreferences("elveren_preferences", 0).edit();
        putAccount(editor, user);
        editor.apply();
    }

    /** Keeps what GET /api/me returned: the account as saveUser does, plus invite and price data. */
    public static void storeProfile(Context context, JSONObject me) {
        SharedPreferences.Editor editor = context.getSharedPreferences("elveren_preferences", 0).edit();
        putAccount(editor, me);
        // Each key is written only when the response has it, so a partial response leaves earlier
        // stored values in place.
        if (me.has("inviteLink")) {
            editor.putString("invite_link", me.optString("inviteLink"));
        }
        if (me.has("inviteCount")) {
            editor.putInt("invite_count", me.optInt("inviteCount", 0));
        }
        if (me.has("inviteRewardDays")) {
            // If the value is present but not numeric, optInt falls back to 3 here and to 0 for
            // the invite count.
            editor.putInt("invite_reward_days", me.optInt("inviteRewardDays", 3));
        }
        if (me.has("monthlyPriceYuan")) {
            editor.putString("monthly_price_yuan", me.optString("monthlyPriceYuan"));
        }
        if (me.has("basePriceYuan")) {
            editor.putString("base_price_yuan", me.optString("basePriceYuan"));
        }
        if (me.has("inviteDiscountYuan")) {
            editor.putString("invite_discount_yuan", me.optString("inviteDiscountYuan"));
        }
        editor.apply();
    }

    /**
     * Hands the new version's APK to the system download manager (only http(s) links are taken);
     * tapping its notification when done installs it.
     */
    public static void downloadUpdate(Context context, UpdateInfo info) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(info.downloadUrl));
        request.setTitle("微信关键词提醒 " + info.versionName);
        request.setDescription("正在下载新版本");
        request.setMimeType("application/vnd.android.package-archive");
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // The file name carries the version code; for example, code 42 is saved as elveren-42.apk
        // in the app's external Downloads folder.
        request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, "elveren-" + info.versionCode + ".apk");
        context.getSystemService(DownloadManager.class).enqueue(request);
    }

    private static void putAccount(SharedPreferences.Editor editor, JSONObject user) {
        if (user.has("id")) {
            editor.putString("user_id", user.optString("id"));
        }
        if (user.has("inviteCode")) {
            editor.putString("invite_code", user.optString("inviteCode"));
        }
        // Membership keys are written only when a membership object exists; the plan defaults to
        // trial and both limits to 0.
        JSONObject membership = user.optJSONObject("membership");
        if (membership != null) {
            editor.putString("member_plan", membership.optString("plan", "trial"));
            // An absent expiresAt is stored as the empty string.
            editor.putString("member_expires_at", membership.optString("expiresAt"));
            editor.putInt("member_max_keywords", membership.optInt("maxKeywords", 0));
            editor.putInt("member_max_groups", membership.optInt("maxGroups", 0));
        }
    }
}
