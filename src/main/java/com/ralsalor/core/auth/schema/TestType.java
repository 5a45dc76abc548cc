/*
 * Binds a test of a custom security test: the realm it checks and whether that realm proves the
 * user.
 */
package com.ralsalor.core.auth.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/** &lt;test realm isInternalUserID&gt; of a custom test. */
@XmlAccessorType(XmlAccessType.FIELD)
public class TestType {

	@XmlAttribute(required = true)
	protected String realm;
	/**
	 * A Boolean, so it is null when absent; SecurityEntry treats null like false and builds a
	 * CUSTOM entry.
	 */
	@XmlAttribute
	protected Boolean isInternalUserID;

	public String getRealm() {
		return realm;
	}

	public Boolean isIsInternalUserID() {
		return isInternalUserID;
	}
}
