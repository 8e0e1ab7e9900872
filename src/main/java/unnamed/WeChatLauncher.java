package unnamed;

import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.elveren.alert.WeChatAccessibilityService;
import com.elveren.alert.WeChatNotificationListener;

import java.util.LinkedHashMap;

public abstract class WeChatLauncher {

    private static final String LOG_TAG = "ElverenChatLaunch";

    public static final LinkedHashMap WECHAT_CHAT_INTENTS = new LinkedHashMap();

    public static final LinkedHashMap WECHAT_GROUP_INTENTS = new LinkedHashMap();

    /**
     * Opening is refused for a null context, an off screen or a locked keyguard; a state that
     * cannot be read does not block it.
     */
    public static boolean canOpenWeChat(Context context) {
        if (context == null) {
            return false;
        }
        boolean screenInteractive = true;
        try {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (powerManager != null) {
                screenInteractive = powerManager.isInteractive();
            }
        } catch (Throwable throwable) {
            Log.w(LOG_TAG, "cannot read screen state", throwable);
        }
        if (!screenInteractive) {
            Log.i(LOG_TAG, "blocked WeChat open: screen is off");
            return false;
        }
        try {
            KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
            if (keyguardManager != null && keyguardManager.isKeyguardLocked()) {
                Log.i(LOG_TAG, "blocked WeChat open: keyguard locked");
                return false;
            }
        } catch (Throwable throwable) {
            Log.w(LOG_TAG, "cannot read keyguard state", throwable);
        }
        return true;
    }

    /**
     * Tries, in order: cached intent by chatKey, cached intent by groupName, an accessibility
     * click on the group's row, then a plain launch.
     */
    public static void openWeChatChat(Context context, String chatKey, String groupName) {
        if (!canOpenWeChat(context)) {
            return;
        }

        WeChatNotificationListener.registerActiveIntents();
        PendingIntent matched = null;

        if (!TextUtils.isEmpty(chatKey)) {
            synchronized (WECHAT_CHAT_INTENTS) {
                matched = (PendingIntent) WECHAT_CHAT_INTENTS.get(chatKey);
            }
        }
        if (matched == null) {
            if (!TextUtils.isEmpty(groupName)) {
                synchronized (WECHAT_GROUP_INTENTS) {
                    matched = (PendingIntent) WECHAT_GROUP_INTENTS.get(groupName);
                }
            }
        }
        if (matched != null) {
            try {
                // If the cached intent can no longer be sent, falls through to the next way.
                matched.send();
                Log.i(LOG_TAG, "open matched WeChat chat by notification intent");
                return;
            } catch (Throwable throwable) {
                Log.w(LOG_TAG, "matched WeChat chat intent unavailable", throwable);
            }
        }

        if (!TextUtils.isEmpty(groupName)) {
            String target = groupName.trim();
            if (!target.isEmpty()) {
                WeChatAccessibilityService service = WeChatAccessibilityService.instance;
                if (WeChatAccessibilityService.connected && service != null) {
                    // Checked again right before launching, as the screen or lock state may have
                    // changed.
                    if (canOpenWeChat(context)) {
                        launchWeChat(context);
                        // Uptime clock, so the 8-second window is unaffected by wall-clock
                        // changes.
                        long deadline = SystemClock.uptimeMillis() + 8000L;
                        try {
                            WeChatAccessibilityService.executor.execute(new ChatRowClicker(service, target, deadline));
                        } catch (Throwable e) {
                            Log.w("ElverenNotify", "cannot schedule a11y click", e);
                            launchWeChat(context);
                            return;
                        }
                        Log.i("ElverenNotify", "a11y open scheduled group=".concat(target));
                        return;
                    }
                } else {
                    Log.i("ElverenNotify", "a11y open skipped: accessibility service is not connected");
                }
            }
        }

        launchWeChat(context);
    }

    /**
     * Explicit launcher activity first, then the package's launch intent, then a toast asking the
     * user to open it by hand.
     */
    public static void launchWeChat(Context context) {
        if (!canOpenWeChat(context)) {
            return;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setComponent(new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI"));
            // Needed to start an activity from a non-Activity context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            Log.i(LOG_TAG, "open WeChat by explicit component");
            return;
        } catch (Throwable throwable) {
            Log.w(LOG_TAG, "explicit WeChat component failed", throwable);
        }
        try {
            Intent intent = context.getPackageManager().getLaunchIntentForPackage("com.tencent.mm");
            if (intent == null) {
                Toast.makeText(context, "未能打开微信，请手动打开", Toast.LENGTH_SHORT).show();
                return;
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            Log.i(LOG_TAG, "fallback launch WeChat");
        } catch (Throwable throwable) {
            Log.w(LOG_TAG, "launch WeChat failed", throwable);
            try {
                // Showing the toast can fail too; nothing more is tried.
                Toast.makeText(context, "未能打开微信，请手动打开", Toast.LENGTH_SHORT).show();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Keeps at most 100 entries per map; the same intent is stored under both keys.
     */
    public static void cacheChatIntent(String chatKey, String groupName, PendingIntent intent) {
        if (TextUtils.isEmpty(chatKey) || intent == null) {
            return;
        }
        synchronized (WECHAT_CHAT_INTENTS) {
            // Removing first moves a re-cached key to the end, so eviction drops the least
            // recently cached.
            WECHAT_CHAT_INTENTS.remove(chatKey);
            WECHAT_CHAT_INTENTS.put(chatKey, intent);
            // evict the oldest entries beyond 100
            while (WECHAT_CHAT_INTENTS.size() > 100) {
                WECHAT_CHAT_INTENTS.remove(WECHAT_CHAT_INTENTS.keySet().iterator().next());
            }
        }
        if (!TextUtils.isEmpty(groupName)) {
            synchronized (WECHAT_GROUP_INTENTS) {
                WECHAT_GROUP_INTENTS.remove(groupName);
                WECHAT_GROUP_INTENTS.put(groupName, intent);
                // Oldest-first eviction, as for the chat map.
                while (WECHAT_GROUP_INTENTS.size() > 100) {
                    WECHAT_GROUP_INTENTS.remove(WECHAT_GROUP_INTENTS.keySet().iterator().next());
                }
            }
        }
    }
}
