/*
 * Keeps one back-end user's state: one cookie store and one credentials provider, built once in
 * the constructor and held in a single HttpContext. Every request goes through prepare and then to
 * the manager. prepare writes the target's preferred scheme names, the proxy route and the proxy's
 * scheme names into the request's own parameters. executeAs keeps the same cookies but puts
 * another identity's target credentials on a child context, so the shared context's credentials
 * stay as they were. addCookies fills the same store that both execute paths read and write.
 */
package com.ralsalor.adapters.http;

import com.ralsalor.adapters.http.schema.AuthenticationScheme;
import com.ralsalor.adapters.http.schema.NTLMAuthentication;
import com.ralsalor.server.auth.api.UserIdentity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.auth.params.AuthPNames;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/**
 * The state of one user of a back end: its cookies, and the credentials (with the preferred
 * authentication schemes) it presents to the target server and to the proxy.
 */
@SuppressWarnings("deprecation")
public class HttpClientContext {

	private final HTTPConnectionManager manager;
	private final HttpHost target;
	private final Map<String, AuthenticationScheme> targetAuthPref;
	private final HttpHost proxy;
	private final Map<String, AuthenticationScheme> proxyAuthPref;
	/**
	 * Field initializers run before the constructor body, so the store already exists when
	 * createContext registers it.
	 */
	private final BasicCookieStore cookieStore = new BasicCookieStore();
	private final HttpContext context;

	public HttpClientContext(HTTPConnectionManager manager, HttpHost target, Map<String, AuthenticationScheme> targetAuthPref,
			UserIdentity targetIdentity, HttpHost proxy, Map<String, AuthenticationScheme> proxyAuthPref, UserIdentity proxyIdentity) {
		this.manager = manager;
		this.target = target;
		this.targetAuthPref = targetAuthPref;
		this.proxy = proxy;
		this.proxyAuthPref = proxyAuthPref;
		// createContext reads target, proxy and both preference maps from the fields, so it must
		// run after they are assigned.
		this.context = createContext(targetIdentity, proxyIdentity);
	}

	private HttpContext createContext(UserIdentity targetIdentity, UserIdentity proxyIdentity) {
		CredentialsProvider credentials = new BasicCredentialsProvider();
		if (targetIdentity != null) {
			// The credentials are scoped to the target's host and port, so HttpClient offers them
			// only to that server; with no target identity the provider has no entry for it.
			credentials.setCredentials(new AuthScope(target.getHostName(), target.getPort()), toCredentials(targetIdentity, targetAuthPref));
		}
		// Proxy credentials are registered only when both a proxy and its identity are given; an
		// identity without a proxy is dropped.
		if (proxy != null && proxyIdentity != null) {
			credentials.setCredentials(new AuthScope(proxy.getHostName(), proxy.getPort()), toCredentials(proxyIdentity, proxyAuthPref));
		}
		HttpContext httpContext = new BasicHttpContext();
		httpContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
		httpContext.setAttribute(ClientContext.CREDS_PROVIDER, credentials);
		return httpContext;
	}

	/** NTLM needs the workstation with the user name; the other schemes take name and password. */
	private static Credentials toCredentials(UserIdentity identity, Map<String, AuthenticationScheme> authPref) {
		// Only the presence of an "NTLM" key decides the credential type, and its value must be an
		// NTLMAuthentication or the cast throws ClassCastException; the NT domain is always passed
		// as null.
		AuthenticationScheme ntlm = authPref == null ? null : authPref.get("NTLM");
		if (ntlm != null) {
			return new NTCredentials(identity.name, identity.password, ((NTLMAuthentication) ntlm).getWorkstation(), null);
		}
		return new UsernamePasswordCredentials(identity.name, identity.password);
	}

	/** Runs the request with this context's cookies and credentials. */
	public HttpResponse execute(HttpRequest request) throws IOException {
		return manager.execute(prepare(request), context);
	}

	/**
	 * Runs the request with this context's cookies, as the given identity (to the target server).
	 */
	public HttpResponse executeAs(HttpRequest request, UserIdentity identity) throws IOException {
		BasicCredentialsProvider credentials = new BasicCredentialsProvider();
		credentials.setCredentials(new AuthScope(target.getHostName(), target.getPort()), toCredentials(identity, targetAuthPref));
		// Lookups that miss on this child context fall back to context, so the cookie store is
		// shared and cookies received here land in it, while CREDS_PROVIDER is overridden only for
		// this request.
		HttpContext asContext = new BasicHttpContext(context);
		asContext.setAttribute(ClientContext.CREDS_PROVIDER, credentials);
		return manager.execute(prepare(request), asContext);
	}

	private HttpRequest prepare(HttpRequest request) {
		// The names are the map's keys in its iteration order; for example, keys "NTLM" then
		// "Basic" make HttpClient try NTLM first. An empty or null map leaves HttpClient's own
		// preference.
		if (targetAuthPref != null && !targetAuthPref.isEmpty()) {
			request.getParams().setParameter(AuthPNames.TARGET_AUTH_PREF, new ArrayList<String>(targetAuthPref.keySet()));
		}
		// prepare changes the caller's request in place; preparing the same request twice just
		// writes the same values again.
		if (proxy != null) {
			request.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
			if (proxyAuthPref != null && !proxyAuthPref.isEmpty()) {
				request.getParams().setParameter(AuthPNames.PROXY_AUTH_PREF, new ArrayList<String>(proxyAuthPref.keySet()));
			}
		}
		return request;
	}

	/** Adds cookies to send; one without a domain belongs to the target host. */
	public void addCookies(List<BasicClientCookie> cookies) {
		for (BasicClientCookie cookie : cookies) {
			// A cookie without a domain gets the target's host name so the store sends it there; a
			// cookie that already has a domain keeps it.
			if (cookie.getDomain() == null) {
				cookie.setDomain(target.getHostName());
			}
			cookieStore.addCookie(cookie);
		}
	}
}
