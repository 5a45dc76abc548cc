/*
 * Binds the username and password child elements as plain strings; each is null when its element
 * is absent.
 */
package com.ralsalor.adapters.http.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/** &lt;serverIdentity&gt;: &lt;username&gt; and &lt;password&gt;. */
@XmlAccessorType(XmlAccessType.FIELD)
public class ServerIdentityType {

	protected String username;
	protected String password;

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}
}
