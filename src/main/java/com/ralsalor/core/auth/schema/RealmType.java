/*
 * Binds one realm: its name, the login module it uses, an optional alias, and its class, login URL
 * and parameters.
 */
package com.ralsalor.core.auth.schema;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/** &lt;realm name loginModule alias&gt; with &lt;className&gt;, &lt;onLoginUrl&gt; and &lt;parameter&gt;s. */
@XmlAccessorType(XmlAccessType.FIELD)
public class RealmType {

	@XmlAttribute(required = true)
	protected String name;
	/**
	 * Refers to a loginModule by its name attribute. The binding itself does not check that such a
	 * module exists.
	 */
	@XmlAttribute(required = true)
	protected String loginModule;
	/**
	 * Optional, so it is null when the attribute is absent.
	 */
	@XmlAttribute
	protected String alias;
	protected String className;
	protected String onLoginUrl;
	/**
	 * Starts empty, so a realm without parameters gives an empty list.
	 */
	protected List<ParameterType> parameter = new ArrayList<ParameterType>();

	public String getName() {
		return name;
	}

	public String getLoginModule() {
		return loginModule;
	}

	public String getAlias() {
		return alias;
	}

	public String getClassName() {
		return className;
	}

	public String getOnLoginUrl() {
		return onLoginUrl;
	}

	public List<ParameterType> getParameter() {
		return parameter;
	}
}
