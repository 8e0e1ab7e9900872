package com.elveren.alert;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.service.notification.NotificationListenerService;
import android.util.Log;

import unnamed.ChatRowClicker;
import unnamed.MainHandler;
import unnamed.ListenerRepairTask;
import unnamed.ScreenStateReceiver;
import unnamed.ServiceCompat;

/**
 * Foreground service that holds the process up while keep-alive is on and keeps the notification
 * listener bound.
 */
public final class KeepAliveService extends Service {
    private static final String CHANNEL_ID = "keep_alive_v1";
    private static final int NOTIFICATION_ID = 1001;
    /**
     * A full rebind round starts at most once per 60 s.
     */
    private static final long REBIND_MIN_INTERVAL_MS = 60_000L;
    private static final long LISTENER_CHECK_INTERVAL_MS = 120_000L;
    /**
     * Number of consecutive unresponsive checks before the component is disabled to force a
     * rebind.
     */
    private static final int MAX_REBIND_FAILURES = 2;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public long lastRebindTime = 0L;
    public ListenerRepairTask periodicCheck;
    public Notification foregroundNotification;
    public PowerManager.WakeLock wakeLock;
    public AudioTrack silencePlayer;
    public int rebindFailures = 0;
    public boolean rebindForced = false;
    public ScreenStateReceiver screenReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        NotificationManager manager = getSystemService(NotificationManager.class);
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                "后台监听服务",
                NotificationManager.IMPORTANCE_LOW
        );
        channel.setDescription("保持微信关键词监听在后台运行");
        channel.setShowBadge(false);
        channel.setSound(null, null);
        channel.enableVibration(false);
        manager.createNotificationChannel(channel);
        screenReceiver = new ScreenStateReceiver(this);
        IntentFilter screenFilter = new IntentFilter();
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
        screenFilter.addAction(Intent.ACTION_SCREEN_ON);
        screenFilter.addAction(Intent.ACTION_USER_PRESENT);
        registerReceiver(screenReceiver, screenFilter);
        Log.i("ElverenKeepAlive", "keep-alive service created");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        SharedPreferences prefs = getSharedPreferences("elveren_preferences", MODE_PRIVATE);
        if (!prefs.getBoolean("keep_alive", true)) {
            // Stopping with this startId only succeeds if no newer start is pending.
            stopSelfResult(startId);
            return START_NOT_STICKY;
        }

        // lastRebindTime starts at 0, so the first start with an inactive listener always runs a
        // round.
        if (!WeChatNotificationListener.isListenerActive()
                && System.currentTimeMillis() - lastRebindTime > REBIND_MIN_INTERVAL_MS) {
            lastRebindTime = System.currentTimeMillis();
            // Clears every queued callback, including the periodic check. periodicCheck is nulled
            // so the block below posts that check again.
            handler.removeCallbacksAndMessages(null);
            periodicCheck = null;
            ComponentName component = new ComponentName(this, WeChatNotificationListener.class);
            enableListener(component);
            NotificationListenerService.requestRebind(component);
            // Follow-ups run at 1, 5, 15, 30, 60 and 120 s after the rebind request.
            long[] delays = {1_000L, 5_000L, 15_000L, 30_000L, 60_000L, 120_000L};
            for (long delay : delays) {
                handler.postDelayed(new ChatRowClicker(this, component, delay), delay);
            }
            handler.postDelayed(new ListenerRepairTask(this, component, 0), 3_000L);
        }
        // Only one periodic check is queued at a time, posted 120 s out.
        if (periodicCheck == null) {
            handler.removeCallbacks(periodicCheck);
            ComponentName component = new ComponentName(this, WeChatNotificationListener.class);
            periodicCheck = new ListenerRepairTask(this, component, 1);
            handler.postDelayed(periodicCheck, LISTENER_CHECK_INTERVAL_MS);
        }

        // Built once and reused on later starts.
        if (foregroundNotification == null) {
            Intent openApp = new Intent(this, MainActivity.class);
            openApp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            int pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, openApp, pendingFlags);
            foregroundNotification = new Notification.Builder(this, CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_stat_alert)
                    .setContentTitle("正在监控微信消息，请勿清理")
                    .setContentText("前台 / 后台持续运行")
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setOngoing(true)
                    .setOnlyAlertOnce(true)
                    .setShowWhen(false)
                    .setContentIntent(pendingIntent)
                    .build();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ServiceCompat.startForegroundCompat(this, foregroundNotification);
        } else {
            startForeground(NOTIFICATION_ID, foregroundNotification);
        }
        // If the screen state cannot be read, it counts as on, which releases the wake lock and
        // silence player.
        boolean screenOn = true;
        try {
            PowerManager powerManager = getSystemService(PowerManager.class);
            if (powerManager != null) {
                screenOn = powerManager.isInteractive();
            }
        } catch (Throwable ignored) {
        }
        setKeepAliveActive(!screenOn);
        MainHandler.start(this);
        // INTERVAL_FIFTEEN_MINUTES / 3 = 300000 ms, the same as the receiver's own re-arm delay.
        KeepAliveReceiver.scheduleAlarm(this, AlarmManager.INTERVAL_FIFTEEN_MINUTES / 3, false);
        KeepAliveJobScheduler.scheduleJob(this);
        // If the process is killed, the system restarts the service and redelivers the last
        // intent.
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        SharedPreferences prefs = getSharedPreferences("elveren_preferences", MODE_PRIVATE);
        if (prefs.getBoolean("keep_alive", true)) {
            // Forced because alarmScheduled may still be true from an alarm armed earlier in this
            // process.
            KeepAliveReceiver.scheduleAlarm(this, 2_000L, true);
        }
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        if (screenReceiver != null) {
            try {
                // Unregistering a receiver that is not registered throws IllegalArgumentException.
                unregisterReceiver(screenReceiver);
            } catch (IllegalArgumentException ignored) {
            }
            screenReceiver = null;
        }
        MainHandler.stop();
        SharedPreferences prefs = getSharedPreferences("elveren_preferences", MODE_PRIVATE);
        if (prefs.getBoolean("keep_alive", true)) {
            // Same forced 2 s re-arm as onTaskRemoved, so the tick restarts the service soon after
            // it is destroyed.
            KeepAliveReceiver.scheduleAlarm(this, 2_000L, true);
        }
        // Drops queued rebind tasks so none of them run against the destroyed service.
        handler.removeCallbacksAndMessages(null);
        periodicCheck = null;
        rebindForced = false;
        rebindFailures = 0;
        if (silencePlayer != null) {
            try {
                silencePlayer.stop();
            } catch (Throwable ignored) {
            }
            try {
                silencePlayer.release();
            } catch (Throwable ignored) {
            }
            silencePlayer = null;
        }
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        wakeLock = null;
        foregroundNotification = null;
        stopForeground(STOP_FOREGROUND_REMOVE);
        Log.i("ElverenKeepAlive", "keep-alive service stopped");
        super.onDestroy();
    }

    /**
     * true (screen off) holds a partial wake lock and the silence loop; false releases both.
     * Repeated calls with the same value keep one lock and at most one player.
     */
    public final void setKeepAliveActive(boolean active) {
        if (active) {
            if (wakeLock == null || !wakeLock.isHeld()) {
                PowerManager powerManager = getSystemService(PowerManager.class);
                if (powerManager != null) {
                    if (wakeLock == null) {
                        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "elveren:keep-alive");
                        // Not reference-counted, so one release() drops the lock however many
                        // times acquire() ran.
                        wakeLock.setReferenceCounted(false);
                    }
                    // No timeout: the lock is held until setKeepAliveActive(false) or onDestroy.
                    wakeLock.acquire();
                }
            }
            // Loop a silent buffer to keep the process running while the screen is off.
            if (silencePlayer == null) {
                try {
                    // At 8000 Hz, 16-bit mono, 8000 * 2 = 16000 bytes is one second. A new byte
                    // array is all zeros, which plays as silence.
                    int sampleRate = 8000;
                    byte[] samples = new byte[sampleRate * 2];
                    AudioTrack track = new AudioTrack.Builder()
                            .setAudioAttributes(new AudioAttributes.Builder()
                                    .setUsage(AudioAttributes.USAGE_MEDIA)
                                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                    .build())
                            .setAudioFormat(new AudioFormat.Builder()
                                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                                    .setSampleRate(sampleRate)
                                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                                    .build())
                            .setBufferSizeInBytes(samples.length)
                            .setTransferMode(AudioTrack.MODE_STATIC)
                            .build();
                    track.write(samples, 0, samples.length);
                    // Loop points are in frames: 0..8000 covers the whole second, and -1 loops
                    // without end.
                    track.setLoopPoints(0, sampleRate, -1);
                    track.play();
                    silencePlayer = track;
                } catch (Throwable t) {
                    Log.w("ElverenKeepAlive", "cannot start silence player", t);
                    // On failure the player stays null, so the next active call tries again.
                    silencePlayer = null;
                }
            }
        } else {
            if (silencePlayer != null) {
                try {
                    silencePlayer.stop();
                } catch (Throwable ignored) {
                }
                try {
                    silencePlayer.release();
                } catch (Throwable ignored) {
                }
                silencePlayer = null;
            }
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
    }

    public static void checkListenerResponsive(KeepAliveService service, ComponentName component) {
        // Once a forced rebind starts, checks stop; in this class only onDestroy clears the flag.
        if (service.rebindForced) return;
        NotificationManager mgr = service.getSystemService(NotificationManager.class);
        // No manager, no granted access, or an active listener all count as healthy and reset the
        // failure count.
        if (mgr == null || !mgr.isNotificationListenerAccessGranted(component)
                || WeChatNotificationListener.isListenerActive()) {
            service.rebindFailures = 0;
            return;
        }
        service.rebindFailures++;
        Log.w("ElverenKeepAlive", "notification listener access granted but not responsive; "
                + "requesting rebind failures=" + service.rebindFailures);
        service.enableListener(component);
        NotificationListenerService.requestRebind(component);
        // After 2 consecutive failures, the component is disabled and a follow-up task is posted
        // 500 ms later.
        if (service.rebindFailures >= MAX_REBIND_FAILURES) {
            service.rebindForced = true;
            service.rebindFailures = 0;
            Log.w("ElverenKeepAlive", "forcing notification listener component rebind");
            try {
                service.getPackageManager().setComponentEnabledSetting(component,
                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                        PackageManager.DONT_KILL_APP);
            } catch (Throwable t) {
                Log.w("ElverenKeepAlive", "cannot disable notification listener component for repair", t);
            }
            service.handler.postDelayed(new ListenerRepairTask(service, component, 2), 500L);
        }
    }

    public final void enableListener(ComponentName component) {
        try {
            // DONT_KILL_APP keeps this process running while the component state changes.
            getPackageManager().setComponentEnabledSetting(
                    component,
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP
            );
        } catch (Throwable t) {
            Log.w("ElverenKeepAlive", "cannot enable notification listener component", t);
        }
    }
}
