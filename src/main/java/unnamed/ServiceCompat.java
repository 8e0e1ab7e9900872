/*
 * Static helpers around platform calls: one enables TLS session tickets on a socket, the other
 * moves the keep-alive service to the foreground typed as media playback.
 */
package unnamed;

import android.app.Notification;
import android.content.pm.ServiceInfo;
import android.net.ssl.SSLSockets;

import com.elveren.alert.KeepAliveService;

import javax.net.ssl.SSLSocket;

public abstract class ServiceCompat {
   public static final void enableSessionTickets(SSLSocket socket) {
      SSLSockets.setUseSessionTickets(socket, true);
   }

   public static final void startForegroundCompat(KeepAliveService service, Notification notification) {
      service.startForeground(1001, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
   }
}
