/*
 * Binds the authentication element. Each basic, digest, ntlm or spnego child becomes the matching
 * AuthenticationScheme subclass, appended to one list in document order, which is the preference
 * order. serverIdentity is held beside them.
 */
package com.ralsalor.adapters.http.schema;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;

/** &lt;authentication&gt;: the schemes in order of preference, then &lt;serverIdentity&gt;. */
@XmlAccessorType(XmlAccessType.FIELD)
public class HttpAuthenticationType {

	/**
	 * The element name picks the subclass, so one list can hold mixed schemes in order. The field
	 * starts as an empty list, and the getter returns that live list, not a copy.
	 */
	@XmlElements({
		@XmlElement(name = "basic", type = BasicAuthentication.class),
		@XmlElement(name = "digest", type = DigestAuthentication.class),
		@XmlElement(name = "ntlm", type = NTLMAuthentication.class),
		@XmlElement(name = "spnego", type = SPNEGOAuthentication.class)
	})
	protected List<AuthenticationScheme> basicOrDigestOrNtlm = new ArrayList<AuthenticationScheme>();
	protected ServerIdentityType serverIdentity;

	public List<AuthenticationScheme> getBasicOrDigestOrNtlm() {
		return basicOrDigestOrNtlm;
	}

	public ServerIdentityType getServerIdentity() {
		return serverIdentity;
	}
}
