/*
 * Supplies an OkHttp Platform for Android that picks a TLS socket adapter for each socket. The
 * constructor builds the adapter list once: the Android 10 adapter on API 29 and up, then deferred
 * play-provider, Conscrypt and BouncyCastle adapters, keeping only those whose isSupported() is
 * true. configureTlsExtensions and getSelectedProtocol each use the first adapter in that order
 * that matches the socket. When none matches, they do nothing or return null. Certificate-chain
 * cleaning and cleartext checks use Android platform classes instead.
 */
package unnamed;

import android.net.http.X509TrustManagerExtensions;
import android.os.Build;
import android.security.NetworkSecurityPolicy;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.X509TrustManager;

import okhttp3.internal.platform.Platform;
import okhttp3.internal.platform.android.Android10SocketAdapter;
import okhttp3.internal.platform.android.AndroidCertificateChainCleaner;
import okhttp3.internal.platform.android.AndroidSocketAdapter;
import okhttp3.internal.platform.android.BouncyCastleSocketAdapter;
import okhttp3.internal.platform.android.ConscryptSocketAdapter;
import okhttp3.internal.platform.android.DeferredSocketAdapter;
import okhttp3.internal.platform.android.SocketAdapter;
import okhttp3.internal.tls.BasicCertificateChainCleaner;
import okhttp3.internal.tls.CertificateChainCleaner;

public final class PlatformTrustProvider extends Platform {

	/**
	 * True only on Android at API 29 (Q) or later. It is computed once at class load with the same
	 * test the constructor repeats.
	 */
	public static final boolean platformSupported;
	/**
	 * The order of this list decides which adapter wins when several match a socket.
	 */
	public final ArrayList providers;

	static {
		boolean supported;
		if (Platform.Companion.isAndroid() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			supported = true;
		} else {
			supported = false;
		}
		platformSupported = supported;
	}

	public PlatformTrustProvider() {
		int supported;
		Android10SocketAdapter networkSecurityProvider = null;
		if (Platform.Companion.isAndroid() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			supported = 1;
		} else {
			supported = 0;
		}
		// Below API 29 this slot stays null and is dropped by the null filter below.
		if (supported != 0) {
			networkSecurityProvider = new Android10SocketAdapter();
		}
		DeferredSocketAdapter playProviderAdapter = new DeferredSocketAdapter(AndroidSocketAdapter.Companion.getPlayProviderFactory());
		DeferredSocketAdapter conscryptAdapter = new DeferredSocketAdapter(ConscryptSocketAdapter.Companion.getFactory());
		DeferredSocketAdapter bouncyCastleAdapter = new DeferredSocketAdapter(BouncyCastleSocketAdapter.Companion.getFactory());
		SocketAdapter[] candidates = {networkSecurityProvider, playProviderAdapter, conscryptAdapter, bouncyCastleAdapter};
		ArrayList present = new ArrayList();
		// The array always has four slots. Skipping the null one leaves three candidates below API
		// 29.
		for (int i = 0; i < 4; i++) {
			SocketAdapter providerCandidate = candidates[i];
			if (providerCandidate != null) {
				present.add(providerCandidate);
			}
		}
		// A second pass keeps only adapters that report isSupported(), in their original order.
		ArrayList supportedProviders = new ArrayList();
		Iterator it = present.iterator();
		while (it.hasNext()) {
			Object provider = it.next();
			if (((SocketAdapter) provider).isSupported()) {
				supportedProviders.add(provider);
			}
		}
		this.providers = supportedProviders;
	}

	@Override
	public final CertificateChainCleaner buildCertificateChainCleaner(X509TrustManager x509TrustManager) {
		AndroidCertificateChainCleaner cleaner;
		X509TrustManagerExtensions extensions = null;
		try {
			// This constructor throws IllegalArgumentException for a trust manager type it cannot
			// wrap. The catch leaves extensions null, which selects the basic cleaner.
			extensions = new X509TrustManagerExtensions(x509TrustManager);
		} catch (IllegalArgumentException unused) {
			// trust manager not supported by the extensions; fall back below
		}
		if (extensions == null) {
			cleaner = null;
		} else {
			cleaner = new AndroidCertificateChainCleaner(x509TrustManager, extensions);
		}
		if (cleaner != null) {
			return cleaner;
		}
		// The fallback cleaner works from the trust root index built from the same trust manager.
		return new BasicCertificateChainCleaner(buildTrustRootIndex(x509TrustManager));
	}

	@Override
	public final void configureTlsExtensions(SSLSocket sslSocket, String hostname, List protocols) {
		Object match;
		// The first matching adapter wins. With no match, the socket gets no TLS extensions or
		// protocol list from this platform.
		Iterator it = this.providers.iterator();
		while (true) {
			if (!it.hasNext()) {
				match = null;
				break;
			}
			match = it.next();
			if (((SocketAdapter) match).matchesSocket(sslSocket)) {
				break;
			}
		}
		SocketAdapter providerCandidate = (SocketAdapter) match;
		if (providerCandidate != null) {
			providerCandidate.configureTlsExtensions(sslSocket, hostname, protocols);
		}
	}

	@Override
	public final String getSelectedProtocol(SSLSocket sslSocket) {
		Object match;
		Iterator it = this.providers.iterator();
		while (true) {
			if (!it.hasNext()) {
				match = null;
				break;
			}
			match = it.next();
			if (((SocketAdapter) match).matchesSocket(sslSocket)) {
				break;
			}
		}
		SocketAdapter providerCandidate = (SocketAdapter) match;
		// Null means no adapter recognised this socket.
		if (providerCandidate != null) {
			return providerCandidate.getSelectedProtocol(sslSocket);
		}
		return null;
	}

	@Override
	public final boolean isCleartextTrafficPermitted(String hostname) {
		// The system network security policy decides for each host.
		return NetworkSecurityPolicy.getInstance().isCleartextTrafficPermitted(hostname);
	}
}
