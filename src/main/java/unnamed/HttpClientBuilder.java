package unnamed;

import java.net.ProxySelector;
import java.util.ArrayList;
import java.util.List;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Starting settings for an HTTP client: retries and redirects on, no authentication or cookies,
 * system DNS, default socket factory and shared protocol defaults.
 */
public final class HttpClientBuilder {
	public SetPair certificatePinner;
	public PlatformInfo cookieJar;
	public AppUtils cache;
	public int connectTimeout;
	public SecureSessionStore connectionPool;
	public List connectionSpecs;
	public PlatformInfo dns;
	public RequestBuilder dispatcher;
	public PlatformInfo eventListenerFactory;
	public boolean followRedirects;
	public boolean followSslRedirects;
	public NoOpPolicy hostnameVerifier;
	public final ArrayList interceptors;
	public long minimumMessageSize;
	public final ArrayList networkInterceptors;
	public List protocols;
	public PlatformInfo proxyAuthenticator;
	public ProxySelector proxySelector;
	public int readTimeout;
	public boolean retryOnConnectionFailure;
	public SecureSessionStore routeDatabase;
	public SocketFactory socketFactory;
	public SSLSocketFactory sslSocketFactory;
	public X509TrustManager trustManager;
	public PlatformInfo authenticator;
	public int writeTimeout;
	public int pingInterval;

	public HttpClientBuilder() {
		this.dispatcher = new RequestBuilder(0);
		this.connectionPool = new SecureSessionStore(2);
		this.interceptors = new ArrayList();
		this.networkInterceptors = new ArrayList();
		this.eventListenerFactory = new PlatformInfo(29);
		this.retryOnConnectionFailure = true;
		PlatformInfo platformInfo = PlatformInfo.NO_AUTHENTICATION;
		this.authenticator = platformInfo;
		this.followRedirects = true;
		this.followSslRedirects = true;
		this.cookieJar = PlatformInfo.NO_COOKIES;
		this.dns = PlatformInfo.SYSTEM_DNS;
		// Proxy authentication uses the same no-authentication instance as the server
		// authenticator.
		this.proxyAuthenticator = platformInfo;
		SocketFactory socketFactory = SocketFactory.getDefault();
		// getClass() makes a null default socket factory fail here rather than later.
		socketFactory.getClass();
		this.socketFactory = socketFactory;
		this.connectionSpecs = ProtocolDefaults.CONNECTION_SPECS;
		this.protocols = ProtocolDefaults.PROTOCOLS;
		this.hostnameVerifier = NoOpPolicy.INSTANCE;
		this.certificatePinner = SetPair.EMPTY;
		// Connect, read and write timeouts all start at 10000. pingInterval keeps its default of
		// 0.
		this.connectTimeout = 10000;
		this.readTimeout = 10000;
		this.writeTimeout = 10000;
		// minimumMessageSize starts at 1024.
		this.minimumMessageSize = 1024L;
	}
}
