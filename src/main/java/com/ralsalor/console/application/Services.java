package com.ralsalor.console.application;

import com.ralsalor.core.auth.impl.AuthenticationServiceBean;
import com.ralsalor.core.auth.impl.LoginConfigurationService;
import com.ralsalor.core.util.RssBrokerUtils;

/**
 * The services of the running server.
 */
public class Services {

	public static AuthenticationServiceBean getAuthService() {
		return (AuthenticationServiceBean) RssBrokerUtils.getBeanFactory().getBean("ralsalorAuthenticationService");
	}

	public static LoginConfigurationService getLoginService() {
		return getAuthService().getLoginConfigurationService();
	}
}
