/*
 * Describes a TLS setup: whether TLS is on, which cipher suites and protocol versions to offer,
 * and whether TLS extensions are used. isCompatibleWith checks a socket's enabled protocols and
 * suites against these lists. The list accessors map the stored Java names to okhttp CipherSuite
 * and TlsVersion values. equals, hashCode and toString treat every disabled spec as the same. A
 * static block builds the shared MODERN_TLS spec through ConnectionSpecBuilder.
 */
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
    /**
     * Only matters when tlsEnabled is true; equals, hashCode and toString ignore it otherwise.
     */
    public final boolean supportsTlsExtensions;
    public final boolean tlsEnabled;
    public final String[] tlsVersions;

    /**
     * Both arrays are stored exactly as passed, not copied.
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
        String[] names = this.cipherSuites;
        if (names == null) {
            return null;
        }
        ArrayList arrayList = new ArrayList(names.length);
        for (String name : names) {
            arrayList.add(CipherSuite.forJavaName(name));
        }
        // Returns the mapped values as an immutable list, so callers cannot change what the spec
        // reports.
        return Util.toImmutableList(arrayList);
    }

    public final boolean isCompatibleWith(SSLSocket socket) {
        // A disabled spec matches no socket at all.
        if (!this.tlsEnabled) {
            return false;
        }
        String[] versions = this.tlsVersions;
        // A socket passes when the version list is null or shares at least one name with the
        // socket's enabled protocols, and the same test then applies to cipher suites. For
        // example, {"TLSv1.3", "TLSv1.2"} passes a socket that enables only TLSv1.2 but fails one
        // that enables only TLSv1.
        if (versions == null || Util.hasIntersection(versions, socket.getEnabledProtocols(), Comparator.naturalOrder())) {
            String[] suites = this.cipherSuites;
            return suites == null || Util.hasIntersection(suites, socket.getEnabledCipherSuites(), CipherSuite.Companion.getORDER_BY_NAME$okhttp());
        }
        return false;
    }

    public final List tlsVersionList() {
        String[] names = this.tlsVersions;
        if (names == null) {
            return null;
        }
        ArrayList arrayList = new ArrayList(names.length);
        for (String name : names) {
            arrayList.add(TlsVersion.forJavaName(name));
        }
        return Util.toImmutableList(arrayList);
    }

    @Override
    public final boolean equals(Object obj) {
        // The instanceof test also rejects null before any cast.
        if (!(obj instanceof TlsConnectionSpec)) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        TlsConnectionSpec other = (TlsConnectionSpec) obj;
        if (this.tlsEnabled != other.tlsEnabled) {
            return false;
        }
        // Any two disabled specs are equal whatever their lists hold, which matches the fixed hash
        // of 17.
        if (!this.tlsEnabled) {
            return true;
        }
        return Arrays.equals(this.cipherSuites, other.cipherSuites) && Arrays.equals(this.tlsVersions, other.tlsVersions) && this.supportsTlsExtensions == other.supportsTlsExtensions;
    }

    @Override
    public final int hashCode() {
        if (!this.tlsEnabled) {
            return 17;
        }
        String[] suites = this.cipherSuites;
        // Folds the fields in order, starting from 17 (17 * 31 = 527): suites, then versions, then
        // the extensions flag, which counts as 0 when true and 1 when false. Example: an enabled
        // spec with both lists null and extensions on gives 527 * 31 = 16337, then 31 * 16337 + 0
        // = 506447.
        int hashCode = (527 + (suites != null ? Arrays.hashCode(suites) : 0)) * 31;
        String[] versions = this.tlsVersions;
        return (31 * (hashCode + (versions != null ? Arrays.hashCode(versions) : 0))) + (!this.supportsTlsExtensions ? 1 : 0);
    }

    @Override
    public final String toString() {
        if (!this.tlsEnabled) {
            return "ConnectionSpec()";
        }
        // A null list prints as [all enabled].
        return "ConnectionSpec(cipherSuites=" + Objects.toString(cipherSuiteList(), "[all enabled]") + ", tlsVersions=" + Objects.toString(tlsVersionList(), "[all enabled]") + ", supportsTlsExtensions=" + this.supportsTlsExtensions + ")";
    }

    static {
        // The first array holds 9 suites: TLS 1.3 suites plus ECDHE suites using GCM or
        // ChaCha20-Poly1305. The second has 16, adding CBC, plain RSA and 3DES suites. Each copyOf
        // length equals its array's full length.
        CipherSuite[] restrictedSuites = {
                CipherSuite.TLS_AES_128_GCM_SHA256, CipherSuite.TLS_AES_256_GCM_SHA384, CipherSuite.TLS_CHACHA20_POLY1305_SHA256, CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256, CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256,
                CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384, CipherSuite.TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384, CipherSuite.TLS_ECDHE_ECDSA_WITH_CHACHA20_POLY1305_SHA256, CipherSuite.TLS_ECDHE_RSA_WITH_CHACHA20_POLY1305_SHA256};
        CipherSuite[] approvedSuites = {
                CipherSuite.TLS_AES_128_GCM_SHA256, CipherSuite.TLS_AES_256_GCM_SHA384, CipherSuite.TLS_CHACHA20_POLY1305_SHA256, CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256, CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256,
                CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384, CipherSuite.TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384, CipherSuite.TLS_ECDHE_ECDSA_WITH_CHACHA20_POLY1305_SHA256, CipherSuite.TLS_ECDHE_RSA_WITH_CHACHA20_POLY1305_SHA256, CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA,
                CipherSuite.TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA, CipherSuite.TLS_RSA_WITH_AES_128_GCM_SHA256, CipherSuite.TLS_RSA_WITH_AES_256_GCM_SHA384, CipherSuite.TLS_RSA_WITH_AES_128_CBC_SHA, CipherSuite.TLS_RSA_WITH_AES_256_CBC_SHA,
                CipherSuite.TLS_RSA_WITH_3DES_EDE_CBC_SHA};
        ConnectionSpecBuilder restricted = new ConnectionSpecBuilder();
        restricted.cipherSuites(Arrays.copyOf(restrictedSuites, 9));
        restricted.tlsVersions(new TlsVersion[] {TlsVersion.TLS_1_3, TlsVersion.TLS_1_2});
        restricted.supportsTlsExtensions = true;
        restricted.build();
        ConnectionSpecBuilder modern = new ConnectionSpecBuilder();
        modern.cipherSuites(Arrays.copyOf(approvedSuites, 16));
        modern.tlsVersions(new TlsVersion[] {TlsVersion.TLS_1_3, TlsVersion.TLS_1_2});
        modern.supportsTlsExtensions = true;
        // MODERN_TLS offers all 16 suites from the second array, but only over TLS 1.3 and 1.2,
        // with extensions on.
        MODERN_TLS = modern.build();
        ConnectionSpecBuilder compatible = new ConnectionSpecBuilder();
        compatible.cipherSuites(Arrays.copyOf(approvedSuites, 16));
        compatible.tlsVersions(new TlsVersion[] {TlsVersion.TLS_1_3, TlsVersion.TLS_1_2, TlsVersion.TLS_1_1, TlsVersion.TLS_1_0});
        compatible.supportsTlsExtensions = true;
        compatible.build();
        COMPATIBLE_TLS = new TlsConnectionSpec(false, false, null, null);
    }
}
