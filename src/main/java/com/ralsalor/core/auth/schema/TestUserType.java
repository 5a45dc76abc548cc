/*
 * Binds testUser: the realm that proves the user and an optional SSO flag.
 */
package com.ralsalor.core.auth.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/** &lt;testUser realm sso&gt; */
@XmlAccessorType(XmlAccessType.FIELD)
public class TestUserType {

	@XmlAttribute(required = true)
	protected String realm;
	/**
	 * Null when the attribute is absent, so unboxing it directly would throw a
	 * NullPointerException.
	 */
	@XmlAttribute
	protected Boolean sso;

	public String getRealm() {
		return realm;
	}

	public Boolean isSso() {
		return sso;
	}
}
