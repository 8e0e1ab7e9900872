/*
 * Collects cipher suite and TLS version names fluently; build always creates an enabled spec from
 * the two arrays and the extensions flag. Each setter replaces the earlier array rather than
 * appending to it. An array never set reaches the spec as null.
 */
package unnamed;

import okhttp3.CipherSuite;
import okhttp3.TlsVersion;

/**
 * Builds an enabled TlsConnectionSpec. Cipher suites and TLS versions are kept by their Java
 * names, in the order given.
 */
public final class ConnectionSpecBuilder {
    public String[] cipherSuites;
    public String[] tlsVersions;
    /**
     * Has no setter: it starts false and changes only when the field is assigned directly.
     */
    public boolean supportsTlsExtensions;

    public final ConnectionSpecBuilder cipherSuites(CipherSuite... suites) {
        // An empty varargs call is refused, so the stored array is never empty.
        if (suites.length == 0) {
            throw new IllegalArgumentException("At least one cipher suite is required");
        }
        String[] names = new String[suites.length];
        for (int i = 0; i < suites.length; i++) {
            names[i] = suites[i].javaName();
        }
        this.cipherSuites = names;
        return this;
    }

    public final ConnectionSpecBuilder tlsVersions(TlsVersion... versions) {
        if (versions.length == 0) {
            throw new IllegalArgumentException("At least one TLS version is required");
        }
        String[] names = new String[versions.length];
        for (int i = 0; i < versions.length; i++) {
            names[i] = versions[i].javaName();
        }
        this.tlsVersions = names;
        return this;
    }

    public final TlsConnectionSpec build() {
        return new TlsConnectionSpec(true, supportsTlsExtensions, cipherSuites, tlsVersions);
    }
}
