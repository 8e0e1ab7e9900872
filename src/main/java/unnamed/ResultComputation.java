package unnamed;

import javax.net.ssl.SSLPeerUnverifiedException;

import okhttp3.Address;
import okhttp3.Handshake;
import okhttp3.internal.tls.CertificateChainCleaner;

/**
 * Supplies the result of cleaning the peer certificate chain for the request's host.
 */
public final class ResultComputation extends AbstractResult implements ValueSupplier {
    public final SetPair clientHolder;
    public final Handshake configSource;
    public final Address scheduler;

    public ResultComputation(SetPair setPair, Handshake configSource, Address scheduler) {
        super(2);
        this.clientHolder = setPair;
        this.configSource = configSource;
        this.scheduler = scheduler;
    }

    @Override
    public final Object get() {
        CertificateChainCleaner cleaner = this.clientHolder.extra;
        // The host comes from the scheduler's URL. The cleaned value is returned unchanged.
        try {
            return cleaner.clean(this.configSource.peerCertificates(), this.scheduler.url().host());
        } catch (SSLPeerUnverifiedException e) {
            // Passed on undeclared, as the Kotlin lambda does; ListSupplier catches it.
            throw sneakyThrow(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
