/*
 * Robolectric tests of the keep-alive chain, driving real instances and reading results from
 * shadows and preferences. KeepAliveReceiver reads the "keep_alive" preference at boot and then
 * starts KeepAliveService, sets an alarm and schedules a job. The service goes foreground, asks
 * for a listener rebind and shows a floating ball whose text MainHandler updates on the main
 * looper. Two static pieces of state outlive a single test, KeepAliveReceiver.alarmScheduled and
 * MainHandler's ball view, so setUp and tearDown reset them around every test.
 */
package com.elveren.alert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationListenerService;
import org.robolectric.shadows.ShadowSettings;

import unnamed.BadgeUpdate;
import unnamed.MainHandler;
import unnamed.ListenerRepairTask;

@RunWith(RobolectricTestRunner.class)
public class KeepAliveTest {
    private Application context;
    /**
     * This is the same preference file the code under test reads; values are written with apply()
     * before each call so the receiver or service sees them.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        prefs = context.getSharedPreferences("elveren_preferences", 0);
        // The flag is static and so survives from one test to the next; clearing it makes each
        // test start as if no alarm had been scheduled yet.
        KeepAliveReceiver.alarmScheduled = false;
    }

    @After
    public void tearDown() {
        // The ball view is held statically by MainHandler; removing it keeps a view left by one
        // test out of the next one's assertions.
        MainHandler.removeBall();
    }

    @Test
    public void bootStartsServiceOnlyWhenKeepAliveIsOn() {
        prefs.edit().putBoolean("keep_alive", false).apply();
        new KeepAliveReceiver().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // With keep_alive off, the boot broadcast records neither a service start nor an alarm.
        assertNull(shadowOf(context).getNextStartedService());
        assertNull(shadowOf(context.getSystemService(AlarmManager.class)).getNextScheduledAlarm());

        prefs.edit().putBoolean("keep_alive", true).apply();
        new KeepAliveReceiver().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // getNextStartedService pops the queue; the first broadcast queued nothing, so this is the
        // start caused by the second one.
        Intent started = shadowOf(context).getNextStartedService();
        assertEquals(new ComponentName(context, KeepAliveService.class), started.getComponent());
        assertNotNull(shadowOf(context.getSystemService(AlarmManager.class)).getNextScheduledAlarm());
        // Exactly one pending job is expected, so a single boot schedules one job next to the
        // alarm.
        assertEquals(1, context.getSystemService(JobScheduler.class).getAllPendingJobs().size());
    }

    @Test
    public void serviceGoesForegroundAsksRebindAndShowsBallCount() {
        // Overlay drawing is granted so the service can add the floating ball view.
        ShadowSettings.setCanDrawOverlays(true);
        prefs.edit().putInt("floating_ball_match_count", 2).apply();
        // The rebind counter is static and global, so the test compares against this snapshot
        // rather than against zero.
        int rebinds = ShadowNotificationListenerService.getRebindRequestCount();

        ServiceController<KeepAliveService> controller = Robolectric.buildService(KeepAliveService.class).create().startCommand(0, 1);
        KeepAliveService service = controller.get();
        // Idling runs work the service posted to the main thread, so the ball exists and shows the
        // stored count of 2 before it is checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1001, shadowOf(service).getLastForegroundNotificationId());
        assertTrue(ShadowNotificationListenerService.getRebindRequestCount() > rebinds);
        TextView ball = (TextView) MainHandler.ballView;
        assertEquals("2", ball.getText().toString());
        // A BadgeUpdate posted through the same handler replaces the shown count once the looper
        // runs it: 2 becomes 3.
        MainHandler.handler.post(new BadgeUpdate(3));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("3", ball.getText().toString());

        controller.destroy();
        // After destroy and an idle the static ball view is null, so stopping the service also
        // removes the ball.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(MainHandler.ballView);
    }

    @Test
    public void secondUnresponsiveCheckDisablesListenerUntilRepairTaskRuns() {
        // The service is only created, never started, so the check below runs without the
        // foreground setup.
        KeepAliveService service = Robolectric.buildService(KeepAliveService.class).create().get();
        ComponentName listener = new ComponentName(context, WeChatNotificationListener.class);
        // Access is granted, so the check treats the listener as one that ought to be connected.
        shadowOf(context.getSystemService(NotificationManager.class)).setNotificationListenerAccessGranted(listener, true);
        PackageManager pm = context.getPackageManager();

        // The first call only records the miss: the component stays enabled and rebindForced stays
        // false.
        KeepAliveService.checkListenerResponsive(service, listener);
        assertFalse(service.rebindForced);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(listener));

        // The second consecutive call disables the listener component and sets rebindForced, so
        // two checks in a row are needed to trigger it.
        KeepAliveService.checkListenerResponsive(service, listener);
        assertTrue(service.rebindForced);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(listener));

        // Running the repair task re-enables the component and clears rebindForced, restoring the
        // state seen before the checks.
        new ListenerRepairTask(service, listener, 2).run();
        assertFalse(service.rebindForced);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(listener));
    }

    @Test
    public void serviceStopsItselfWhenKeepAliveIsOff() {
        prefs.edit().putBoolean("keep_alive", false).apply();
        KeepAliveService service = Robolectric.buildService(KeepAliveService.class).create().startCommand(0, 1).get();
        // With keep_alive off the service stops itself on the start command, and a foreground id
        // of 0 means no foreground notification was ever posted.
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(0, shadowOf(service).getLastForegroundNotificationId());
    }
}
