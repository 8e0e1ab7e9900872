package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import javax.net.ssl.SSLSocket;

import okhttp3.CipherSuite;
import okhttp3.TlsVersion;
import okhttp3.internal.Util;

/**
 * TlsConnectionSpec defines the configuration of a TLS connection.
 */
public final class TlsConnectionSpec {
    public static final TlsConnectionSpec COMPATIBLE_TLS;
    public static final TlsConnectionSpec MODERN_TLS;

    /** The cipher suites to offer; null means "all enabled". */
    public final String[] cipherSuites;
    public final boolean supportsTlsExtensions;
    public final boolean tlsEnabled;
    public final String[] tlsVersions;

    /**
     * The arrays are stored as given.
     */
    public TlsConnectionSpec(boolean enabled, boolean supportsExtensions, String[] cipherSuites, String[] tlsVersions) {
        this.tlsEnabled = enabled;
        this.supportsTlsExtensions = supportsExtensions;
        this.cipherSuites = cipherSuites;
        this.tlsVersions = tlsVersions;
    }

    /**
     * Returns null when no cipher suites are set, which means all enabled. Otherwise each name is
     * mapped through CipherSuite.forJavaName.
     */
    public final List cipherSuiteList() {
        String[] strArr = this.cipherSuites;
        if (strArr == null) {
            return null;
        }
        ArrayList arrayList = new ArrayList(strArr.length);
        for (String str : strArr) {
            arrayList.add(CipherSuite.forJavaName(str));
        }
        return Util.toImmutableList(arrayList);
    }

    /**
     * Requires the spec to be enabled. It also needs at least one protocol and one cipher suite in
     * common with the socket's enabled sets. A null array matches any socket.
     */
    public final boolean isCompatibleWith(SSLSocket sSLSocket) {
        if (!this.tlsEnabled) {
            return false;
        }
        String[] strArr = this.tlsVersions;
        if (strArr == null || Util.hasIntersection(strArr, sSLSocket.getEnabledProtocols(), Comparator.naturalOrder())) {
            String[] strArr2 = this.cipherSuites;
            return strArr2 == null || Util.hasIntersection(strArr2, sSLSocket.getEnabledCipherSuites(), CipherSuite.Companion.getORDER_BY_NAME$okhttp());
        }
        return false;
    }

    public final List tlsVersionList() {
        String[] strArr = this.tlsVersions;
        if (strArr == null) {
            return null;
        }
        ArrayList arrayList = new ArrayList(strArr.length);
        for (String str : strArr) {
            arrayList.add(TlsVersion.forJavaName(str));
        }
        return Util.toImmutableList(arrayList);
    }

    /**
     * Any two disabled specs compare equal, whatever their other fields hold.
     */
    @Override
    public final boolean equals(Object obj) {
        if (!(obj instanceof TlsConnectionSpec)) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        TlsConnectionSpec tlsConnectionSpec = (TlsConnectionSpec) obj;
        if (this.tlsEnabled != tlsConnectionSpec.tlsEnabled) {
            return false;
        }
        if (!this.tlsEnabled) {
            return true;
        }
        return Arrays.equals(this.cipherSuites, tlsConnectionSpec.cipherSuites) && Arrays.equals(this.tlsVersions, tlsConnectionSpec.tlsVersions) && this.supportsTlsExtensions == tlsConnectionSpec.supportsTlsExtensions;
    }

    @Override
    public final int hashCode() {
        if (!this.tlsEnabled) {
            return 17;
        }
        String[] strArr = this.cipherSuites;
        int hashCode = (527 + (strArr != null ? Arrays.hashCode(strArr) : 0)) * 31;
        String[] strArr2 = this.tlsVersions;
        // The extensions flag adds 1 when false and 0 when true.
        return (31 * (hashCode + (strArr2 != null ? Arrays.hashCode(strArr2) : 0))) + (!this.supportsTlsExtensions ? 1 : 0);
    }

    @Override
    public final String toString() {
        // A disabled spec prints with no fields. A null list prints as "[all enabled]".
        if (!this.tlsEnabled) {
            return "ConnectionSpec()";
        }
        return "ConnectionSpec(cipherSuites=" + Objects.toString(cipherSuiteList(), "[all enabled]") + ", tlsVersions=" + Objects.toString(tlsVersionList(), "[all enabled]") + ", supportsTlsExtensions=" + this.supportsTlsExtensions + ")";
    }

    static {
        CipherSuite[] restrictedSuites = {
                CipherSuite.TLS_AES_128_GCM_SHA256, CipherSuite.TLS_AES_256_GCM_SHA384, CipherSuite.TLS_CHACHA20_POLY1305_SHA256, CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256, CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256,
                CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384, CipherSuite.TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384, CipherSuite.TLS_ECDHE_ECDSA_WITH_CHACHA20_POLY1305_SHA256, CipherSuite.TLS_ECDHE_RSA_WITH_CHACHA20_POLY1305_SHA256};
        CipherSuite[] approvedSuites = {
                CipherSuite.TLS_AES_128_GCM_SHA256, CipherSuite.TLS_AES_256_GCM_SHA384, CipherSuite.TLS_CHACHA20_POLY1305_SHA256, CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256, CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256,
                CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384, CipherSuite.TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384, CipherSuite.TLS_ECDHE_ECDSA_WITH_CHACHA20_POLY1305_SHA256, CipherSuite.TLS_ECDHE_RSA_WITH_CHACHA20_POLY1305_SHA256, CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA,
                CipherSuite.TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA, CipherSuite.TLS_RSA_WITH_AES_128_GCM_SHA256, CipherSuite.TLS_RSA_WITH_AES_256_GCM_SHA384, CipherSuite.TLS_RSA_WITH_AES_128_CBC_SHA, CipherSuite.TLS_RSA_WITH_AES_256_CBC_SHA,
                CipherSuite.TLS_RSA_WITH_3DES_EDE_CBC_SHA};
        ConnectionSpecBuilder restricted = new ConnectionSpecBuilder();
        // The restricted set is the first nine suites of the approved set.
        restricted.cipherSuites(Arrays.copyOf(restrictedSuites, 9));
        restricted.tlsVersions(new TlsVersion[] {TlsVersion.TLS_1_3, TlsVersion.TLS_1_2});
        restricted.supportsTlsExtensions = true;
        restricted.build();
        ConnectionSpecBuilder builder = new ConnectionSpecBuilder();
        builder.cipherSuites(Arrays.copyOf(approvedSuites, 16));
        builder.tlsVersions(new TlsVersion[] {TlsVersion.TLS_1_3, TlsVersion.TLS_1_2});
        builder.supportsTlsExtensions = true;
        // MODERN_TLS offers all 16 approved suites and only TLS 1.3 and 1.2.
        MODERN_TLS = builder.build();
        ConnectionSpecBuilder builder2 = new ConnectionSpecBuilder();
        builder2.cipherSuites(Arrays.copyOf(approvedSuites, 16));
        builder2.tlsVersions(new TlsVersion[] {TlsVersion.TLS_1_3, TlsVersion.TLS_1_2, TlsVersion.TLS_1_1, TlsVersion.TLS_1_0});
        builder2.supportsTlsExtensions = true;
        builder2.build();
        // COMPATIBLE_TLS is a disabled spec. Its isCompatibleWith always returns false, and it
        // equals any other disabled spec.
        COMPATIBLE_TLS = new TlsConnectionSpec(false, false, null, null);
    }
}
