package com.elveren.alert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;

import keystore.FakeAndroidKeyStore;
import server.ReplacementServer;
import unnamed.AlertRecord;
import unnamed.DialogHelper;
import unnamed.ElverenApiClient;
import unnamed.KeywordStore;
import unnamed.VoiceGate;

/** WeChat notifications, posted here as WeChat would, through the listener's keyword pipeline. */
@RunWith(RobolectricTestRunner.class)
public class WeChatNotificationListenerTest {
    private Application context;
    private SharedPreferences prefs;
    private ServiceController<WeChatNotificationListener> controller;
    private WeChatNotificationListener listener;
    private int nextId;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        prefs = context.getSharedPreferences("elveren_preferences", 0);
        // No online prefetch: the speech under test is the queued text.
        prefs.edit().putString("keywords", "装货，冷链").putBoolean("online_voice_enabled", false).apply();
        VoiceGate.queue.clear();
        controller = Robolectric.buildService(WeChatNotificationListener.class).create();
        listener = controller.get();
    }

    @After
    public void tearDown() {
        DialogHelper.dismiss();
        controller.destroy();
    }

    private StatusBarNotification post(String title, String text) {
        Notification notification = new Notification.Builder(context, "wechat").setContentTitle(title).setContentText(text).build();
        StatusBarNotification sbn = new StatusBarNotification("com.tencent.mm", "com.tencent.mm", ++nextId, null,
                Process.myUid(), 0, notification, Process.myUserHandle(), null, System.currentTimeMillis());
        shadowOf(listener).addActiveNotification(sbn);
        listener.onNotificationPosted(sbn);
        shadowOf(Looper.getMainLooper()).idle();
        return sbn;
    }

    private List<Notification> alertsShown() {
        return shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    @Test
    public void groupMessageWithKeywordBecomesAlert() {
        ShadowSettings.setCanDrawOverlays(true);
        post("物流一群", "[2条]张三: 明天冷链装货 13812345678");

        List<AlertRecord> records = KeywordStore.loadAlerts(context);
        assertEquals(1, records.size());
        AlertRecord record = records.get(0);
        assertEquals("物流一群", record.groupName);
        assertEquals("张三", record.senderName);
        assertEquals("13812345678", record.senderPhone);
        assertEquals(Arrays.asList("装货", "冷链"), record.matchedKeywords);
        Notification shown = alertsShown().get(0);
        assertEquals("微信群：物流一群", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(1, prefs.getInt("floating_ball_match_count", 0));
        assertNotNull("popup over other apps", DialogHelper.overlayView);
        assertEquals("明天冷链装货 13812345678", VoiceGate.queue.peekLast());
        // WeChat's own banner for the chat is cancelled.
        shadowOf(listener.handler.getLooper()).idle();
        assertEquals(0, listener.getActiveNotifications().length);
    }

    @Test
    public void rulesHoldBackTheirParts() {
        prefs.edit().putString("exclude_keywords", "已满").putString("blocked_groups", "广告").apply();
        post("物流一群", "李四: 冷链已满");
        post("广告群", "王五: 冷链招商");
        assertEquals("exclude keyword and blocked group: no record", 0, KeywordStore.loadAlerts(context).size());

        prefs.edit().putString("speak_template", "{群名}有{关键词}").apply();
        post("物流一群", "赵六: 冷链");
        assertEquals("template without {内容} gets the message appended", "物流一群有冷链，冷链", VoiceGate.queue.peekLast());

        DateTimeFormatter hhmm = DateTimeFormatter.ofPattern("HH:mm");
        LocalTime now = LocalTime.now();
        prefs.edit().putString("quiet_start", now.minusHours(1).format(hhmm)).putString("quiet_end", now.plusHours(1).format(hhmm)).apply();
        VoiceGate.queue.clear();
        post("物流二群", "钱七: 装货");
        assertEquals("quiet hours still record", 2, KeywordStore.loadAlerts(context).size());
        assertEquals("but neither notify", 1, alertsShown().size());
        assertTrue("nor speak", VoiceGate.queue.isEmpty());
    }

    @Test
    public void matchIsUploadedForTheShareFeedWhenSharingIsOn() throws Exception {
        FakeAndroidKeyStore.install();
        ReplacementServer server = ReplacementServer.start().useAsAppServer();
        try {
            ElverenApiClient client = new ElverenApiClient(context);
            client.authenticate("/api/auth/register", "13812345678", "secret1", "Android", "");
            client.requestAuthed("PUT", "/api/me/share", new JSONObject().put("enabled", true));
            post("物流一群", "张三: 冷链到货");
            prefs.edit().putBoolean("share_enabled", true).apply();
            post("物流二群", "李四: 冷链装货");
            shadowOf(listener.handler.getLooper()).idle();

            assertEquals("only the match made while sharing is on", 1, server.mainScreen.shared.size());
            JSONObject shared = server.mainScreen.shared.get(0);
            assertEquals("物流二群", shared.getString("groupName"));
            assertEquals("冷链装货", shared.getString("content"));
            assertEquals("李四", shared.getString("senderName"));
        } finally {
            server.shutdown();
        }
    }
}
