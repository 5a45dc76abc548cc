/*
 * Binds a mobileSecurityTest: its name plus up to three optional checks, which SecurityEntry turns
 * into app, device and user entries.
 */
package com.ralsalor.core.auth.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/** &lt;mobileSecurityTest name&gt; with &lt;testAppAuthenticity/&gt;, &lt;testDeviceId&gt; and &lt;testUser&gt;, each optional. */
@XmlAccessorType(XmlAccessType.FIELD)
public class MobileSecurityTestType extends SecurityTestType {

	/**
	 * Each of the three is null when its element is missing, so callers must test it before
	 * building an entry.
	 */
	protected TestAppAuthenticityType testAppAuthenticity;
	protected TestDeviceIdType testDeviceId;
	protected TestUserType testUser;

	public TestAppAuthenticityType getTestAppAuthenticity() {
		return testAppAuthenticity;
	}

	public TestDeviceIdType getTestDeviceId() {
		return testDeviceId;
	}

	public TestUserType getTestUser() {
		return testUser;
	}
}
