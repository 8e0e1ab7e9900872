/*
 * Listens for screen broadcasts and switches the service's keep-alive: on when the screen turns
 * off, off when it turns on or the user unlocks.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.elveren.alert.KeepAliveService;

/** Screen off turns the service's wake lock and silence loop on; screen on or unlock turns them off. */
public final class ScreenStateReceiver extends BroadcastReceiver {
    public final KeepAliveService service;

    public ScreenStateReceiver(KeepAliveService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent gives a null action, which matches no branch and is ignored.
        String action = intent == null ? null : intent.getAction();
        if (Intent.ACTION_SCREEN_OFF.equals(action)) {
            service.setKeepAliveActive(true);
        } else if (Intent.ACTION_SCREEN_ON.equals(action) || Intent.ACTION_USER_PRESENT.equals(action)) {
            service.setKeepAliveActive(false);
        }
    }
}
