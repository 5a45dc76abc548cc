package com.ralsalor.server.auth.api;

import java.io.Serializable;
import java.util.Map;

/**
 * The checking side of a realm: it validates the credentials an authenticator read and makes the
 * identity of the user. One instance serves one login of one session.
 */
public abstract class RalsaLorLoginModuleBase implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * @param options the login module's parameters; the module removes those it uses
	 */
	public abstract void init(Map<String, String> options) throws MissingConfigurationOptionException, BadConfigurationOptionException;

	/**
	 * @param authenticationData the credentials, or "jsIdentity" holding an identity set by a script
	 * @return true when the credentials are accepted
	 */
	public abstract boolean login(Map<String, Object> authenticationData);

	/** @return the identity of the accepted login, proven by the named login module */
	public abstract UserIdentity createIdentity(String loginModule);

	public abstract void logout();
}
