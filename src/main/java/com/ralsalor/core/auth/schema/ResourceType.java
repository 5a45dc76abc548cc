/*
 * Binds a resource: its id, the name of the security test that guards it, and its URL patterns.
 */
package com.ralsalor.core.auth.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/** &lt;resource id securityTest&gt; with &lt;urlPatterns&gt;: comma-separated paths, * matching anything. */
@XmlAccessorType(XmlAccessType.FIELD)
public class ResourceType {

	@XmlAttribute(required = true)
	protected String id;
	/**
	 * Names a security test by the name attribute of a SecurityTestType.
	 */
	@XmlAttribute(required = true)
	protected String securityTest;
	/**
	 * Kept as raw text: nothing here splits it on commas or expands the * wildcard.
	 */
	protected String urlPatterns;

	public String getId() {
		return id;
	}

	public String getSecurityTest() {
		return securityTest;
	}

	public String getUrlPatterns() {
		return urlPatterns;
	}
}
