/*
 * Builds chat-list node trees with Robolectric shadows and sets them as the service's
 * active-window root. It then runs ChatRowClicker directly on the test thread. Afterwards it reads
 * the actions recorded on each node. The first test also checks that connecting the service
 * publishes it in the static instance and connected fields, which the clicker is given alongside
 * the service.
 */
package com.elveren.alert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.ChatRowClicker;

/** WeChat is another program: the test posts the nodes of its chat list itself. */
@RunWith(RobolectricTestRunner.class)
public class WeChatAccessibilityServiceTest {

    /**
     * A clickable row whose title sits on an unclickable child, so a match on the child's text
     * must click the row itself.
     */
    private static AccessibilityNodeInfo row(String title) {
        AccessibilityNodeInfo row = AccessibilityNodeInfo.obtain();
        row.setClickable(true);
        AccessibilityNodeInfo text = AccessibilityNodeInfo.obtain();
        text.setText(title);
        shadowOf(row).addChild(text);
        return row;
    }

    /**
     * The root carries the package name, which decides whether the clicker acts on this window at
     * all.
     */
    private static AccessibilityNodeInfo chatList(String packageName, AccessibilityNodeInfo... rows) {
        AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
        root.setPackageName(packageName);
        for (AccessibilityNodeInfo row : rows) {
            shadowOf(root).addChild(row);
        }
        return root;
    }

    @Test
    public void clicksTheRowTitledWithTheGroupName() {
        WeChatAccessibilityService service = Robolectric.setupService(WeChatAccessibilityService.class);
        service.onServiceConnected();
        assertSame(service, WeChatAccessibilityService.instance);
        assertTrue(WeChatAccessibilityService.connected);

        // The similar title starts with the target and comes first, so only exact title equality
        // makes the clicker pass over it for the second row.
        AccessibilityNodeInfo similar = row("群A讨论组");
        AccessibilityNodeInfo exact = row("群A");
        shadowOf(service).setRootInActiveWindow(chatList("com.tencent.mm", similar, exact));

        // The deadline is 8 s ahead on the uptime clock; run() executes synchronously before the
        // assertions.
        new ChatRowClicker(service, "群A", SystemClock.uptimeMillis() + 8000L).run();

        // Exactly one ACTION_CLICK on the exact row, and none on the similar one.
        assertEquals(Collections.singletonList(AccessibilityNodeInfo.ACTION_CLICK), shadowOf(exact).getPerformedActions());
        assertTrue(shadowOf(similar).getPerformedActions().isEmpty());
    }

    @Test
    public void leavesOtherAppsAloneUntilTheDeadline() {
        WeChatAccessibilityService service = Robolectric.setupService(WeChatAccessibilityService.class);
        AccessibilityNodeInfo elsewhere = row("群A");
        // A row with the right title, but under a root from another package.
        shadowOf(service).setRootInActiveWindow(chatList("com.other.app", elsewhere));

        // A 1 s deadline, shorter than the first test's, because no click is expected here.
        new ChatRowClicker(service, "群A", SystemClock.uptimeMillis() + 1000L).run();

        assertTrue(shadowOf(elsewhere).getPerformedActions().isEmpty());
    }
}
