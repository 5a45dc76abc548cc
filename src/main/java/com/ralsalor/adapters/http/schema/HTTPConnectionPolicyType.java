/*
 * JAXB binds the connectionPolicy element straight into these fields by field access, and the
 * getters expose them read-only. port stays text like the other values, so ${setting} placeholders
 * can stand in it. A new instance starts with maxRedirects 10 and cookiePolicy BEST_MATCH, and
 * JAXB overwrites a field only when its element is present.
 */
package com.ralsalor.adapters.http.schema;

import com.ralsalor.integration.schema.BackendConnectionPolicy;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * &lt;connectionPolicy&gt; of an HTTP back end: &lt;protocol&gt;, &lt;domain&gt;, &lt;port&gt;,
 * &lt;maxRedirects&gt;, &lt;cookiePolicy&gt;, &lt;sslCertificateAlias&gt;,
 * &lt;sslCertificatePassword&gt;, &lt;authentication&gt; and &lt;proxy&gt;. Values may hold
 * ${setting} placeholders.
 */
@XmlRootElement(name = "connectionPolicy")
@XmlAccessorType(XmlAccessType.FIELD)
public class HTTPConnectionPolicyType extends BackendConnectionPolicy {

	protected String protocol;
	protected String domain;
	protected String port;
	/**
	 * These initial values are what callers see when the element leaves maxRedirects or
	 * cookiePolicy out.
	 */
	protected int maxRedirects = 10;
	protected CookiePolicyType cookiePolicy = CookiePolicyType.BEST_MATCH;
	protected String sslCertificateAlias;
	protected String sslCertificatePassword;
	protected HttpAuthenticationType authentication;
	/**
	 * Null when there is no proxy element; authentication is likewise null when absent.
	 */
	protected HttpProxyType proxy;

	public String getProtocol() {
		return protocol;
	}

	public String getDomain() {
		return domain;
	}

	public String getPort() {
		return port;
	}

	public int getMaxRedirects() {
		return maxRedirects;
	}

	public CookiePolicyType getCookiePolicy() {
		return cookiePolicy;
	}

	public String getSslCertificateAlias() {
		return sslCertificateAlias;
	}

	public String getSslCertificatePassword() {
		return sslCertificatePassword;
	}

	public HttpAuthenticationType getAuthentication() {
		return authentication;
	}

	public HttpProxyType getProxy() {
		return proxy;
	}
}
