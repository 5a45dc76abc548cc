/*
 * Form-login authenticator with per-instance state. init takes the realm name from the options.
 * processRequest either captures credentials from a login POST, which the caller then reads
 * through getAuthenticationData, or answers a protected request with a challenge. After a
 * successful login, changeResponseOnSuccess writes a JSON confirmation as the response to the
 * login request. The credentials map is transient, so it is dropped when the object is serialized.
 */
package com.ralsalor.core.auth.ext;

import com.ibm.json.java.JSONObject;
import com.ralsalor.server.auth.api.AuthenticationResult;
import com.ralsalor.server.auth.api.AuthenticationStatus;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Form login: a POST to a path that ends with j_security_check carries j_username and j_password;
 * any other request for a protected resource gets a JSON challenge that names the realm and the
 * form's action.
 */
public class FormAuthenticator implements RalsalorProtocolAuthenticator {

	private static final long serialVersionUID = 1L;

	public static final String LOGIN_ACTION = "j_security_check";

	private String realmName;
	private transient Map<String, Object> authenticationData;

	@Override
	public void init(Map<String, String> options) {
		// remove() takes the option out of the map it was given, so the caller's options map is
		// changed.
		realmName = options.remove("realmName");
	}

	@Override
	@SuppressWarnings("unchecked")
	public AuthenticationResult processRequest(HttpServletRequest request, HttpServletResponse response,
			boolean isAccessToProtectedResource) {
		// Only the URI suffix is tested, so any path ending in j_security_check, such as
		// /app/j_security_check, counts as the login action.
		if ("POST".equals(request.getMethod()) && request.getRequestURI().endsWith(LOGIN_ACTION)) {
			String username = request.getParameter("j_username");
			// A missing user name fails at once. A missing password is stored as null and left for
			// the login module to judge.
			if (username == null) {
				return AuthenticationResult.createFrom(AuthenticationStatus.FAILURE);
			}
			// Each login POST builds a fresh map, replacing any credentials captured before.
			authenticationData = new HashMap<String, Object>();
			authenticationData.put("username", username);
			authenticationData.put("password", request.getParameter("j_password"));
			return AuthenticationResult.createFrom(AuthenticationStatus.SUCCESS);
		}
		if (isAccessToProtectedResource) {
			AuthenticationResult result = AuthenticationResult.createFrom(AuthenticationStatus.CLIENT_INTERACTION_REQUIRED);
			JSONObject challenge = new JSONObject();
			challenge.put("realm", realmName);
			challenge.put("loginForm", LOGIN_ACTION);
			result.setJson(challenge);
			return result;
		}
		// A request that is neither a login POST nor for a protected resource is left
		// unrecognized.
		return AuthenticationResult.createFrom(AuthenticationStatus.REQUEST_NOT_RECOGNIZED);
	}

	@Override
	public Map<String, Object> getAuthenticationData() {
		return authenticationData;
	}

	/** Answers the login POST itself with {"authenticated":true,"realm":...}. */
	@Override
	@SuppressWarnings("unchecked")
	public boolean changeResponseOnSuccess(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// Unlike processRequest, this method checks only the URI suffix and not the HTTP method.
		if (!request.getRequestURI().endsWith(LOGIN_ACTION)) {
			return false;
		}
		JSONObject json = new JSONObject();
		json.put("authenticated", Boolean.TRUE);
		json.put("realm", realmName);
		response.setContentType("application/json; charset=utf-8");
		response.getWriter().write(json.toString());
		// Flushing commits the response, so nothing later can change its status or headers.
		response.flushBuffer();
		return true;
	}
}
