package unnamed;

import javax.net.ssl.SSLSocket;

import org.conscrypt.Conscrypt;

public final class ConscryptProvider
    implements SocketAdapterFactory {

    @Override
    public final boolean isSupported(SSLSocket socket) {
      // Needs both the platform flag and a Conscrypt socket.
      return ConscryptPlatform.isSupported && Conscrypt.isConscrypt(socket);
    }

    @Override
    public final ProviderCandidate createAdapter(SSLSocket socket) {
      // Returns a new adapter per call.
      return new ConscryptSocketAdapter();
    }
}
