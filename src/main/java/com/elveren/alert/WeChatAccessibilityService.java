package com.elveren.alert;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Opens a WeChat chat for an alert: WeChatLauncher launches WeChat and queues a ChatRowClicker on
 * the executor, which clicks the chat row through this service's window access.
 */
public final class WeChatAccessibilityService extends AccessibilityService {
    public static volatile WeChatAccessibilityService instance;
    public static volatile boolean connected;
    public static final Executor executor = Executors.newSingleThreadExecutor();

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        instance = this;
        connected = true;
        Log.i("ElverenNotify", "accessibility service connected");
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        // Window contents are read on demand by ChatRowClicker; events carry nothing to keep.
    }

    @Override
    public void onInterrupt() {
        Log.i("ElverenNotify", "accessibility service interrupted");
    }

    @Override
    public boolean onUnbind(Intent intent) {
        connected = false;
        instance = null;
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        connected = false;
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }
}
