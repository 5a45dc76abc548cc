/*
 * Binds securityTests to a single mixed list, where each child's element name picks its subclass.
 */
package com.ralsalor.core.auth.schema;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;

/** &lt;securityTests&gt;: mobile, web and custom tests in document order. */
@XmlAccessorType(XmlAccessType.FIELD)
public class SecurityTestsList {

	/**
	 * mobileSecurityTest maps to MobileSecurityTestType, webSecurityTest to WebSecurityTestType
	 * and customSecurityTest to CustomSecurityTestType. One list keeps their interleaved document
	 * order, and any new kind of test needs a mapping here.
	 */
	@XmlElements({
		@XmlElement(name = "mobileSecurityTest", type = MobileSecurityTestType.class),
		@XmlElement(name = "webSecurityTest", type = WebSecurityTestType.class),
		@XmlElement(name = "customSecurityTest", type = CustomSecurityTestType.class)
	})
	protected List<SecurityTestType> mobileSecurityTestOrWebSecurityTestOrCustomSecurityTest = new ArrayList<SecurityTestType>();

	/**
	 * Callers must check each element's runtime type to reach the children specific to its kind.
	 */
	public List<SecurityTestType> getMobileSecurityTestOrWebSecurityTestOrCustomSecurityTest() {
		return mobileSecurityTestOrWebSecurityTestOrCustomSecurityTest;
	}
}
