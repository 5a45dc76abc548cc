/*
 * Binds the proxy element by field access: protocol, domain and port stay text, and authentication
 * is null when the proxy has none.
 */
package com.ralsalor.adapters.http.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/** &lt;proxy&gt;: &lt;protocol&gt;, &lt;domain&gt;, &lt;port&gt; and &lt;authentication&gt;. */
@XmlAccessorType(XmlAccessType.FIELD)
public class HttpProxyType {

	protected String protocol;
	protected String domain;
	protected String port;
	protected HttpAuthenticationType authentication;

	public String getProtocol() {
		return protocol;
	}

	public String getDomain() {
		return domain;
	}

	public String getPort() {
		return port;
	}

	public HttpAuthenticationType getAuthentication() {
		return authentication;
	}
}
