package unnamed;

import android.content.ComponentName;
import android.service.notification.NotificationListenerService;
import android.util.Log;

import com.elveren.alert.KeepAliveService;
import com.elveren.alert.WeChatNotificationListener;

/**
 * Listener repair steps of the keep-alive service. Variant 0: 3 s after a rebind round, asks once
 * more if the listener is still inactive. Variant 1: the periodic responsiveness check, which
 * re-posts itself every 120 s. Variant 2: after the component was disabled for a forced rebind,
 * enables it again, asks for the rebind and lets the checks run again.
 */
public final class ListenerRepairTask implements Runnable {
    private static final long CHECK_INTERVAL_MS = 120_000L;
    public final KeepAliveService service;
    public final ComponentName component;
    public final int variant;

    public ListenerRepairTask(KeepAliveService service, ComponentName component, int variant) {
        this.service = service;
        this.component = component;
        this.variant = variant;
    }

    @Override
    public final void run() {
        switch (variant) {
            case 0:
                if (!WeChatNotificationListener.isListenerActive()) {
                    Log.w("ElverenKeepAlive", "notification listener still inactive after rebind; requesting again");
                    service.enableListener(component);
                    NotificationListenerService.requestRebind(component);
                }
                return;
            case 1:
                KeepAliveService.checkListenerResponsive(service, component);
                if (service.periodicCheck == this) {
                    service.handler.postDelayed(this, CHECK_INTERVAL_MS);
                }
                return;
            default:
                service.enableListener(component);
                NotificationListenerService.requestRebind(component);
                service.rebindForced = false;
                Log.i("ElverenKeepAlive", "notification listener component re-enabled; rebind requested");
                return;
        }
    }
}
