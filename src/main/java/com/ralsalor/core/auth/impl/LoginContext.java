package com.ralsalor.core.auth.impl;

import com.ibm.json.java.JSONObject;
import com.ralsalor.core.auth.api.ProtectedResource;
import com.ralsalor.server.auth.api.AuthenticationResult;
import com.ralsalor.server.auth.api.AuthenticationStatus;
import com.ralsalor.server.auth.api.RalsaLorAuthenticator;
import com.ralsalor.server.auth.api.RalsaLorLoginModuleBase;
import com.ralsalor.server.auth.api.UserIdentity;

import java.io.IOException;
import java.io.Serializable;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The login of one session in one realm: the realm's authenticator reads the credentials, its
 * login module checks them and makes the identity.
 */
public class LoginContext implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String realmName;
	private final String loginModuleName;
	private final RalsaLorAuthenticator authenticator;
	private final RalsaLorLoginModuleBase loginModule;
	private final String onLoginUrl;
	private UserIdentity identity;
	private boolean loginSuccessful;

	public LoginContext(String realmName, String loginModuleName, RalsaLorAuthenticator authenticator,
			RalsaLorLoginModuleBase loginModule, String onLoginUrl) {
		this.realmName = realmName;
		this.loginModuleName = loginModuleName;
		this.authenticator = authenticator;
		this.loginModule = loginModule;
		this.onLoginUrl = onLoginUrl;
	}

	/** The login of an identity already proven by its login module. */
	public LoginContext(String realmName, UserIdentity identity, RalsaLorAuthenticator authenticator,
			RalsaLorLoginModuleBase loginModule, String onLoginUrl) {
		this(realmName, identity.loginModule, authenticator, loginModule, onLoginUrl);
		this.identity = identity;
		this.loginSuccessful = true;
	}

	/**
	 * Lets the authenticator read the request; credentials it finds go to the login module. A
	 * finished login does not look at requests any more.
	 */
	public AuthenticationResult processRequest(HttpServletRequest request, HttpServletResponse response,
			boolean isAccessToProtectedResource) {
		if (loginSuccessful) {
			return AuthenticationResult.createFrom(AuthenticationStatus.REQUEST_NOT_RECOGNIZED);
		}
		AuthenticationResult result;
		try {
			result = authenticator.processRequest(request, response, isAccessToProtectedResource);
		} catch (IOException e) {
			throw new RuntimeException("Authentication in realm " + realmName + " failed: " + e, e);
		} catch (ServletException e) {
			throw new RuntimeException("Authentication in realm " + realmName + " failed: " + e, e);
		}
		if (result.getStatus() == AuthenticationStatus.SUCCESS) {
			return setAuthenticationData(authenticator.getAuthenticationData(), request, response);
		}
		return result;
	}

	/**
	 * Hands the credentials to the login module: SUCCESS when it accepts them, FAILURE otherwise.
	 */
	public AuthenticationResult setAuthenticationData(Map<String, Object> authData, HttpServletRequest request,
			HttpServletResponse response) {
		if (loginModule.login(authData)) {
			identity = loginModule.createIdentity(loginModuleName);
			loginSuccessful = true;
			return AuthenticationResult.createFrom(AuthenticationStatus.SUCCESS);
		}
		return AuthenticationResult.createFrom(AuthenticationStatus.FAILURE);
	}

	/**
	 * After a successful login, sends the client to the realm's onLoginUrl when it has one, or
	 * lets the authenticator answer.
	 * @return true when the response is written
	 */
	public boolean handleCustomLoginOnSuccess(HttpServletRequest request, HttpServletResponse response) throws IOException {
		if (onLoginUrl != null) {
			response.sendRedirect(onLoginUrl);
			return true;
		}
		return authenticator.changeResponseOnSuccess(request, response);
	}

	@SuppressWarnings("unchecked")
	public void addChallengeToComposite(JSONObject challenge, JSONObject composite) {
		composite.put(realmName, challenge);
	}

	/** Adds this realm's identity, once proven, to the "userIdentities" of the response. */
	@SuppressWarnings("unchecked")
	public void addIdentityToJSONResponse(HttpServletRequest request, JSONObject response, ProtectedResource resource) {
		if (!loginSuccessful) {
			return;
		}
		JSONObject identities = (JSONObject) response.get("userIdentities");
		if (identities == null) {
			identities = new JSONObject();
			response.put("userIdentities", identities);
		}
		JSONObject json = new JSONObject();
		json.put("userId", identity.name);
		json.put("displayName", identity.displayName);
		json.put("loginModule", identity.loginModule);
		identities.put(realmName, json);
	}

	public void logout() {
		loginModule.logout();
		loginSuccessful = false;
		identity = null;
	}

	public boolean isLoginSuccessfull() {
		return loginSuccessful;
	}

	public UserIdentity getIdentity() {
		return identity;
	}

	public String getLoginModuleName() {
		return loginModuleName;
	}

	public String getRealmName() {
		return realmName;
	}
}
