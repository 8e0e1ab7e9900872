/*
 * Tests PermissionGuideActivity's guided mode, turned on by the boolean "auto_pilot" extra. In
 * that mode the activity offers each missing permission step as a dialog: the positive button
 * opens that step's settings page and waits for the user to return, and the negative button skips
 * the step. On resume it checks again and moves on to the next missing step. It starts at the
 * first step not yet granted and ends with a toast once no step is left; without the extra no
 * dialog is shown.
 */
package com.elveren.alert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.DialogInterface;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PermissionGuideActivityTest {
    private Application context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
    }

    private ActivityController<PermissionGuideActivity> launch(boolean autoPilot) {
        Intent intent = new Intent(context, PermissionGuideActivity.class).putExtra("auto_pilot", autoPilot);
        ActivityController<PermissionGuideActivity> controller =
                Robolectric.buildActivity(PermissionGuideActivity.class, intent).setup();
        // Idling lets the first dialog, posted while the activity was set up, appear before a test
        // reads it.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private static AlertDialog latestDialog() {
        // The shadow returns a plain Dialog, so it is cast to reach the button accessors.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    @Test
    public void autoPilotOpensEachMissingStepAndAdvancesOnReturn() {
        ActivityController<PermissionGuideActivity> controller = launch(true);
        PermissionGuideActivity activity = controller.get();

        assertEquals("微信通知读取", shadowOf(latestDialog()).getTitle().toString());
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS,
                shadowOf(activity).getNextStartedActivity().getAction());

        // The user grants access in the settings page and comes back.
        shadowOf(context.getSystemService(NotificationManager.class)).setNotificationListenerAccessGranted(
                new ComponentName(context, "com.elveren.alert.WeChatNotificationListener"), true);
        // Pausing and resuming simulates returning from the settings page, and advancing the clock
        // by 500 ms lets work scheduled on return run.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));

        assertEquals("无障碍辅助监听", shadowOf(latestDialog()).getTitle().toString());
        // Index 1 shows the granted first step was left behind and the second one is now offered.
        assertEquals(1, activity.currentIndex);
    }

    @Test
    public void skippedStepIsPassedOverWithoutOpeningSettings() {
        PermissionGuideActivity activity = launch(true).get();
        latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Skipping opens no settings page, sets no wait for a return, and records index 0 as
        // skipped.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.awaitingReturn);
        assertEquals(1, activity.currentIndex);
        assertTrue(activity.skipped.contains(0));
        // The next missing step is offered at once, and skipping the last one ends the guide.
        assertEquals("无障碍辅助监听", shadowOf(latestDialog()).getTitle().toString());
        // The loop is capped at 10 clicks so a guide that never ends fails instead of hanging; it
        // stops as soon as autoPilot turns false.
        for (int i = 0; i < 10 && activity.autoPilot; i++) {
            latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("已处理完所有缺失项", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void autoPilotStartsAtTheFirstStepNotYetGranted() {
        shadowOf(context.getSystemService(NotificationManager.class)).setNotificationListenerAccessGranted(
                new ComponentName(context, "com.elveren.alert.WeChatNotificationListener"), true);
        // The enabled-services setting is a colon-separated list, and this service's component is
        // placed second, so it has to be found inside the list.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "com.other/.Reader:" + new ComponentName(context, WeChatAccessibilityService.class).flattenToString());

        launch(true);
        // Both earlier steps are already granted, so the first dialog offered is the third step.
        assertEquals("应用通知 / 提醒通道", shadowOf(latestDialog()).getTitle().toString());
    }

    @Test
    public void withoutExtraNoDialogIsShown() {
        launch(false);
        // With the extra false, no dialog is ever created.
        assertNull(ShadowAlertDialog.getLatestDialog());
    }
}
