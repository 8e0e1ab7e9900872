/*
 * Lets OkHttp's deferred socket adapter choose Conscrypt handling for a socket. matchesSocket
 * accepts a socket only when the Conscrypt platform is supported and the socket is a Conscrypt
 * socket, and create then supplies the adapter.
 */
package unnamed;

import javax.net.ssl.SSLSocket;

import org.conscrypt.Conscrypt;

import okhttp3.internal.platform.ConscryptPlatform;
import okhttp3.internal.platform.android.ConscryptSocketAdapter;
import okhttp3.internal.platform.android.DeferredSocketAdapter;
import okhttp3.internal.platform.android.SocketAdapter;

public final class ConscryptProvider
    implements DeferredSocketAdapter.Factory {

    @Override
    public final boolean matchesSocket(SSLSocket socket) {
      // The platform check runs first, so Conscrypt.isConscrypt is reached only when Conscrypt
      // support is reported.
      return ConscryptPlatform.Companion.isSupported() && Conscrypt.isConscrypt(socket);
    }

    @Override
    public final SocketAdapter create(SSLSocket socket) {
      // The socket argument is not used, and each call returns a new adapter.
      return new ConscryptSocketAdapter();
    }
}
