/*
 * Builds and holds the Apache HTTP client used to reach one configured back-end host, optionally
 * through a proxy. The setters that call assertNotInitialized must run before the first
 * openConnection, because that call runs lazyInit once: it creates the pooled client, registers
 * SPNEGO when configured, builds the shared server-identity context and installs the
 * keystore-based TLS scheme. openConnection then hands out either that shared context or a
 * per-session context built for the active user. execute sends each request through the single
 * shared client to the configured target, and destroy shuts the client's connection manager down.
 */
package com.ralsalor.adapters.http;

import com.ralsalor.adapters.http.schema.AuthenticationScheme;
import com.ralsalor.adapters.http.schema.CookiePolicyType;
import com.ralsalor.adapters.http.schema.SPNEGOAuthentication;
import com.ralsalor.adapters.http.ssl.AliasKeyManager;
import com.ralsalor.adapters.http.ssl.DelegatingTrustManager;
import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.common.util.HttpUtil;
import com.ralsalor.core.auth.WLKeyStoreManager;
import com.ralsalor.core.util.RssBrokerUtils;
import com.ralsalor.integration.model.AdapterSessionContainer;
import com.ralsalor.integration.model.ConnectionManager;
import com.ralsalor.server.auth.api.UserIdentity;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivilegedAction;
import java.security.UnrecoverableKeyException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.auth.NegotiateSchemeFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HttpContext;

/**
 * A connection manager for an HTTP target server.
 * 
 * For every back-end server there is one HttpClientContext object, that is lazily created on first usage.
 * It is shared by all adapter calls that don't connect as the active user.
 * For connect-as-active-user, a context for the active user is lazily created on demand and kept
 * in the adapter state of the session.
 */
public class HTTPConnectionManager extends ConnectionManager {
	
	private static RalsalorServerLogger logger = new RalsalorServerLogger(HTTPConnectionManager.class, RalsalorLogger.MessagesBundles.CORE);
	
	/**
	 * Message-bundle keys, each used both for the log entry and for the text of the
	 * RuntimeException thrown from initSsl.
	 */
	private static final String ERROR_SSL_KEYSTORE = "logger.adapter.ssl.keystore";
	private static final String ERROR_SSL_CONTEXT = "logger.adapter.ssl.httpClient";
	private static final String ERROR_ADAPTER_SSL_KEY = "logger.adapter.ssl.key";
	private static final String ERROR_ADAPTER_SSL_ALGO = "logger.adapter.ssl.algo";
	
	/** Stands in for the keystore password in log and error messages. */
	private static final String MASKED_PASSWORD = "********";
	
	/**
	 * Policy name handed to HttpUtil.createHttpClient; it stays null unless setCookiePolicy runs
	 * before initialization.
	 */
	private String cookiePolicy;
	private final int maxRedirects;
	/**
	 * Pool size passed as the first argument to createHttpClient; it stays 0 unless
	 * setMaxConcurrentRequestsPerNode is called before lazyInit.
	 */
	private int numConnections;
	private String sslCertificateAlias;
	private String sslCertificatePassword;
	
	/**
	 * Server configuration details
	 */
	private final HttpHost target;
	/**
	 * Keyed by scheme name in configuration order; lazyInit looks up the "negotiate" key here to
	 * decide whether to register the SPNEGO scheme factory.
	 */
	private Map<String, AuthenticationScheme> targetAuthPref = new LinkedHashMap<String, AuthenticationScheme>();
	private UserIdentity targetServerIdentity;
	
	private HttpHost proxy;
	private Map<String, AuthenticationScheme> proxyAuthPref = new LinkedHashMap<String, AuthenticationScheme>();
	private UserIdentity proxyServerIdentity;

	/**
	 * Apache HTTP client data
	 */
	private boolean initialized;
	/**
	 * Both are built once by lazyInit; httpClient is shared by every context, per-user ones
	 * included, while serverContext carries the configured server identities.
	 */
	private DefaultHttpClient httpClient;
	private HttpClientContext serverContext;
	
	/**
	 * Create an HTTPConnectionManager
	 * @param target The target server.
	 * @param maxRedirects The maximum number of allowed redirects.
	 * @param sslCertificateAlias the alias to use when choosing the client certificate during the SSL handshake
	 * @param sslCertificatePassword the password of the client certificate key
	 */
	public HTTPConnectionManager(HttpHost target, int maxRedirects, String sslCertificateAlias, String sslCertificatePassword) {
		this.target = target;
		this.maxRedirects = maxRedirects;
		this.sslCertificateAlias = sslCertificateAlias;
		this.sslCertificatePassword = sslCertificatePassword;
	}
	
	/**
	 * Maps the enum to the policy name string stored for createHttpClient, so BEST_MATCH becomes
	 * "best-match"; a null argument throws NullPointerException from the switch itself.
	 */
	public void setCookiePolicy(CookiePolicyType cookiePolicy) {
		assertNotInitialized();
		switch (cookiePolicy) {
			case IGNORE_COOKIES:   this.cookiePolicy = "ignoreCookies";   break;
			case NETSCAPE:         this.cookiePolicy = "netscape";         break;
			case RFC_2109:         this.cookiePolicy = "rfc2109";         break;
			case RFC_2965:         this.cookiePolicy = "rfc2965";         break;
			case BEST_MATCH:       this.cookiePolicy = "best-match";       break;
			case BROWSER_COMPATIBILITY: this.cookiePolicy = "compatibility"; break;
			
			// Defaults will be caught here.
			default: throw new IllegalArgumentException("Unsupported cookie policy " + cookiePolicy);
		}
	}

	@Override
	public void setMaxConcurrentRequestsPerNode(int maxConcurrentRequestsPerNode) {
		assertNotInitialized();
		super.setMaxConcurrentRequestsPerNode(maxConcurrentRequestsPerNode);
		numConnections = maxConcurrentRequestsPerNode;
	}
	
	public void setTargetAuthentication(Map<String, AuthenticationScheme> conf, UserIdentity serverIdentity) {
		targetAuthPref = conf;
		targetServerIdentity = serverIdentity;
	}
	
	public void setProxy(HttpHost proxy, Map<String, AuthenticationScheme> conf, UserIdentity serverIdentity) { 
		this.proxy = proxy;
		proxyAuthPref = conf;
		proxyServerIdentity = serverIdentity;
	}
	
	/**
	 * Synchronized so that concurrent first calls build only one client. The flag is set last, so
	 * if initSsl throws, initialized stays false and the next call rebuilds everything from the
	 * start.
	 */
	private synchronized void lazyInit() {
		if (initialized) return;
		
		httpClient = HttpUtil.createHttpClient(numConnections, cookiePolicy, true);
		
		//Register the SPNEGO (negotiate) scheme only if it is one of the configured authentication types
		SPNEGOAuthentication spnegoConf = (SPNEGOAuthentication)targetAuthPref.get("negotiate");
		// Only a configured SPNEGOAuthentication entry triggers registration; its strip-port flag
		// is passed on to the factory.
		if (spnegoConf != null) {		
			NegotiateSchemeFactory nsf = new NegotiateSchemeFactory(null, spnegoConf.isStripPortOffServiceName());
			httpClient.getAuthSchemes().register("negotiate", nsf);
		}
		
		serverContext = new HttpClientContext(this,
		                                      target, targetAuthPref, targetServerIdentity,
		                                      proxy, proxyAuthPref, proxyServerIdentity);
		
		initSsl();

		initialized = true;
	}

	/**
	 * Does nothing unless the SSL keystore is configured. When it is, the same keystore feeds the
	 * DelegatingTrustManager and, when an alias is set, the client-certificate key manager. Each
	 * checked failure is logged and rethrown unchecked, which aborts lazyInit.
	 */
	private void initSsl() {
		WLKeyStoreManager wlKeyStoreManager = (WLKeyStoreManager) RssBrokerUtils.getBeanFactory().getBean("keyStoreManager");
		
		if (wlKeyStoreManager.isKeystoreConfigured(WLKeyStoreManager.WLKeystoreType.SSL_KEYSTORE)) {

			try {
				KeyStore keyStore = wlKeyStoreManager.getKeyStore(WLKeyStoreManager.WLKeystoreType.SSL_KEYSTORE);
				
				TrustManager tm = new DelegatingTrustManager(keyStore);

				AliasKeyManager[] km = null;
				// A client certificate is offered only when alias and password are both non-blank
				// and the keystore loaded; otherwise km stays null and SSLContext.init falls back
				// to the provider's default key managers.
				if (StringUtils.isNotBlank(sslCertificateAlias) && 
						StringUtils.isNotBlank(sslCertificatePassword) && keyStore != null) { 
					km = new AliasKeyManager[] { new AliasKeyManager(keyStore,
							sslCertificateAlias, sslCertificatePassword) };
				}

				SSLContext sslContext = SSLContext.getInstance("TLS");
				sslContext.init(km, new TrustManager[] { tm }, null);
				SSLSocketFactory sslSocketFactory = new SSLSocketFactory(sslContext);
				
				// The port 443 is only the scheme's default, used when a request host gives no
				// port. Hosts built with an explicit port keep that port.
				Scheme https = new Scheme("https", 443, sslSocketFactory);
				
				// Registering under the name "https" replaces any scheme of that name already in
				// the client's registry, so every https connection this client opens uses this TLS
				// context.
				httpClient.getConnectionManager().getSchemeRegistry().register(https);
			} catch (UnrecoverableKeyException e) {
				// The password argument is always MASKED_PASSWORD, so neither the log entry nor
				// the exception text carries the real certificate password.
				logger.error("initSsl", ERROR_ADAPTER_SSL_KEY, wlKeyStoreManager.getPath(WLKeyStoreManager.WLKeystoreType.SSL_KEYSTORE), wlKeyStoreManager.getType(WLKeyStoreManager.WLKeystoreType.SSL_KEYSTORE), MASKED_PASSWORD);
				throw new RuntimeException(logger.getFormatter().format(ERROR_ADAPTER_SSL_KEY, wlKeyStoreManager.getPath(WLKeyStoreManager.WLKeystoreType.SSL_KEYSTORE), wlKeyStoreManager.getType(WLKeyStoreManager.WLKeystoreType.SSL_KEYSTORE), MASKED_PASSWORD));
			} catch (KeyStoreException e) {
				logger.error("initSsl", ERROR_SSL_KEYSTORE, wlKeyStoreManager.getPath(WLKeyStoreManager.WLKeystoreType.SSL_KEYSTORE));
				throw new RuntimeException(logger.getFormatter().format(ERROR_SSL_KEYSTORE, wlKeyStoreManager.getPath(WLKeyStoreManager.WLKeystoreType.SSL_KEYSTORE)));
			} catch (NoSuchAlgorithmException e) {
				logger.error("initSsl", ERROR_ADAPTER_SSL_ALGO);
				throw new RuntimeException(logger.getFormatter().format(ERROR_ADAPTER_SSL_ALGO));
			} catch (KeyManagementException e) {
				logger.error("initSsl", ERROR_SSL_CONTEXT, wlKeyStoreManager.getPath(WLKeyStoreManager.WLKeystoreType.SSL_KEYSTORE), wlKeyStoreManager.getType(WLKeyStoreManager.WLKeystoreType.SSL_KEYSTORE), MASKED_PASSWORD);
				throw new RuntimeException(logger.getFormatter().format(ERROR_SSL_CONTEXT, wlKeyStoreManager.getPath(WLKeyStoreManager.WLKeystoreType.SSL_KEYSTORE), wlKeyStoreManager.getType(WLKeyStoreManager.WLKeystoreType.SSL_KEYSTORE), MASKED_PASSWORD));
			}
		
		}
	}

	private void assertNotInitialized() {
		if (initialized) throw new IllegalStateException("Cannot update the manager after initialization");
	}

	/**
	 * Returns an HttpClientContext rather than a socket; the shared pooled client does the actual
	 * connecting in execute. lazyInit runs first, so this is the call that freezes the
	 * configuration.
	 */
	@Override
	protected Object openConnection(final boolean connectAsActiveUser) {
		lazyInit();
		
		HttpClientContext context;
		
		if (connectAsActiveUser) {
			// Get connect as active user context from session
			context = AdapterSessionContainer.getSession().getOrCreateAdapterState(adapterName, HttpClientContext.class, new PrivilegedAction<HttpClientContext>(){
				@Override
				public HttpClientContext run() {
					// Create new context for active user
					UserIdentity activeUser = RssBrokerUtils.getUserRealmIdentity();
					// The active user's identity serves for both the target and the proxy,
					// replacing the configured server identities.
					return new HttpClientContext(HTTPConnectionManager.this,
							                     HTTPConnectionManager.this.target, HTTPConnectionManager.this.targetAuthPref, activeUser,
							                     HTTPConnectionManager.this.proxy, HTTPConnectionManager.this.proxyAuthPref, activeUser);
				}});
		}
		else {
			// Every caller not connecting as the active user shares this one context and its
			// configured identities.
			context = serverContext;
		}
		
		return context;
	}

	@Override
	protected void closeConnection(Object connection, boolean connectAsActiveUser) {
		// nothing to do
	}

	/**
	 * Relies on httpClient having been built by lazyInit, which openConnection does. The request
	 * always goes to the configured target; an IOException is wrapped unchecked with the original
	 * as its cause.
	 */
	HttpResponse execute(HttpRequest request, HttpContext context) {
		HttpResponse response;
		try {
			response = httpClient.execute(target, request, context);
		}
		catch (IOException e) {
			throw new RuntimeException("Http request failed: " + e, e);
		}
		return response;
	}

	@Override
	public void destroy() {
		// The client exists only after lazyInit, so the shutdown is skipped when no connection was
		// ever opened.
		super.destroy();
		// Clean resources held by the connection
		if (initialized) httpClient.getConnectionManager().shutdown();
	}

	@Override
	public List<ConnectivityEntry> getConnectivityDetails() {

		List<ConnectivityEntry> connectivity = new ArrayList<ConnectivityEntry>();

		connectivity.add(new ConnectivityEntry(CONNECTION_MANAGER_TYPE_STR, "HTTP"));
		connectivity.add(new ConnectivityEntry("Domain:", target.getHostName()));
		connectivity.add(new ConnectivityEntry("Protocol:", target.getSchemeName()));
		connectivity.add(new ConnectivityEntry("Port:", Integer.toString(target.getPort())));

		boolean useProxy = proxy != null;
		connectivity.add(new ConnectivityEntry("Use Proxy:", Boolean.toString(useProxy)));
		if (useProxy) {
			connectivity.add(new ConnectivityEntry("Proxy Domain:", proxy.getHostName()));
			connectivity.add(new ConnectivityEntry("Proxy Protocol:", proxy.getSchemeName()));
			connectivity.add(new ConnectivityEntry("Proxy Port:", Integer.toString(proxy.getPort())));
		}

		return connectivity;
	}

	@Override
	public boolean equals(Object other) {
		if (other == this) {
			return true;
		}

		if ( other instanceof HTTPConnectionManager ) {
			Object[]
			         thisState = new Object[] {target, cookiePolicy, maxRedirects, numConnections},
			         thatState = new Object[] {((HTTPConnectionManager) other).target,
			                                   ((HTTPConnectionManager) other).cookiePolicy,
			                                   ((HTTPConnectionManager) other).maxRedirects,
			                                   ((HTTPConnectionManager) other).numConnections};
			return Arrays.equals(thisState, thatState);
		}
		else {
			return false;
		}
	}
}
