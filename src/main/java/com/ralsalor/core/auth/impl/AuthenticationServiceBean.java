package com.ralsalor.core.auth.impl;

import com.ralsalor.server.auth.api.UserIdentity;

/**
 * The authentication service: the login configuration and the SSO store.
 */
public class AuthenticationServiceBean {

	private LoginConfigurationService loginConfigurationService;
	private SsoDAO ssoDao;

	public LoginConfigurationService getLoginConfigurationService() {
		return loginConfigurationService;
	}

	public void setLoginConfigurationService(LoginConfigurationService loginConfigurationService) {
		this.loginConfigurationService = loginConfigurationService;
	}

	public SsoDAO getSsoDao() {
		return ssoDao;
	}

	public void setSsoDao(SsoDAO ssoDao) {
		this.ssoDao = ssoDao;
	}

	/** @return the identity of the user realm of the resource the current request accesses, or null */
	public UserIdentity getUserRealmIdentity() {
		AuthenticationContext context = AuthenticationContext.getCurrentContext();
		return context == null ? null : context.getUserIdentityForCurrentResource();
	}
}
