package com.elveren.alert;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import java.time.Instant;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AlertRecord;
import unnamed.AppHelper;
import unnamed.CancelNotificationTask;
import unnamed.KeywordStore;
import unnamed.ListenerNotInMapPredicate;
import unnamed.ListenerTask;
import unnamed.RebindTask;
import unnamed.VoiceGate;
import unnamed.WeChatLauncher;

/**
 * Reads WeChat's notifications. Each one's content intent is cached for opening the chat; a message
 * that hits the user's keywords (and passes the exclude words, group filter and block lists) is saved
 * to the alert history and, outside the quiet hours, notified, spoken, suppressed in WeChat,
 * optionally opened, and queued for the share feed when sharing is on.
 */
public final class WeChatNotificationListener extends NotificationListenerService {
    private static final String WECHAT = "com.tencent.mm";
    // WeChat writes "[3条]" before a chat's text when several messages are waiting.
    private static final Pattern COUNT_PREFIX = Pattern.compile("^\\[\\d+条\\]\\s*");
    // In a group the text is "sender: message".
    private static final Pattern SENDER_TEXT = Pattern.compile("^([^:：\\n]{1,40})[:：]\\s?([\\s\\S]*)$");
    private static final Pattern PHONE = Pattern.compile("(?<!\\d)1[3-9]\\d{9}(?!\\d)");
    // WeChat's own banner is cancelled right away and again as it may be re-posted; the last try ends it.
    private static final long[] SUPPRESS_DELAYS_MS = {0L, 300L, 1_000L, 3_000L};

    public static volatile WeChatNotificationListener instance;

    public final Handler handler;
    public final ListenerTask pendingTask = new ListenerTask(this);
    /** Matches waiting to be uploaded for the share feed. */
    public final ConcurrentLinkedQueue<JSONObject> pendingShares = new ConcurrentLinkedQueue<>();
    public final ConcurrentHashMap<String, Long> suppressedSequences = new ConcurrentHashMap<>();
    /** When each notification key was last suppressed; sequences without an entry are dropped. */
    public final ConcurrentHashMap<String, Long> suppressedTimes = new ConcurrentHashMap<>();
    private final AtomicLong sequence = new AtomicLong();
    private final ConcurrentHashMap<String, String> lastTexts = new ConcurrentHashMap<>();
    private volatile boolean connected;

    public WeChatNotificationListener() {
        HandlerThread thread = new HandlerThread("wechat-listener");
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    public static boolean isListenerActive() {
        WeChatNotificationListener listener = instance;
        return listener != null && listener.connected;
    }

    /** Bound and connected, so the share task can run. */
    public boolean isReady() {
        return connected;
    }

    /** Asks the system to bind the listener again; the task is posted once it connects. */
    public void prepare() {
        handler.post(new RebindTask(new ComponentName(this, WeChatNotificationListener.class), 1));
    }

    /** Caches the content intents of WeChat's notifications still showing. */
    public static void registerActiveIntents() {
        WeChatNotificationListener listener = instance;
        if (listener == null || !listener.connected) {
            return;
        }
        StatusBarNotification[] active;
        try {
            active = listener.getActiveNotifications();
        } catch (RuntimeException e) {
            Log.w("ElverenNotify", "cannot read active notifications", e);
            return;
        }
        for (StatusBarNotification sbn : active == null ? new StatusBarNotification[0] : active) {
            if (WECHAT.equals(sbn.getPackageName())) {
                CharSequence title = sbn.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE);
                WeChatLauncher.cacheChatIntent(sbn.getKey(), title == null ? null : title.toString(), sbn.getNotification().contentIntent);
            }
        }
    }

    @Override
    public void onListenerConnected() {
        instance = this;
        connected = true;
        VoiceGate.start(this);
        registerActiveIntents();
        handler.post(pendingTask);
    }

    @Override
    public void onListenerDisconnected() {
        connected = false;
        VoiceGate.stop();
        handler.postDelayed(new RebindTask(new ComponentName(this, WeChatNotificationListener.class), 0), 1_000L);
    }

    @Override
    public void onDestroy() {
        connected = false;
        if (instance == this) {
            instance = null;
        }
        handler.getLooper().quitSafely();
        super.onDestroy();
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        if (sbn == null || !WECHAT.equals(sbn.getPackageName())) {
            return;
        }
        instance = this;
        Notification notification = sbn.getNotification();
        Bundle extras = notification.extras;
        CharSequence titleText = extras.getCharSequence(Notification.EXTRA_TITLE);
        CharSequence bodyText = extras.getCharSequence(Notification.EXTRA_TEXT);
        String title = titleText == null ? "" : titleText.toString().trim();
        String text = bodyText == null ? "" : COUNT_PREFIX.matcher(bodyText.toString().trim()).replaceFirst("");
        WeChatLauncher.cacheChatIntent(sbn.getKey(), title, notification.contentIntent);
        if (title.isEmpty() || text.isEmpty() || (notification.flags & Notification.FLAG_GROUP_SUMMARY) != 0) {
            return;
        }
        // WeChat re-posts a chat's notification unchanged (e.g. when it is updated); one text counts once.
        if (text.equals(lastTexts.put(sbn.getKey(), text))) {
            return;
        }
        String sender = title;
        String message = text;
        Matcher m = SENDER_TEXT.matcher(text);
        if (m.matches() && !m.group(2).trim().isEmpty()) {
            sender = m.group(1).trim();
            message = m.group(2).trim();
        }
        onWeChatMessage(sbn, title, sender, message, Notification.CATEGORY_CALL.equals(notification.category));
    }

    private void onWeChatMessage(StatusBarNotification sbn, String group, String sender, String message, boolean voiceCall) {
        SharedPreferences prefs = getSharedPreferences("elveren_preferences", MODE_PRIVATE);
        List<String> groupFilter = KeywordStore.loadList(this, "group_filter");
        // A membership limit (member_max_groups above 0) keeps only that many monitored groups, as for the keywords.
        int maxGroups = prefs.getInt("member_max_groups", 0);
        if (maxGroups > 0 && groupFilter.size() > maxGroups) {
            groupFilter = groupFilter.subList(0, maxGroups);
        }
        if ((!groupFilter.isEmpty() && containsAny(group, groupFilter).isEmpty())
                || !containsAny(group, KeywordStore.loadList(this, "blocked_groups")).isEmpty()
                || !containsAny(sender, KeywordStore.loadList(this, "blocked_senders")).isEmpty()
                || !containsAny(message, KeywordStore.loadList(this, "exclude_keywords")).isEmpty()) {
            return;
        }
        List<String> matched = containsAny(message, KeywordStore.loadKeywords(this));
        if (matched.isEmpty()) {
            return;
        }
        Matcher phone = PHONE.matcher(message);
        String senderPhone = phone.find() ? phone.group() : "";
        String recordId = UUID.randomUUID().toString();
        KeywordStore.addAlert(this, new AlertRecord(recordId, group, message, matched, Instant.now(), false, false, sender, senderPhone));
        PendingIntent chatIntent = sbn.getNotification().contentIntent;
        WeChatLauncher.cacheChatIntent(recordId, group, chatIntent);
        Log.i("ElverenNotify", "keyword hit group=" + group + " keywords=" + matched);
        if (prefs.getBoolean("share_enabled", false)) {
            try {
                pendingShares.add(new JSONObject().put("groupName", group).put("content", message).put("senderName", sender)
                        .put("senderPhone", senderPhone).put("matchedKeywords", new JSONArray(matched)));
                handler.post(pendingTask);
            } catch (JSONException e) {
                Log.w("ElverenNotify", "cannot queue shared message", e);
            }
        }
        if (inQuietHours(prefs)) {
            return;
        }
        AppHelper.showKeywordMatchNotification(this, recordId, group, matched, message, chatIntent, voiceCall);
        if (prefs.getBoolean("voice_enabled", true)) {
            VoiceGate.enqueue(this, speechText(prefs.getString("speak_template", "{内容}"), group, matched, message));
        }
        suppress(sbn.getKey());
        if (prefs.getBoolean("auto_open", false)) {
            WeChatLauncher.openWeChatChat(this, recordId, group);
        }
    }

    /** The words of the list that the text contains. */
    private static List<String> containsAny(String text, List<String> words) {
        List<String> hits = new ArrayList<>();
        for (String word : words) {
            if (text.contains(word) && !hits.contains(word)) {
                hits.add(word);
            }
        }
        return hits;
    }

    /** Inside the saved quiet hours (start and end "HH:mm"; a range past midnight wraps). None until saved. */
    static boolean inQuietHours(SharedPreferences prefs) {
        String start = prefs.getString("quiet_start", null);
        String end = prefs.getString("quiet_end", null);
        if (start == null || end == null) {
            return false;
        }
        try {
            LocalTime from = LocalTime.parse(start);
            LocalTime to = LocalTime.parse(end);
            LocalTime now = LocalTime.now();
            return from.isBefore(to) ? !now.isBefore(from) && now.isBefore(to) : from.isAfter(to) && (!now.isBefore(from) || now.isBefore(to));
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** The speak template with {群名}, {关键词} and {内容} filled in; without {内容} the message is appended. */
    static String speechText(String template, String group, List<String> keywords, String message) {
        String filled = (template == null || template.trim().isEmpty() ? "{内容}" : template)
                .replace("{群名}", group).replace("{关键词}", String.join("、", keywords));
        return filled.contains("{内容}") ? filled.replace("{内容}", message) : filled + "，" + message;
    }

    /** Cancels WeChat's banner for this key now and a few times after, as WeChat may post it again. */
    private void suppress(String key) {
        long now = System.currentTimeMillis();
        suppressedTimes.put(key, now);
        suppressedTimes.values().removeIf(time -> now - time > 600_000L);
        suppressedSequences.keySet().removeIf(new ListenerNotInMapPredicate(this));
        long token = sequence.incrementAndGet();
        suppressedSequences.put(key, token);
        for (int i = 0; i < SUPPRESS_DELAYS_MS.length; i++) {
            long delay = SUPPRESS_DELAYS_MS[i];
            handler.postDelayed(new CancelNotificationTask(this, key, token, delay, i == SUPPRESS_DELAYS_MS.length - 1), delay);
        }
    }
}
