package com.elveren.alert;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import unnamed.AppHelper;

/**
 * Alarm-driven tick that re-arms itself every five minutes and restarts the service. It also
 * reacts to boot and app update.
 */
public final class KeepAliveReceiver extends BroadcastReceiver {
    private static final String ACTION_KEEP_ALIVE_TICK = "com.elveren.alert.KEEP_ALIVE_TICK";
    private static final int REQUEST_CODE = 2001;
    /**
     * Process-local: it reads false again after the process dies, so the next non-forced call
     * re-arms the alarm.
     */
    public static volatile boolean alarmScheduled;

    /**
     * A non-forced call does nothing while an alarm is believed pending; force re-arms it even
     * then.
     */
    public static void scheduleAlarm(Context context, long delayMillis, boolean force) {
        if (!force && alarmScheduled) return;
        AlarmManager alarmManager = context.getSystemService(AlarmManager.class);
        if (alarmManager == null) return;
        Intent intent = new Intent(context, KeepAliveReceiver.class).setAction(ACTION_KEEP_ALIVE_TICK);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context,
                REQUEST_CODE,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        // Uses the same component, action and request code as cancelAlarm, so both methods match
        // the one pending alarm.
        alarmManager.cancel(pendingIntent);
        alarmScheduled = true;
        // Exact alarms need the permission granted on Android 12+. Otherwise an inexact alarm that
        // still fires in idle is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && alarmManager.canScheduleExactAlarms()) {
            alarmManager.setExactAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis() + delayMillis,
                    pendingIntent
            );
        } else {
            alarmManager.setAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis() + delayMillis,
                    pendingIntent
            );
        }
    }

    public static void cancelAlarm(Context context) {
        alarmScheduled = false;
        AlarmManager alarmManager = context.getSystemService(AlarmManager.class);
        if (alarmManager == null) return;
        Intent intent = new Intent(context, KeepAliveReceiver.class).setAction(ACTION_KEEP_ALIVE_TICK);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context,
                REQUEST_CODE,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        alarmManager.cancel(pendingIntent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent == null ? null : intent.getAction();
        SharedPreferences prefs = context.getSharedPreferences("elveren_preferences", Context.MODE_PRIVATE);
        // With keep-alive off, every broadcast, boot included, only cancels the alarm.
        if (!prefs.getBoolean("keep_alive", true)) {
            cancelAlarm(context);
            return;
        }

        if (ACTION_KEEP_ALIVE_TICK.equals(action)) {
            // The pending alarm has just fired, so the flag is cleared to let the non-forced call
            // below re-arm it.
            alarmScheduled = false;
        }
        if (ACTION_KEEP_ALIVE_TICK.equals(action)
                || Intent.ACTION_BOOT_COMPLETED.equals(action)
                || Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
            // 5 * 60 * 1000 = 300000 ms.
            scheduleAlarm(context, 5 * 60 * 1000L, false);
            KeepAliveJobScheduler.scheduleJob(context);
            AppHelper.startKeepAlive(context);
        }
    }
}
