/*
 * Static lookups of server services. The authentication bean comes by name from the bean factory,
 * the widget service from GadgetUtils, and the login configuration service through the
 * authentication bean. Nothing is cached, so every call looks the service up again.
 */
package com.ralsalor.console.application;

import com.ralsalor.core.auth.impl.AuthenticationServiceBean;
import com.ralsalor.core.auth.impl.LoginConfigurationService;
import com.ralsalor.core.util.RssBrokerUtils;
import com.ralsalor.gadgets.api.WidgetService;
import com.ralsalor.gadgets.utils.GadgetUtils;

/**
 * The services of the running server.
 */
public class Services {

	public static AuthenticationServiceBean getAuthService() {
		return (AuthenticationServiceBean) RssBrokerUtils.getBeanFactory().getBean("ralsalorAuthenticationService");
	}

	public static WidgetService getWidgetService() {
		return GadgetUtils.getWidgetService();
	}

	public static LoginConfigurationService getLoginService() {
		return getAuthService().getLoginConfigurationService();
	}
}
