package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.elveren.alert.WeChatAccessibilityService;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kotlin.UninitializedPropertyAccessException;

/**
 * Kotlin's listOf and lateinit failure, merged with the app's permission checks and the helpers
 * that open the system settings pages for them.
 */
public abstract class Checks {
    private static final String LISTENER_CLASS = "com.elveren.alert.WeChatNotificationListener";

    public static List listOf(Object... items) {
        return Collections.unmodifiableList(Arrays.asList(items));
    }

    public static void fail(String propertyName) {
        throw new UninitializedPropertyAccessException("lateinit property " + propertyName + " has not been initialized");
    }

    public static boolean isNotificationListenerEnabled(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        return manager != null && manager.isNotificationListenerAccessGranted(new ComponentName(context, LISTENER_CLASS));
    }

    public static boolean isAccessibilityEnabled(Context context) {
        String enabled = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        if (enabled == null) {
            return false;
        }
        ComponentName service = new ComponentName(context, WeChatAccessibilityService.class);
        for (String entry : enabled.split(":")) {
            if (service.equals(ComponentName.unflattenFromString(entry))) {
                return true;
            }
        }
        return false;
    }

    public static boolean isNotificationEnabled(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        return manager != null && manager.areNotificationsEnabled();
    }

    public static boolean isBatteryOptimizationIgnored(Context context) {
        PowerManager powerManager = context.getSystemService(PowerManager.class);
        return powerManager != null && powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
    }

    public static boolean isAlarmPermissionGranted(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return true;
        }
        AlarmManager alarmManager = context.getSystemService(AlarmManager.class);
        return alarmManager != null && alarmManager.canScheduleExactAlarms();
    }

    public static void openNotificationSettings(Activity activity) {
        open(activity, new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));
    }

    /** The notification-access page; throws when the system has none, so callers can fall back. */
    public static void openNotificationListenerSettings(Context context) {
        context.startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** The shortcut pages by index: 0 is notification access, any other the app's details. */
    public static void openPage(int page, Activity activity) {
        if (page == 0) {
            openNotificationSettings(activity);
        } else {
            openAppDetailsSettings(activity);
        }
    }

    /** Asks the system to let the app run in the background (no battery optimization). */
    public static void openBackgroundSettings(Activity activity) {
        open(activity, new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, packageUri(activity)));
    }

    public static void openAccessibilitySettings(Activity activity) {
        open(activity, new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
    }

    public static void openBatterySettings(Activity activity) {
        open(activity, new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
    }

    public static void openOverlaySettings(Activity activity) {
        open(activity, new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, packageUri(activity)));
    }

    public static void openAppDetailsSettings(Activity activity) {
        open(activity, new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri(activity)));
    }

    public static void openAppNotificationSettings(Activity activity) {
        open(activity, new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName()));
    }

    public static void openAlarmSettings(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            open(activity, new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, packageUri(activity)));
        } else {
            openAppDetailsSettings(activity);
        }
    }

    /**
     * Vendor autostart / background pages, tried in order; the app details page when none of them
     * exists on this phone.
     */
    public static void openAutoStartSettings(Activity activity) {
        String[][] pages = {
                {"com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"},
                {"com.hihonor.systemmanager", "com.hihonor.systemmanager.startupmgr.ui.StartupNormalAppListActivity"},
                {"com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"},
                {"com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"},
                {"com.oplus.safecenter", "com.oplus.safecenter.permission.startup.StartupAppListActivity"},
                {"com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"},
                {"com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager"},
                {"com.samsung.android.lool", "com.samsung.android.sm.ui.battery.BatteryActivity"},
                {"com.meizu.safe", "com.meizu.safe.permission.SmartBGActivity"},
        };
        for (String[] page : pages) {
            Intent intent = new Intent().setComponent(new ComponentName(page[0], page[1]));
            if (intent.resolveActivity(activity.getPackageManager()) != null) {
                try {
                    activity.startActivity(intent);
                    return;
                } catch (Throwable t) {
                    Log.w("ElverenGuide", "cannot open " + page[1], t);
                }
            }
        }
        openAppDetailsSettings(activity);
    }

    /**
     * Android 13+ greys out notification-access and accessibility switches of apps installed
     * outside a store until "allow restricted settings" is chosen on the app's details page.
     */
    public static void openPermissionHelp(Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle("开关灰色怎么办")
                .setMessage("Android 13 及以上，非应用商店安装的应用默认受限，通知读取和无障碍开关会显示为灰色。\n"
                        + "1. 打开本应用的“应用详情”页面；\n"
                        + "2. 点右上角“⋮”菜单，选择“允许受限制的设置”，验证身份；\n"
                        + "3. 回到本应用，重新开启微信通知读取和无障碍。")
                .setPositiveButton("打开应用详情", (dialog, which) -> openAppDetailsSettings(activity))
                .setNegativeButton("知道了", null)
                .show();
    }

    private static Uri packageUri(Context context) {
        return Uri.parse("package:" + context.getPackageName());
    }

    private static void open(Activity activity, Intent intent) {
        try {
            activity.startActivity(intent);
        } catch (Throwable t) {
            Log.w("ElverenGuide", "cannot open settings " + intent.getAction(), t);
            Toast.makeText(activity, "无法打开设置页面，请在系统设置中手动开启", Toast.LENGTH_LONG).show();
        }
    }
}
