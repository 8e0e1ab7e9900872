/*
 * Collects settings for an OkHttp client and fills them with defaults in its constructor. Retries
 * and both redirect kinds are on, cookies and authentication are off, DNS and sockets use the
 * system defaults, and connection specs and protocols come from OkHttp's defaults. The connect,
 * read and write timeouts each start at 10000.
 */
package unnamed;

import java.net.ProxySelector;
import java.util.ArrayList;
import java.util.List;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Authenticator;
import okhttp3.Cache;
import okhttp3.CookieJar;
import okhttp3.Dispatcher;
import okhttp3.Dns;
import okhttp3.EventListener;
import okhttp3.OkHttpClient;
import okhttp3.internal.Util;
import okhttp3.internal.tls.OkHostnameVerifier;

public final class HttpClientBuilder {
	public SetPair certificatePinner;
	public CookieJar cookieJar;
	public Cache cache;
	public int connectTimeout;
	public SecureSessionStore connectionPool;
	public List connectionSpecs;
	public Dns dns;
	public Dispatcher dispatcher;
	public EventListener.Factory eventListenerFactory;
	public boolean followRedirects;
	public boolean followSslRedirects;
	public OkHostnameVerifier hostnameVerifier;
	public final ArrayList interceptors;
	public long minimumMessageSize;
	public final ArrayList networkInterceptors;
	public List protocols;
	public Authenticator proxyAuthenticator;
	public ProxySelector proxySelector;
	public int readTimeout;
	public boolean retryOnConnectionFailure;
	public SecureSessionStore routeDatabase;
	public SocketFactory socketFactory;
	public SSLSocketFactory sslSocketFactory;
	public X509TrustManager trustManager;
	public Authenticator authenticator;
	public int writeTimeout;
	/**
	 * The constructor leaves this at 0; cache, proxySelector, sslSocketFactory and trustManager
	 * also keep their default null.
	 */
	public int pingInterval;

	public HttpClientBuilder() {
		this.dispatcher = new Dispatcher();
		this.connectionPool = new SecureSessionStore(2);
		this.interceptors = new ArrayList();
		this.networkInterceptors = new ArrayList();
		this.eventListenerFactory = Util.asFactory(EventListener.NONE);
		this.retryOnConnectionFailure = true;
		// One NONE instance is used for both the server and the proxy authenticator.
		Authenticator noAuthentication = Authenticator.NONE;
		this.authenticator = noAuthentication;
		this.followRedirects = true;
		this.followSslRedirects = true;
		this.cookieJar = CookieJar.NO_COOKIES;
		this.dns = Dns.SYSTEM;
		this.proxyAuthenticator = noAuthentication;
		SocketFactory socketFactory = SocketFactory.getDefault();
		// Null check: fails with NullPointerException if no default socket factory is returned.
		socketFactory.getClass();
		this.socketFactory = socketFactory;
		this.connectionSpecs = OkHttpClient.Companion.getDEFAULT_CONNECTION_SPECS$okhttp();
		this.protocols = OkHttpClient.Companion.getDEFAULT_PROTOCOLS$okhttp();
		this.hostnameVerifier = OkHostnameVerifier.INSTANCE;
		this.certificatePinner = SetPair.EMPTY;
		this.connectTimeout = 10000;
		this.readTimeout = 10000;
		this.writeTimeout = 10000;
		this.minimumMessageSize = 1024L;
	}
}
