package com.ralsalor.core.auth.impl;

import com.ibm.json.java.JSONObject;
import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.common.type.Environment;
import com.ralsalor.console.application.Services;
import com.ralsalor.core.auth.api.ProtectedResource;
import com.ralsalor.core.auth.ext.Device;
import com.ralsalor.core.bundle.CoreServiceManager;
import com.ralsalor.core.util.RssBrokerUtils;
import com.ralsalor.server.auth.api.AuthenticationResult;
import com.ralsalor.server.auth.api.AuthenticationStatus;
import com.ralsalor.server.auth.api.UserIdentity;
import com.ralsalor.server.auth.impl.RalsaLorAuthenticationException;
import com.ralsalor.server.report.api.GadgetReportsService;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.StringTokenizer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

import org.mozilla.javascript.Scriptable;

public class AuthenticationContext implements HttpSessionBindingListener {

	private static final String WL_AUTHENTICATION_FAILURE = "WL-Authentication-Failure";
	private static final JSONObject LOGIN_FAILED_MESSAGE = new JSONObject();
	/**
	 * the resource '{0}' should only be accessed when authenticated in realm '{1}'
	 */
	private static final String ERROR_UNAUTHENTICATED_REALM = "The resource ''{0}'' should only be accessed when authenticated in realm ''{1}''.";
	static {
		LOGIN_FAILED_MESSAGE.put("reason", "Login Failed");
	}

	private static final String WL_AUTHENTICATION_CONTEXT_ATTRIBUTE = "wl-authentication-context";

	private static final RalsalorServerLogger logger = new RalsalorServerLogger(AuthenticationContext.class, RalsalorLogger.MessagesBundles.CORE);

	public String getApplicationId() {
		return applicationId;
	}

	public void setApplicationId(String applicationId) {
		this.applicationId = applicationId;
	}

	// the authentication context of the current thread.
	// It is stored as a session attribute and assigned to the thread
	// through the static setters.
	private static ThreadLocal<AuthenticationContext> currentContext = new ThreadLocal<AuthenticationContext>();

	// the current login configuration service to be used for the context.
	private final LoginConfigurationService loginConfigService;

	// the session the context is bound to, may be null.
	private HttpSession session;
	// the application that will be using the context, may be null
	private String applicationId;

	// the map from login module name to the login contexts
	// needed to do the authentication.
	private Map<String, LoginContext> loginContexts = new HashMap<String, LoginContext>();

	// the map from the class of the plugin to the plugin instance
	private final Map<Class, AuthenticationContextPlugin> plugins = new HashMap<Class, AuthenticationContextPlugin>();

	// the stack of resources being processed
	private static ThreadLocal<Stack<ProtectedResource>> resourceStack = new ThreadLocal<Stack<ProtectedResource>>();

	private static ThreadLocal<HttpServletRequest> currentRequest = new ThreadLocal<HttpServletRequest>();
	private static ThreadLocal<HttpServletResponse> currentResponse = new ThreadLocal<HttpServletResponse>();

	public static AuthenticationContext getOrCreateAuthenticationContext(HttpSession session) {
		AuthenticationServiceBean authService = (AuthenticationServiceBean) RssBrokerUtils.getBeanFactory().getBean(
				"ralsalorAuthenticationService");

		AuthenticationContext context;
		// With a session, the context is cached as a session attribute so later requests reuse it;
		// without one, a fresh throwaway context is returned each time.
		if (session != null) {
			context = (AuthenticationContext) session.getAttribute(WL_AUTHENTICATION_CONTEXT_ATTRIBUTE);
			if (context == null) {
				context = new AuthenticationContext(authService.getLoginConfigurationService(), session);
				session.setAttribute(WL_AUTHENTICATION_CONTEXT_ATTRIBUTE, context);
			}
		} else {
			context = new AuthenticationContext(authService.getLoginConfigurationService(), session);
		}

		return context;
	}

	private AuthenticationContext(LoginConfigurationService loginConfigService, HttpSession session) {
		logger.debug("AuthenticationContext", "Create authentication context");
		this.loginConfigService = loginConfigService;
		this.session = session;
		// only the first facebook realm found is used.
		String facebookRealm = null;
		// Only keys starting with "facebook." count, and of those only the first returned by
		// getRealmKeys gets a standby login context up front.
		for (String key : loginConfigService.getRealmKeys()) {
			if (key.startsWith("facebook.")) {
				facebookRealm = key;
				break;
			}
		}
		if (facebookRealm != null) {
			String facebookLoginModule = loginConfigService.getLoginModuleName(facebookRealm);

			Map<String, String> options = new HashMap<String, String>();
			// The option key is set with an empty value; its presence alone is what gets passed to
			// the facebook login context.
			options.put("wl.auth.standby", "");
			loginContexts.put(facebookLoginModule, loginConfigService.createLoginContext(facebookRealm, options));
			logger.debug("AuthenticationContext", "Added facebook login context for the realm " + facebookRealm
					+ " to the new authentication context.");
		}

	}

	@Override
	public void valueBound(HttpSessionBindingEvent event) {
		// nothing to do

	}

	/**
	 * Logout from all the realms and destroy all plugins.
	 */
	@Override
	public void valueUnbound(HttpSessionBindingEvent event) {
		logger.debug("valueUnbound", "Destroy authentication context");
		for (LoginContext ctx : loginContexts.values()) {
			// Each logout is isolated so that one failing realm does not keep the others logged
			// in.
			try {
				ctx.logout();
			} catch (Throwable e) {
				logger.error(e, "valueUnbound", "logger.logoutFailed", ctx.getLoginModuleName());
				// if one login context failed to logout, try to logout from
				// others.
			}

		}
		loginContexts.clear();
		// Nulling the map makes any later use of this context fail, so it must not be reused after
		// being unbound.
		loginContexts = null;

		for (AuthenticationContextPlugin plugin : plugins.values()) {
			try {
				plugin.destroy();
			} catch (Throwable e) {
				logger.error(e, "valueUnbound", "logger.destroyOfPluginType", plugin.getClass().getName());

			}

		}
		// clear map for gc.
		plugins.clear();
	}

	/**
	 * Removes the context from its session, or destroys it directly when it has no session.
	 */
	public void destroy() {
		// Removing the attribute makes the container call valueUnbound; calling it directly as
		// well would log out twice.
		if (session != null) {
			session.removeAttribute(WL_AUTHENTICATION_CONTEXT_ATTRIBUTE);
		} else {
			valueUnbound(null);
		}
	}

	public static void setThreadContext(AuthenticationContext ctx) {
		currentContext.set(ctx);
		// The stack is kept across calls on the same thread, so nested resources accumulate until
		// clearThreadContext removes it.
		Stack<ProtectedResource> stack = resourceStack.get();
		// create the resource stack of this thread if missing
		if (stack == null) {
			stack = new Stack<ProtectedResource>();
			resourceStack.set(stack);

		}
	}

	/**
	 * Set thread-local variables that are only set on service invocations
	 */
	public static void setInvocationThreadContext(AuthenticationContext ctx, ProtectedResource currentResource,
			HttpServletRequest request, HttpServletResponse response) {
		setThreadContext(ctx);
		resourceStack.get().push(currentResource);
		currentRequest.set(request);
		currentResponse.set(response);
	}

	public static void clearThreadContext() {
		// clear all thread-local variables
		currentContext.remove();
		// Pooled servlet threads would otherwise carry a previous request's context and resources
		// into the next request.
		resourceStack.remove();
		currentRequest.remove();
		currentResponse.remove();
	}

	public static AuthenticationContext getCurrentContext() {
		return currentContext.get();
	}

	public static HttpServletRequest getCurrentRequest() {
		return currentRequest.get();
	}

	public static HttpServletResponse getCurrentResponse() {
		return currentResponse.get();
	}

	/**
	 * Runs the request through all the login contexts of this authentication context.
	 */
	synchronized AuthenticationResult processRequest(HttpServletRequest request, HttpServletResponse response) throws IOException,
			ServletException {
		AuthenticationResult result = null;
		currentRequest.set(request);
		currentResponse.set(response);
		// the JSON challenges of all realms are gathered into one composite JSON object
		JSONObject compositeJsonResult = new JSONObject();

		// The iterator is used rather than a for-each loop so that iterator.remove() can drop a
		// stale SSO entry mid-loop without a ConcurrentModificationException.
		Iterator<Map.Entry<String, LoginContext>> iterator = loginContexts.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, LoginContext> entry = iterator.next();

			String loginModule = entry.getKey();
			LoginContext loginContext = entry.getValue();

			if (canUseSso(loginModule)) {
				LoginContext ssoLoginContext = Services.getAuthService().getSsoDao()
						.getLoginContext(getSsoDeviceIdentity(loginModule), loginModule);
				// A context that has not yet succeeded is kept even when the SSO store has no
				// entry, because its login may still be in progress.
				if (ssoLoginContext == null && loginContext.isLoginSuccessfull()) {
					// SSO is not valid for this device anymore, remove the login context from this server session too.
					iterator.remove();
					continue; // not calling processRequest
				}
			}

			AuthenticationResult currentResult = loginContext.processRequest(request, response, false);
			JSONObject currentJsonResult = currentResult.getJson();
			switch (currentResult.getStatus()) {
			case SUCCESS:
				logger.debug("processRequest", MessageFormat.format("Authentication succeeded: realm: {0}", loginModule));
				saveOrUpdateSsoLoginContext(loginModule, loginContext);
				// A custom on-success handler that redirected or changed the response ends the
				// request by throwing, so nothing further is written to the response.
				boolean redirectedOrChanged = loginContext.handleCustomLoginOnSuccess(request, response);
				if (redirectedOrChanged) {
					logLoginActivity(request, false, false);
					throw new RalsaLorAuthenticationException();
				}
				break;
			case FAILURE:
				// Removing by key here is a direct map modification during iteration; it is only
				// safe because the method returns immediately afterwards and the iterator is never
				// advanced again.
				loginContexts.remove(loginModule);
				// authentication failure should destroy the contexts
				logger.debug("processRequest", MessageFormat.format("Authentication failed: realm: {0}", loginModule));

				JSONObject failure = new JSONObject();
				failure.put(loginContext.getRealmName(), currentJsonResult == null ? LOGIN_FAILED_MESSAGE : currentJsonResult);
				JSONObject json = new JSONObject();
				json.put(WL_AUTHENTICATION_FAILURE, failure);
				currentResult.setJson(json);
				return currentResult;
			case CLIENT_INTERACTION_REQUIRED:
				logger.debug("processRequest", "Client interaction required, return the response to the client.");
				// When a realm needs interaction but supplies no JSON challenge, the bare result
				// is returned at once and any challenges already gathered from earlier realms are
				// dropped.
				result = AuthenticationResult.createFrom(AuthenticationStatus.CLIENT_INTERACTION_REQUIRED);
				if (currentJsonResult == null) {
					return result;
				}
				loginContext.addChallengeToComposite(currentJsonResult, compositeJsonResult);
				break;
			}

		}

		// Reaching here means no realm failed; an empty composite means every realm either
		// succeeded or had nothing to ask, so the overall result is SUCCESS.
		if (!compositeJsonResult.isEmpty()) {
			result = AuthenticationResult.createFrom(AuthenticationStatus.CLIENT_INTERACTION_REQUIRED);
			JSONObject jsonResult = new JSONObject();
			jsonResult.put("challenges", compositeJsonResult);
			result.setJson(jsonResult);
		} else {
			result = AuthenticationResult.createFrom(AuthenticationStatus.SUCCESS);
		}

		return result;
	}

	private void saveOrUpdateSsoLoginContext(String loginModule, LoginContext loginContext) {
		if (canUseSso(loginModule)) {
			Services.getAuthService().getSsoDao().saveOrUpdateLoginContext(getSsoDeviceIdentity(loginModule), loginContext);
		}
	}

	void addIdentitiesToResponse(HttpServletRequest request, JSONObject response, ProtectedResource resource) {
		for (LoginContext context : loginContexts.values()) {
			context.addIdentityToJSONResponse(request, response, resource);
		}
	}

	private void logLoginActivity(HttpServletRequest req, boolean isSso, boolean isAccessToProtectedResource) {
		String gadgetName;
		Environment env;
		String pathInfo = req.getPathInfo();
		if (pathInfo != null && pathInfo.contains("/")) {
			StringTokenizer tokenizer = new StringTokenizer(pathInfo, "/");
			// application name / environment
			if (tokenizer.countTokens() >= 2) {
				gadgetName = tokenizer.nextToken();
				env = Environment.get(tokenizer.nextToken());
			} else {
				gadgetName = "UNKNOWN";
				env = Environment.COMMON;
			}
		} else {
			gadgetName = "UNKNOWN";
			env = Environment.COMMON;
		}

		GadgetReportsService reportService = CoreServiceManager.getGadgetsReportService();
		if (reportService != null) {
			String appVersion = req.getHeader("x-wl-app-version");
			if (appVersion == null) {
				// "-1" is reported when the client sends no version header.
				appVersion = "-1";
			}
			String ipAddress = req.getRemoteAddr();
			String userAgent = req.getHeader("user-agent");
			Device device = null;
			if (isAccessToProtectedResource) {
				device = MobileClientData.getContextDevice();
			}
			String deviceId = device == null ? null : device.getId();
			String deviceOs = device == null ? null : device.getOs();
			String deviceModel = device == null ? null : device.getModel();
			String source = null;

			String activity = isSso ? "login-sso" : "login";

			reportService.logGadgetActivity(gadgetName, appVersion, env.getId(), activity, source, null, null, userAgent, req
					.getSession().getId(), ipAddress, deviceId, deviceOs, deviceModel);
		}
	}

	void pushCurrentResource(ProtectedResource resource) {
		// The resource is pushed before any authentication runs, and it is pushed even when null,
		// so popCurrentResource stays balanced with this call even if an exception is thrown.
		resourceStack.get().push(resource);
		if (resource == null) {
			return;
		}
		// run the authentication of all the security steps of the resource
		JSONObject challenges = processRealms(resource);

		if (!challenges.isEmpty()) {
			// some realms still need client interaction, send their challenges back
			AuthenticationResult result = AuthenticationResult.createFrom(AuthenticationStatus.CLIENT_INTERACTION_REQUIRED);
			JSONObject jsonResult = new JSONObject();
			jsonResult.put("challenges", challenges);
			result.setJson(jsonResult);
			throw new RalsaLorAuthenticationException(result);
		}
	}

	private JSONObject processRealms(ProtectedResource resource) {
		int step = 1;
		List<SecurityTestArray> securityTests = resource.getSecuritySteps();
		JSONObject challenges = new JSONObject();
		// Steps run in order; every realm in a step is checked even after one fails, so all of
		// that step's challenges reach the client together, but a later step only runs once all
		// realms of the earlier steps have succeeded.
		for (SecurityTestArray securityTestsStep : securityTests) {
			boolean canMove2NextBatch = true;
			for (SecurityEntry currentTest : securityTestsStep) {
				String realm = currentTest.getName();

				logger.debug("processRealms", "Autheticating realm: " + realm + " with step:" + step + " for resource: "
						+ resource.getResourceId());
				// The identity comparison (==) marks only the exact SecurityEntry object the
				// resource names as its user realm, not another entry with an equal name.
				LoginContext currentLogincontext = checkAuthentication(realm, challenges, resource.getUserRealm() == currentTest);
				if (!currentLogincontext.isLoginSuccessfull()) {
					canMove2NextBatch = false;
				}

			}
			// The step counter only feeds the debug log.
			if (canMove2NextBatch) {
				step++;
			} else {
				break;
			}
		}

		return challenges;
	}

	private void sendError(int code, String message) {
		try {
			currentResponse.get().sendError(code, message);
			throw new RalsaLorAuthenticationException();
		} catch (IOException e) {
			throw new RuntimeException("Failed sending error code to the client.", e);
		}

	}

	void popCurrentResource() {
		if (resourceStack != null && resourceStack.get() != null) {
			resourceStack.get().pop();
		}
	}

	public static ProtectedResource getCurrentResource() {
		// This throws if no thread context was set, and returns null if the top of the stack is a
		// null resource.
		return resourceStack.get().peek();
	}

	// synchronized so that other threads using the same context wait until
	// this method finishes running
	private synchronized LoginContext checkAuthentication(String realmName, JSONObject compositeResult, boolean isUserRealm) {
		String loginModule = null;
		try {
			loginModule = loginConfigService.getLoginModuleName(realmName);
		} catch (Exception e) {
			// realm not found in configuration
			logger.errorNoExternalization("checkAuthentication", e.getLocalizedMessage());
			// sendError always throws, so execution never continues with a null login module.
			sendError(HttpServletResponse.SC_FORBIDDEN, e.getMessage());
		}

		LoginContext loginContext = loginContexts.get(loginModule);
		HttpServletRequest request = currentRequest.get();
		// Authentication needs the live request and response, so without a thread-bound request
		// this fails instead of creating a login context.
		if (request == null) {
			ProtectedResource resource = resourceStack.get() == null || resourceStack.get().isEmpty() ? null : resourceStack.get().peek();
			String msg;
			if (resource == null) {
				msg = "Attempt to authenticate in asynchronous context.";
			} else {
				msg = MessageFormat.format(ERROR_UNAUTHENTICATED_REALM, resource.getResourceId(), realmName);
			}
			throw new RuntimeException(msg);
		}
		HttpServletResponse response = currentResponse.get();

		AuthenticationResult result = null;
		LoginContext ssoLoginContext;
		// SSO is consulted only for the resource's user realm; other realms always authenticate
		// locally.
		if (isUserRealm && canUseSso(loginModule)) {
			ssoLoginContext = Services.getAuthService().getSsoDao().getLoginContext(getSsoDeviceIdentity(loginModule), loginModule);
			// A local login context with no matching SSO entry is discarded, so a logout made
			// elsewhere for this device also ends this session's login.
			if (loginContext != null && ssoLoginContext == null) {
				// SSO is not valid for this device anymore, remove the login context from this server session too.
				removeLoginContext(loginContext);
				loginContext = null;
			}
		} else {
			ssoLoginContext = null;
		}

		if (loginContext == null) {
			// The SSO login context is adopted as is and returned before processRequest, so no new
			// challenge is issued for this realm.
			if (isUserRealm && canUseSso(loginModule) && ssoLoginContext != null) {
				loginContexts.put(loginModule, ssoLoginContext);
				logLoginActivity(request, true, true);
				// skip creating a new login context, use the one from SSO.
				return ssoLoginContext;
			} else {
				loginContext = loginConfigService.createLoginContext(realmName, null);
				logger.debug("checkAuthentication", "Start the authentication for realm " + realmName);

				loginContexts.put(loginModule, loginContext);
			}
		}

		// Unlike the session-wide processRequest, this passes true, marking a call made while a
		// protected resource is being accessed.
		result = loginContext.processRequest(request, response, true);

		switch (result.getStatus()) {
		case SUCCESS:
			// login activity is only logged for the user realm of the resource.
			if (isUserRealm) {
				logLoginActivity(request, false, true);
				saveOrUpdateSsoLoginContext(loginModule, loginContext);
			}
			break;
		case FAILURE:
			loginContexts.remove(loginModule);
			logger.debug("checkAuthentication", "Authentication failed without client interaction.");
			JSONObject failure = new JSONObject();
			failure.put(realmName, result.getJson() == null ? LOGIN_FAILED_MESSAGE : result.getJson());
			JSONObject json = new JSONObject();
			json.put(WL_AUTHENTICATION_FAILURE, failure);
			result.setJson(json);
			throw new RalsaLorAuthenticationException(result);
		case CLIENT_INTERACTION_REQUIRED:
			logger.debug("checkAuthentication", "Client interaction required.");
			// without a composite result or a JSON challenge the result is returned to the client right away.
			if (compositeResult == null || result.getJson() == null) {
				throw new RalsaLorAuthenticationException(result);
			}
			loginContext.addChallengeToComposite(result.getJson(), compositeResult);
			break;
		case REQUEST_NOT_RECOGNIZED:
			// a login context that is not yet authenticated must not ignore the request.
			if (!loginContext.isLoginSuccessfull()) {
				throw new IllegalStateException("realm " + realmName
						+ " is not allowed to ignore request to a protected resouce in a non-success state");
			}
			break;
		default:
			throw new IllegalStateException("Login context has returned result " + result + ". It is not expected on this phase.");
		}

		return loginContext;
	}

	private boolean canUseSso(String loginModule) {
		// SSO applies only when the realm is configured with a device login module and that device
		// module is already logged in within this context.
		return getSsoDeviceIdentity(loginModule) != null;
	}

	private UserIdentity getSsoDeviceIdentity(String ssoLoginModule) {
		String deviceLoginModule = loginConfigService.getDeviceLoginModuleForSso(ssoLoginModule);
		if (deviceLoginModule != null) {
			return getIdentityForLoginModule(deviceLoginModule);
		} else {
			return null;
		}
	}

	UserIdentity getUserIdentityForCurrentResource() {
		ProtectedResource resource = resourceStack.get().peek();
		SecurityEntry securityEntry = resource == null ? null : resource.getUserRealm();
		String realm = securityEntry == null ? null : securityEntry.getName();
		if (realm == null) {
			return null;
		}
		UserIdentity identity = getIdentityForRealm(realm);
		if (identity == null) {
			// Reaching here means the resource declares a user realm but that realm is not logged
			// in, which pushCurrentResource should have prevented.
			throw new IllegalStateException("A bug: environment identity is null or not proven for realm " + realm);
		}
		return identity;
	}

	UserIdentity getIdentityForRealm(String realm) {
		String loginModule = loginConfigService.getLoginModuleName(realm);
		if (loginModule == null) {
			throw new IllegalArgumentException("The realm '" + realm + "' not defined in the authentication configuration.");
		}
		return getIdentityForLoginModule(loginModule);
	}

	private UserIdentity getIdentityForLoginModule(String loginModule) {
		LoginContext login = loginContexts.get(loginModule);

		// An identity is exposed only once its login has succeeded; a pending login context yields
		// null.
		return login == null || !login.isLoginSuccessfull() ? null : login.getIdentity();
	}

	Map<String, UserIdentity> getAllIdentities() {
		Map<String, UserIdentity> res = new HashMap<String, UserIdentity>();
		for (String key : loginConfigService.getRealmKeys()) {
			res.put(key, getIdentityForRealm(key));
		}
		return res;
	}

	void login(String realmName) {
		checkAuthentication(realmName, null, false);
	}

	/**
	 * Logout from the realm of the current resource on the top of the stack.
	 */
	public void logout() {
		ProtectedResource resource = resourceStack.get().peek();
		String resourceRealm = resource == null || resource.getUserRealm() == null ? null : resource.getUserRealm().getName();
		if (resourceRealm == null) {
			logger.debug("logout", "logout request ignored because no resource realm defined for the resource.");
			return;
		}
		logout(resourceRealm);
	}

	/**
	 * Logout from the realm with the name specified.
	 */
	void logout(String realmName) {
		String loginModule = loginConfigService.getLoginModuleName(realmName);
		removeLoginModule(loginModule, true);
	}

	/**
	 * Logs out from all the realms of this context.
	 */
	public void logoutAll() {
		// copy keys for safe iteration since iteration causes to remove from the list.
		Set<String> names = loginContexts.keySet();
		// The keys are copied into a list because removeLoginModule removes entries from the map
		// while the loop runs; the modules that use SSO come first, while the device identity
		// that finds their SSO entries is still held.
		List<String> ordered = new ArrayList<String>();
		for (String name : names) {
			ordered.add(canUseSso(name) ? 0 : ordered.size(), name);
		}
		for (String name : ordered) {
			removeLoginModule(name, true);
		}
	}

	public synchronized JSONObject setUserIdentity(String realmName, Scriptable jsIdentity) {
		JSONObject loginResponse = new JSONObject();
		String loginModule = loginConfigService.getLoginModuleName(realmName);
		if (loginModule == null) {
			throw new IllegalArgumentException("Realm '" + realmName + "' not defined in the authentication configuration.");
		}

		LoginContext loginContext = loginContexts.get(loginModule);
		if (jsIdentity == null) {
			logger.debug("setUserIdentity", "Logout current user from realm " + realmName);
			if (loginContext != null) {
				if (loginContext.isLoginSuccessfull()) {
					// A completed login also deletes the stored SSO context; a login that never
					// finished leaves SSO untouched.
					removeLoginModule(loginModule, true);
				} else {
					// not ready login contexts don't delete the sso context.
					removeLoginContext(loginContext);
				}
			}

		} else {
			// An identity can only be set in a realm that is not yet logged in; the caller must
			// log out first.
			if (loginContext != null && loginContext.isLoginSuccessfull()) {
				throw new IllegalStateException("Cannot change identity of an already logged in user in realm '" + realmName
						+ "'. The application must logout first.");
			}
			if (loginContext == null) {
				loginContext = loginConfigService.createLoginContext(realmName, null);
				loginContexts.put(loginModule, loginContext);
			}

			// isUserAuthenticated defaults to 1 when the script leaves it unset.
			if (!jsIdentity.has("isUserAuthenticated", jsIdentity)) {
				jsIdentity.put("isUserAuthenticated", jsIdentity, 1);
			}

			Map<String, Object> authData = new HashMap<String, Object>();

			authData.put("jsIdentity", jsIdentity);
			AuthenticationResult result = loginContext.setAuthenticationData(authData, currentRequest.get(), currentResponse.get());
			logger.debug("setUserIdentity", "Setting JS user identity for realm '" + realmName + "': " + result);

			if (result.getStatus() == AuthenticationStatus.SUCCESS) {
				// the SSO login context is saved only if the login based on jsIdentity was successful.
				saveOrUpdateSsoLoginContext(loginModule, loginContext);
			} else {
				// A failed identity login ends the request by throwing, leaving the unfinished
				// context in the map.
				throw new RalsaLorAuthenticationException();
			}
		}

		return loginResponse;
	}

	synchronized void removeLoginModule(String loginModule, boolean shouldRemoveSsoIdentity) {
		LoginContext ctx = loginContexts.remove(loginModule);
		if (ctx != null) {
			ctx.logout();
		}
		// The SSO entry is looked up through the device identity while it is still held (logoutAll
		// removes the modules that use SSO before the device login module).
		if (shouldRemoveSsoIdentity && canUseSso(loginModule)) {
			Services.getAuthService().getSsoDao().deleteLoginContext(getSsoDeviceIdentity(loginModule), loginModule);
		}
	}

	synchronized void addLoginContext(LoginContext loginContext) {
		if (loginContext == null || !loginContext.isLoginSuccessfull()) {
			throw new IllegalArgumentException("the login context is either null or not finished.");
		}
		String loginModule = loginContext.getLoginModuleName();
		// An existing context for the same module is never silently replaced.
		if (loginContexts.get(loginModule) != null) {
			throw new IllegalStateException("Attempt to replace login context for loginModule " + loginModule);
		}
		loginContexts.put(loginModule, loginContext);
	}

	synchronized void removeLoginContext(LoginContext loginContext) {
		String key = null;
		for (Map.Entry<String, LoginContext> entry : loginContexts.entrySet()) {
			// Matching is by reference, so an equal but different login context object is not
			// found and causes an exception.
			if (entry.getValue() == loginContext) {
				key = entry.getKey();
				break;
			}
		}
		if (key != null) {
			loginContexts.remove(key);
		} else {
			throw new IllegalStateException("Login context not found in the authentication context.");
		}
	}

	<T extends AuthenticationContextPlugin> T getContextPlugin(Class<T> cls) {
		// Locking the plugin map keeps two threads from each creating a plugin of the same class.
		synchronized (plugins) {
			AuthenticationContextPlugin plugin = plugins.get(cls);
			if (plugin == null) {
				try {
					// The plugin class needs an accessible no-argument constructor; any creation
					// failure is rethrown unchecked.
					plugin = cls.newInstance();
					plugin.setAuthenticationContext(this);
					plugins.put(cls, plugin);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}

			}
			return cls.cast(plugin);
		}

	}

}
