package com.ralsalor.server.auth.api;

import java.io.IOException;
import java.io.Serializable;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The HTTP side of a realm: it reads a client's credentials from its requests, or answers with a
 * challenge. One instance serves one login of one session.
 */
public interface RalsaLorAuthenticator extends Serializable {

	/**
	 * @param options the realm's parameters; the authenticator removes those it uses
	 */
	void init(Map<String, String> options) throws MissingConfigurationOptionException, BadConfigurationOptionException;

	/**
	 * @param isAccessToProtectedResource true while a protected resource is requested
	 * @return SUCCESS when the request carries credentials (getAuthenticationData gives them),
	 * CLIENT_INTERACTION_REQUIRED with the JSON challenge, FAILURE, or REQUEST_NOT_RECOGNIZED
	 */
	AuthenticationResult processRequest(HttpServletRequest request, HttpServletResponse response,
			boolean isAccessToProtectedResource) throws IOException, ServletException;

	/** @return the credentials read by the last successful processRequest */
	Map<String, Object> getAuthenticationData();

	/**
	 * Called once the login module accepted the credentials.
	 * @return true when the authenticator wrote the response itself
	 */
	boolean changeResponseOnSuccess(HttpServletRequest request, HttpServletResponse response) throws IOException;
}
