/*
 * Binds the workstation attribute of the ntlm element; HttpClientContext reads it when it builds
 * NTCredentials, and it is null when the attribute is absent.
 */
package com.ralsalor.adapters.http.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/** &lt;ntlm workstation/&gt; */
@XmlAccessorType(XmlAccessType.FIELD)
public class NTLMAuthentication extends AuthenticationScheme {

	@XmlAttribute
	protected String workstation;

	public String getWorkstation() {
		return workstation;
	}

	public void setWorkstation(String workstation) {
		this.workstation = workstation;
	}
}
