/*
 * Wraps a listener rebind request in a Runnable so it can be posted or executed later, with the
 * component and variant fixed at construction.
 */
package unnamed;

import android.content.ComponentName;
import android.service.notification.NotificationListenerService;

/** Asks the system to rebind the given notification listener component. */
public final class RebindTask
    implements Runnable {

    public final int variant;
    public final ComponentName component;

    public RebindTask(ComponentName component, int variant) {
      this.variant = variant;
      this.component = component;
    }

    @Override
    public final void run() {
      // Every variant value, including values other than 0 and 1, ends in the same requestRebind
      // call on the stored component.
      switch (variant) {
        case 0:
          NotificationListenerService.requestRebind(component);
          return;
        case 1:
          NotificationListenerService.requestRebind(component);
          return;
        default:
          NotificationListenerService.requestRebind(component);
          return;
      }
    }
}
