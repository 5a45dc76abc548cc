/*
 * Binds the loginModules element to its loginModule children, in document order.
 */
package com.ralsalor.core.auth.schema;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/** &lt;loginModules&gt; */
@XmlAccessorType(XmlAccessType.FIELD)
public class LoginModuleList {

	/**
	 * Empty, not null, when no loginModule is present.
	 */
	protected List<LoginModuleType> loginModule = new ArrayList<LoginModuleType>();

	public List<LoginModuleType> getLoginModule() {
		return loginModule;
	}
}
