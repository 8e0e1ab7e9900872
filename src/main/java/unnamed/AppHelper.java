/*
 * Static helpers shared across the app: null-tolerant comparison, falling back to online speech,
 * starting or stopping keep-alive from a stored flag, keyword-match alerts, Kotlin range helpers
 * and a lateinit error. The preference methods read one private preferences file, and each missing
 * key takes the default given at its read. Because of this, switches such as keep_alive and
 * online_voice_enabled start enabled. The voice fields are volatile, so a write on one thread is
 * seen by readers on another.
 */
package unnamed;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import com.elveren.alert.KeepAliveJobScheduler;
import com.elveren.alert.KeepAliveReceiver;
import com.elveren.alert.KeepAliveService;
import com.elveren.alert.R;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import kotlin.UninitializedPropertyAccessException;
import kotlin.ranges.IntProgression;
import kotlin.ranges.IntRange;

public abstract class AppHelper {
    public static final JpegFormat lock = new JpegFormat();

    /**
     * Returns true when both are null or when a.equals(b) holds. equals is never called on a null
     * a, and a null a with a non-null b gives false.
     */
    public static boolean equalsNullable(Object a, Object b) {
        if (a == null) {
            if (b == null) {
            } else {
                return false;
            }
        } else if (!a.equals(b)) {
            return false;
        }
        return true;
    }

    /**
     * Returns only -1, 0 or 1, for example -1 for (3, 7). It does not subtract, so extreme values
     * cannot overflow.
     */
    public static int compareInts(int i, int j) {
        return i < j ? -1 : i == j ? 0 : 1;
    }

    /**
     * A null context or text returns silently. The online voice flag defaults to true, so with no
     * stored choice the text goes to OnlineTts; otherwise only a warning is logged.
     */
    public static void speakFallback(Context context, String text) {
        if (context == null || text == null) {
            return;
        }
        if (context.getSharedPreferences("elveren_preferences", Context.MODE_PRIVATE).getBoolean("online_voice_enabled", true)) {
            Log.i("ElverenVoiceChain", "local voice failed, falling back to online voice text=" + text);
            OnlineTts.getInstance().speak(context, text);
        } else {
            Log.w("ElverenVoiceChain", "local voice failed and natural online voice is disabled; skipping mechanical fallback text=" + text);
        }
    }

    /**
     * Returns true only when the error has a cause and its own message, not the cause's, contains
     * getsockname failed.
     */
    public static final boolean isGetsockNameError(AssertionError error) {
        Logger logger = LogHolder.logger;
        Throwable cause = error.getCause();
        if (cause == null) {
            return false;
        }
        String message = error.getMessage();
        return message != null && StringSearchUtils.containsText(message, "getsockname failed");
    }

    /**
     * Calls the static method by reflection, with a null receiver. An empty set comes back when
     * the class or method is absent, when the call returns null, when any element is not an int
     * array, or when anything at all is thrown.
     */
    public static Set loadEmojiConsistencySet() {
        try {
            Object invokeResult = Class.forName("android.text.EmojiConsistency").getMethod("getEmojiConsistencySet", new Class[0]).invoke(null, new Object[0]);
            if (invokeResult == null) {
                return Collections.EMPTY_SET;
            }
            Set result = (Set) invokeResult;
            for (Object element : result) {
                if (!(element instanceof int[])) {
                    return Collections.EMPTY_SET;
                }
            }
            return result;
        } catch (Throwable ignored) {
            return Collections.EMPTY_SET;
        }
    }

    public static void applyKeepAlivePreference(ContextWrapper wrapper) {
        SharedPreferences sharedPreferences = wrapper.getSharedPreferences("elveren_preferences", Context.MODE_PRIVATE);
        // keep_alive defaults to true, so keep-alive runs until the user turns it off.
        if (sharedPreferences.getBoolean("keep_alive", true)) {
            startKeepAlive(wrapper);
        } else {
            stopKeepAlive(wrapper);
        }
    }

    /**
     * Increments a stored match counter and posts the new count as a badge update; for example, a
     * stored 4 becomes 5 and BadgeUpdate(5) is posted. It then opens an overlay when the floating
     * alert is on and overlay permission is granted, and finally posts a notification. Without a
     * caller's pendingIntent, a tap opens the launcher activity named on the intent.
     */
    public static void showKeywordMatchNotification(Context context, String chatId, String chatName, List matchedKeywords, String messageText, PendingIntent pendingIntent, boolean voiceCall) {
        Context applicationContext = context.getApplicationContext();
        int matchCount = applicationContext.getSharedPreferences("elveren_preferences", Context.MODE_PRIVATE).getInt("floating_ball_match_count", 0) + 1;
        applicationContext.getSharedPreferences("elveren_preferences", Context.MODE_PRIVATE).edit().putInt("floating_ball_match_count", matchCount).apply();
        MainHandler.handler.post(new BadgeUpdate(matchCount));
        if (context.getSharedPreferences("elveren_preferences", Context.MODE_PRIVATE).getBoolean("floating_alert_enabled", true)
                && Settings.canDrawOverlays(context)) {
            Context overlayContext = context.getApplicationContext();
            DialogHelper.handler.post(new OverlayTask(overlayContext, chatId, chatName, matchedKeywords, messageText, pendingIntent, voiceCall));
        }
        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        // Makes sure the channel exists before notifying; Android keeps the user's settings when a
        // channel with the same id is created again.
        createKeywordChannel(context);
        String chatLabel = voiceCall ? "微信通话：" : "微信群：";
        String defaultChatText = voiceCall ? "微信来电，点击打开微信" : "已匹配到相关群，点击打开微信";
        Intent launchWeChatIntent = new Intent("android.intent.action.MAIN");
        launchWeChatIntent.setPackage("com.tencent.mm");
        launchWeChatIntent.setComponent(new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI"));
        launchWeChatIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent openIntent = pendingIntent;
        if (openIntent == null) {
            // The request code is the chat name's hash, and chatName must be non-null.
            openIntent = PendingIntent.getActivity(context, chatName.hashCode(), launchWeChatIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }
        // Joins all keywords with an ideographic comma and no limit, so the keywords a and b with
        // the text hi give the prefix, a、b, a newline and hi. Blank text adds no second line.
        String keywordJoin = kotlin.collections.CollectionsKt.joinToString(matchedKeywords, "\u3001", "", "", -1, "...", null);

        StringBuilder bodyBuilder = new StringBuilder();
        bodyBuilder.append("命中：").append(keywordJoin);
        if (!kotlin.text.StringsKt.isBlank(messageText)) {
            bodyBuilder.append("\n").append(messageText);
        }
        String body = bodyBuilder.toString();

        // No default sound or vibration, matching the silent channel; the notification cancels
        // itself after 3 seconds or when tapped.
        Notification notification = new Notification.Builder(context, "keyword_matches_v4")
                .setSmallIcon(R.drawable.ic_stat_alert)
                .setContentTitle(chatLabel + chatName)
                .setContentText(defaultChatText)
                .setStyle(new Notification.BigTextStyle().bigText(body))
                .setPriority(Notification.PRIORITY_HIGH)
                .setCategory(Notification.CATEGORY_MESSAGE)
                .setDefaults(0)
                .setTimeoutAfter(3000L)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setAutoCancel(true)
                .setContentIntent(openIntent)
                .build();
        // Using the chat name's hash as the id makes a new match in the same chat replace the
        // earlier notification.
        notificationManager.notify(chatName.hashCode(), notification);
    }

    public static void startKeepAlive(Context context) {
        // The alarm is scheduled first, with 300000 ms (five minutes), so it is set even when
        // starting the foreground service fails; that failure is only logged.
        KeepAliveReceiver.scheduleAlarm(context, 300000L, false);
        Object result;
        try {
            Intent serviceIntent = new Intent(context, KeepAliveService.class);
            result = context.startForegroundService(serviceIntent);
        } catch (Throwable e) {
            result = new Failure(e);
        }
        Throwable error = AbstractResult.exceptionOrNull(result);
        if (error != null) {
            Log.w("ElverenKeepAlive", "cannot start keep-alive service", error);
        }
    }

    public static void stopKeepAlive(Context context) {
        // Cancels the alarm and the scheduled job before stopping the service; a failure to stop
        // is only logged.
        KeepAliveReceiver.cancelAlarm(context);
        KeepAliveJobScheduler.cancelJob(context);
        Object result;
        try {
            Intent serviceIntent = new Intent(context, KeepAliveService.class);
            result = context.stopService(serviceIntent);
        } catch (Throwable e) {
            result = new Failure(e);
        }
        Throwable error = AbstractResult.exceptionOrNull(result);
        if (error != null) {
            Log.w("ElverenKeepAlive", "cannot stop keep-alive service", error);
        }
    }

    public static void createKeywordChannel(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // High importance allows a heads-up display, while sound and vibration are turned off
        // below.
        NotificationChannel channel = new NotificationChannel("keyword_matches_v4", "关键词命中弹窗", NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription("微信关键词命中提醒，3 秒后自动消失");
        channel.setSound(null, null);
        channel.enableVibration(false);
        channel.setShowBadge(true);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        manager.createNotificationChannel(channel);
    }

    public static volatile boolean voiceReady = true;
    /**
     * Deadline in elapsedRealtime milliseconds, set by suppressLocalVoice; its start value of 0 is
     * already past.
     */
    public static volatile long voiceBlockedUntil = 0L;

    /**
     * Runs once: the first call forces online voice on and sets the marker in the same apply, so
     * later calls leave any user choice alone.
     */
    public static void migrateVoicePreference(ContextWrapper prefsSource) {
        SharedPreferences prefs = prefsSource.getSharedPreferences("elveren_preferences", Context.MODE_PRIVATE);
        if (prefs.getBoolean("voice_online_fallback_migrated_v1", false)) {
            return;
        }
        prefs.edit().putBoolean("online_voice_enabled", true).putBoolean("voice_online_fallback_migrated_v1", true).apply();
        Log.i("ElverenVoiceChain", "migrated natural online voice preference enabled=true");
    }

    /**
     * Only extends the block. With now at 10000 and a duration of 5000 ms, the deadline becomes
     * 15000, but an existing 20000 is kept. elapsedRealtime does not jump when the wall clock
     * changes.
     */
    public static void suppressLocalVoice(long durationMs) {
        long now = SystemClock.elapsedRealtime();
        long until = now + durationMs;
        if (until > voiceBlockedUntil) {
            voiceBlockedUntil = until;
        }
        Log.i("ElverenVoiceChain", "local voice unavailable for " + durationMs + "ms, preferring online voice");
    }

    /**
     * Case-sensitive: only GET and HEAD return false, so get returns true, and a null method
     * throws.
     */
    public static final boolean requiresBody(String method) {
        if (method.equals("GET")) {
            return false;
        }
        return !method.equals("HEAD");
    }

    /**
     * Keeps the progression's direction, so a step of 2 becomes -2 on a descending progression; a
     * zero or negative step throws.
     */
    public static IntProgression withStep(IntProgression progression, int step) {
        if (step > 0) {
            int signedStep = progression.getStep() > 0 ? step : -step;
            return IntProgression.Companion.fromClosedRange(progression.getFirst(), progression.getLast(), signedStep);
        }
        throw new IllegalArgumentException("Step must be positive, was: " + step + ".");
    }

    public static IntRange until(int start, int end) {
        // Here end - 1 would overflow, so the result is empty.
        if (end <= Integer.MIN_VALUE) {
            return IntRange.Companion.getEMPTY();
        }
        // The result counts up, excluding end. For example, (2, 5) gives 2..4.
        return new IntRange(start, end - 1);
    }

    /**
     * Finds the last stack frame from this class; when there is none, lastIndex stays -1 and the
     * whole trace is kept.
     */
    public static void throwUninitialized(String propertyName) {
        Throwable error = new UninitializedPropertyAccessException("lateinit property " + propertyName + " has not been initialized");
        String className = AppHelper.class.getName();
        StackTraceElement[] stackTrace = error.getStackTrace();
        int length = stackTrace.length;
        int lastIndex = -1;
        for (int i = 0; i < length; i++) {
            if (className.equals(stackTrace[i].getClassName())) {
                lastIndex = i;
            }
        }
        // Hide this helper's own frames from the reported stack trace
        error.setStackTrace(Arrays.copyOfRange(stackTrace, lastIndex + 1, length));
        // sneakyThrow never returns; writing throw lets the compiler treat this line as the end of
        // the method.
        throw sneakyThrow(error);
    }

    // Throws any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
