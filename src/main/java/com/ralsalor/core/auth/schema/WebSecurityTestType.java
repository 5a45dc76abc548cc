/*
 * Binds webSecurityTest: its name and a single testUser child.
 */
package com.ralsalor.core.auth.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/** &lt;webSecurityTest name&gt; with its &lt;testUser&gt;. */
@XmlAccessorType(XmlAccessType.FIELD)
public class WebSecurityTestType extends SecurityTestType {

	/**
	 * Null when the testUser element is missing.
	 */
	protected TestUserType testUser;

	public TestUserType getTestUser() {
		return testUser;
	}
}
