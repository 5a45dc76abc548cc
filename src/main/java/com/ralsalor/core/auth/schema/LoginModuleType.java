package com.ralsalor.core.auth.schema;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;

/**
 * &lt;loginModule name audit&gt; with &lt;className&gt; and &lt;parameter&gt;s. The SSO device
 * login module is not read from the file: it is set when a security test enables SSO.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class LoginModuleType {

	@XmlAttribute(required = true)
	protected String name;
	@XmlAttribute
	protected boolean audit;
	protected String className;
	protected List<ParameterType> parameter = new ArrayList<ParameterType>();
	@XmlTransient
	protected String ssoDeviceLoginModule;

	public String getName() {
		return name;
	}

	public boolean isAudit() {
		return audit;
	}

	public String getClassName() {
		return className;
	}

	public List<ParameterType> getParameter() {
		return parameter;
	}

	public String getSsoDeviceLoginModule() {
		return ssoDeviceLoginModule;
	}

	public void setSsoDeviceLoginModule(String ssoDeviceLoginModule) {
		this.ssoDeviceLoginModule = ssoDeviceLoginModule;
	}
}
