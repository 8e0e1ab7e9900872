package unnamed;

import android.content.ComponentName;
import android.os.SystemClock;
import android.service.notification.NotificationListenerService;
import android.util.Log;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;

import com.elveren.alert.KeepAliveService;
import com.elveren.alert.WeChatAccessibilityService;
import com.elveren.alert.WeChatNotificationListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Two jobs. With the keep-alive service: a follow-up some seconds after a rebind request that asks
 * again while the listener is still inactive. With the accessibility service: after WeChat was
 * opened, looks in WeChat's window for the chat row titled with the group name until the deadline
 * and clicks it.
 */
public final class ChatRowClicker implements Runnable {
    private static final String WECHAT_PACKAGE = "com.tencent.mm";
    private static final long POLL_INTERVAL_MS = 300L;
    public final KeepAliveService keepAliveService;
    public final ComponentName component;
    public final long delayMs;
    public final WeChatAccessibilityService accessibilityService;
    public final String groupName;
    public final long deadlineUptimeMs;

    public ChatRowClicker(KeepAliveService service, ComponentName component, long delayMs) {
        this.keepAliveService = service;
        this.component = component;
        this.delayMs = delayMs;
        this.accessibilityService = null;
        this.groupName = null;
        this.deadlineUptimeMs = 0L;
    }

    public ChatRowClicker(WeChatAccessibilityService service, String groupName, long deadlineUptimeMs) {
        this.keepAliveService = null;
        this.component = null;
        this.delayMs = 0L;
        this.accessibilityService = service;
        this.groupName = groupName;
        this.deadlineUptimeMs = deadlineUptimeMs;
    }

    @Override
    public final void run() {
        if (keepAliveService != null) {
            if (WeChatNotificationListener.isListenerActive()) {
                Log.i("ElverenKeepAlive", "notification listener active " + delayMs + "ms after rebind");
                return;
            }
            Log.w("ElverenKeepAlive", "notification listener inactive " + delayMs + "ms after rebind; requesting again");
            NotificationListenerService.requestRebind(component);
            return;
        }
        while (true) {
            if (clickRow()) {
                Log.i("ElverenNotify", "a11y opened group=" + groupName);
                return;
            }
            if (SystemClock.uptimeMillis() + POLL_INTERVAL_MS > deadlineUptimeMs) {
                Log.w("ElverenNotify", "a11y open timed out group=" + groupName);
                return;
            }
            SystemClock.sleep(POLL_INTERVAL_MS);
        }
    }

    /** Clicks the row whose title is exactly the group name in a WeChat window; false if none is shown. */
    private boolean clickRow() {
        List<AccessibilityNodeInfo> roots = new ArrayList<>();
        AccessibilityNodeInfo active = accessibilityService.getRootInActiveWindow();
        if (active != null) {
            roots.add(active);
        }
        for (AccessibilityWindowInfo window : accessibilityService.getWindows()) {
            AccessibilityNodeInfo root = window.getRoot();
            if (root != null && !roots.contains(root)) {
                roots.add(root);
            }
        }
        for (AccessibilityNodeInfo root : roots) {
            if (root.getPackageName() != null && !WECHAT_PACKAGE.contentEquals(root.getPackageName())) {
                continue;
            }
            if (clickTitled(root, null)) {
                return true;
            }
        }
        return false;
    }

    /** Depth-first; clickable is the nearest clickable node on the way down to node. */
    private boolean clickTitled(AccessibilityNodeInfo node, AccessibilityNodeInfo clickable) {
        if (node.isClickable()) {
            clickable = node;
        }
        CharSequence text = node.getText();
        if (clickable != null && text != null && groupName.equals(text.toString().trim())) {
            return clickable.performAction(AccessibilityNodeInfo.ACTION_CLICK);
        }
        for (int i = 0; i < node.getChildCount(); i++) {
            AccessibilityNodeInfo child = node.getChild(i);
            if (child != null && clickTitled(child, clickable)) {
                return true;
            }
        }
        return false;
    }
}
