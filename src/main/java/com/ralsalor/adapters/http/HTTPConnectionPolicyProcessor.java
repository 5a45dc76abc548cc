/*
 * Turns an HTTP back-end connection policy from configuration into a configured
 * HTTPConnectionManager. Host, protocol, port, NTLM workstation and server credentials all pass
 * through RalsalorConfiguration.parseStringValue first. Authentication entries become a
 * scheme-name map whose keys the manager relies on, such as "negotiate".
 */
package com.ralsalor.adapters.http;

import com.ralsalor.adapters.http.schema.AuthenticationScheme;
import com.ralsalor.adapters.http.schema.BasicAuthentication;
import com.ralsalor.adapters.http.schema.DigestAuthentication;
import com.ralsalor.adapters.http.schema.HTTPConnectionPolicyType;
import com.ralsalor.adapters.http.schema.HttpAuthenticationType;
import com.ralsalor.adapters.http.schema.HttpProxyType;
import com.ralsalor.adapters.http.schema.NTLMAuthentication;
import com.ralsalor.adapters.http.schema.SPNEGOAuthentication;
import com.ralsalor.adapters.http.schema.ServerIdentityType;
import com.ralsalor.integration.model.ConnectionManager;
import com.ralsalor.integration.processors.ConnectionPolicyProcessor;
import com.ralsalor.integration.schema.BackendConnectionPolicy;
import com.ralsalor.server.auth.api.UserIdentity;
import com.ralsalor.server.bundle.api.RalsalorConfiguration;

import java.util.LinkedHashMap;
import java.util.List;

import org.apache.http.HttpHost;

public class HTTPConnectionPolicyProcessor implements ConnectionPolicyProcessor {

	private static final String DEFAULT_PROTOCOL = "http";

	@Override
	public ConnectionManager getConnectionPolicy(BackendConnectionPolicy connectionPolicy) {
		if (!(connectionPolicy instanceof HTTPConnectionPolicyType)) {
			// Any other policy subtype is rejected here, before any manager is built.
			throw new RuntimeException("Invalid BackendConnectionPolicy. Expected HTTPConnectionPolicyType, found " + connectionPolicy.getClass().getName());
		}
		HTTPConnectionPolicyType policy = (HTTPConnectionPolicyType) connectionPolicy;
		
		HttpHost target = parseHost(policy.getProtocol(), policy.getDomain(), policy.getPort());
		
		HTTPConnectionManager manager = new HTTPConnectionManager(target, 
		                                                          policy.getMaxRedirects(), 
		                                                          policy.getSslCertificateAlias(), 
		                                                          policy.getSslCertificatePassword());
	
		manager.setCookiePolicy(policy.getCookiePolicy());
		
		LinkedHashMap<String, AuthenticationScheme> authSchemes;
		UserIdentity serverIdentity;
		
		//Set target server identity
		HttpAuthenticationType targetAuth = policy.getAuthentication();
		// Without an authentication element, the manager keeps its default empty scheme map and a
		// null identity.
		if (targetAuth != null) {
			authSchemes = getAuthenticationSchemes(targetAuth);
			serverIdentity = getServerIdentity(targetAuth);
			manager.setTargetAuthentication(authSchemes, serverIdentity);
		}
		
		//Set proxy server identity
		HttpProxyType proxy = policy.getProxy();
		if (proxy != null) {
			HttpHost proxyHost = parseHost(proxy.getProtocol(), proxy.getDomain(), proxy.getPort());
			
			HttpAuthenticationType proxyAuth = proxy.getAuthentication();
			// A proxy without authentication is still set, with a null scheme map and a null
			// identity.
			authSchemes = proxyAuth == null ? null : getAuthenticationSchemes(proxyAuth);
			serverIdentity = proxyAuth == null ? null : getServerIdentity(proxyAuth);
			manager.setProxy(proxyHost, authSchemes, serverIdentity);
		}
		
		return manager;
	}

	/**
	 * A blank or missing protocol falls back to "http" before resolution. The port is resolved and
	 * then parsed, so "8080" gives 8080, "abc" throws, and a missing port gives -1, which HttpHost
	 * treats as the scheme's default port.
	 */
	private HttpHost parseHost(String protocol, String domain, String portStr) {
		// Default protocol
		protocol = (protocol == null || protocol.trim().isEmpty()) ? DEFAULT_PROTOCOL : protocol;
		protocol = resolveValue(protocol);
		
		int port = -1;
		if (portStr != null) {
			try {
				port = Integer.valueOf(resolveValue(portStr));
			}
			catch (NumberFormatException e) {
				throw new RuntimeException("Element <port> must be a number.");
			}
		}

		domain = resolveValue(domain);
		return new HttpHost(domain, port, protocol);
	}

	/**
	 * Returns null when no server identity is configured; otherwise the resolved username is
	 * passed for both name arguments of UserIdentity.
	 */
	private UserIdentity getServerIdentity(HttpAuthenticationType authentication) {
		UserIdentity serverIdentity;
		ServerIdentityType identityType = authentication.getServerIdentity();
		if (identityType == null) {
			serverIdentity = null;
		}
		else {
			String username = resolveValue(identityType.getUsername());
			String password = resolveValue(identityType.getPassword());
			serverIdentity = new UserIdentity("configured-server-identity", username, username, null, null, password);
		}
		return serverIdentity;
	}

	@SuppressWarnings("unchecked")
	private LinkedHashMap<String, AuthenticationScheme> getAuthenticationSchemes(HttpAuthenticationType authentication) {
		
		String schemeName;
		
		LinkedHashMap<String, AuthenticationScheme> authenticationSchemes = new LinkedHashMap<String, AuthenticationScheme>();
		
		List<AuthenticationScheme> list = authentication.getBasicOrDigestOrNtlm();
		for (AuthenticationScheme scheme : list) {
			if (scheme instanceof BasicAuthentication) {
				schemeName = "Basic";
			}
			else if (scheme instanceof DigestAuthentication) {
				schemeName = "Digest";
			}
			else if (scheme instanceof NTLMAuthentication) {
				schemeName = "NTLM";
				NTLMAuthentication ntlmScheme = (NTLMAuthentication)scheme;
				// The resolved workstation is written back into the configuration object itself,
				// so later readers of that object see the resolved value.
				ntlmScheme.setWorkstation(resolveValue(ntlmScheme.getWorkstation()));
			}
			else if (scheme instanceof SPNEGOAuthentication) {
				// This key must stay "negotiate", since HTTPConnectionManager.lazyInit looks up
				// exactly that name to register SPNEGO.
				schemeName = "negotiate";
			}
			else throw new RuntimeException("Unsupported HTTP authentication type: " + scheme.getClass());
			
			authenticationSchemes.put(schemeName, scheme);
		}
		
		return authenticationSchemes;
	}

	/**
	 * Null passes through unchanged, so optional elements stay null instead of reaching the
	 * configuration parser.
	 */
	private String resolveValue(String value) { 
		return value == null ? null : RalsalorConfiguration.getInstance().parseStringValue(value);
	}

}
