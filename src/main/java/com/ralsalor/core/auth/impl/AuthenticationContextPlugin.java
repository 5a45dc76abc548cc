package com.ralsalor.core.auth.impl;

/**
 * State that lives as long as one session's authentication context: one instance per class,
 * made on first use and destroyed with the context.
 */
public abstract class AuthenticationContextPlugin {

	protected AuthenticationContext authenticationContext;

	public void setAuthenticationContext(AuthenticationContext authenticationContext) {
		this.authenticationContext = authenticationContext;
	}

	public abstract void destroy();
}
