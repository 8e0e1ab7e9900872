package unnamed;

import javax.net.ssl.SSLPeerUnverifiedException;

import okhttp3.Address;
import okhttp3.Handshake;
import okhttp3.internal.tls.CertificateChainCleaner;

/**
 * Supplies the result of cleaning the peer certificate chain for the request's host.
 */
public final class ResultComputation extends AbstractResult implements ValueSupplier {
    public final SetPair certificatePinner;
    public final Handshake handshake;
    public final Address address;

    public ResultComputation(SetPair certificatePinner, Handshake handshake, Address address) {
        super(2);
        this.certificatePinner = certificatePinner;
        this.handshake = handshake;
        this.address = address;
    }

    @Override
    public final Object get() {
        CertificateChainCleaner cleaner = this.certificatePinner.extra;
        // The host comes from the address's URL. The cleaned value is returned unchanged.
        try {
            return cleaner.clean(this.handshake.peerCertificates(), this.address.url().host());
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
