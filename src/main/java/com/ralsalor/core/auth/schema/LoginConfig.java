/*
 * JAXB root of the loginConfiguration document, holding its four sections: static resources,
 * security tests, realms and login modules.
 */
package com.ralsalor.core.auth.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The authentication configuration: the root element of authenticationConfig.xml.
 */
@XmlRootElement(name = "loginConfiguration")
@XmlAccessorType(XmlAccessType.FIELD)
public class LoginConfig {

	/**
	 * None of these is initialised, so each is null when its element is absent from the document.
	 */
	protected ResourceList staticResources;
	protected SecurityTestsList securityTests;
	protected RealmList realms;
	protected LoginModuleList loginModules;

	public ResourceList getStaticResources() {
		return staticResources;
	}

	public SecurityTestsList getSecurityTests() {
		return securityTests;
	}

	public RealmList getRealms() {
		return realms;
	}

	public LoginModuleList getLoginModules() {
		return loginModules;
	}
}
